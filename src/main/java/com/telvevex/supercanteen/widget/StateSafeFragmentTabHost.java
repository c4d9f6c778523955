/*
 * Replaces FragmentTabHost's own commit of a tab switch. onTabChanged builds the switch
 * transaction by reflectively calling the superclass's private doTabChanged, commits it allowing
 * state loss, then passes the tab id on to the caller's listener. setup and
 * setOnTabChangedListener are overridden only to keep copies of the FragmentManager and the
 * listener. Attach state is tracked so that no transaction is built while the view is off the
 * window.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * FragmentTabHost whose tab switches are committed with commitAllowingStateLoss, so switching a
 * tab after the host activity saved its state (for example from onNewIntent) doesn't throw. The
 * host calls executePendingTransactions in onResume to apply such a switch at once.
 */
public class StateSafeFragmentTabHost extends FragmentTabHost {

	/**
	 * Looked up once, on the first tab change, and shared by all instances.
	 */
	private static Method sDoTabChanged;

	private FragmentManager mFragmentManager;
	private OnTabChangeListener mOnTabChangeListener;
	private boolean mAttached;

	public StateSafeFragmentTabHost(Context context) {
		super(context);
	}

	public StateSafeFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		mFragmentManager = manager;
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		super.setOnTabChangedListener(l);
		mOnTabChangeListener = l;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The switch is built only while the view is attached, but the listener below is told
		// about the change either way.
		if (mAttached) {
			FragmentTransaction ft = doTabChanged(tabId);
			if (ft != null) {
				ft.commitAllowingStateLoss();
			}
		}
		// The listener runs even when no transaction was made, and after the commit was queued
		// rather than after it ran.
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(tabId);
		}
	}

	/**
	 * Runs the fragment transactions still pending, such as a tab switch made while the activity
	 * was stopped.
	 */
	public void executePendingTransactions() {
		if (mFragmentManager != null) {
			mFragmentManager.executePendingTransactions();
		}
	}

	/**
	 * FragmentTabHost builds the transaction for a tab switch in its private doTabChanged; it is
	 * called here so that the transaction can be committed allowing state loss.
	 */
	private FragmentTransaction doTabChanged(String tabId) {
		try {
			if (sDoTabChanged == null) {
				sDoTabChanged = FragmentTabHost.class.getDeclaredMethod("doTabChanged", String.class,
						FragmentTransaction.class);
				sDoTabChanged.setAccessible(true);
			}
			// Null is passed as the transaction, and a null result is skipped by onTabChanged.
			return (FragmentTransaction) sDoTabChanged.invoke(this, tabId, null);
		} catch (InvocationTargetException e) {
			// Unchecked failures from inside doTabChanged are rethrown unchanged, so callers see
			// the real exception rather than the reflection wrapper.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (NoSuchMethodException e) {
			// Reached if the support library in use has no private method with this name and
			// signature.
			throw new IllegalStateException("FragmentTabHost.doTabChanged unavailable", e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("FragmentTabHost.doTabChanged unavailable", e);
		}
	}
}
