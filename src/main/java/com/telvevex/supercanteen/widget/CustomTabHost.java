/*
 * Horizontal bar of CustomTab children in which one tab is selected at a time. After inflation
 * each child is tagged with its position and given the same click handler. Selecting a tab, by
 * click or through setChecked, records its index, sets its top drawable level and highlight
 * colour, and notifies the listener. Every other tab is then reset to black text and its unchecked
 * level.
 */
package com.telvevex.supercanteen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

public class CustomTabHost extends LinearLayout
{
	public static interface TabChangeListener
	{
		public void tabChanged(int index);
	}
	
	/**
	 * The key must pass View.setTag's check on its top byte; 1 << 30 has top byte 0x40, so it is
	 * accepted.
	 */
	private static final int TAG_CURRENT_TAB_INDEX = 1 << 30;
	
	private int mCurrentTabIndex;
	
	private TabChangeListener mTabChangeListener; 
	
	private OnClickListener mTabClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{	
			CustomTab newCheckedTab = (CustomTab) v;
			checkTab(newCheckedTab);
			uncheckOtherTabs(newCheckedTab);
		}
	};
	
	public CustomTabHost(Context context)
	{
		super(context);
	}

	public CustomTabHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CustomTabHost(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private Drawable getDrawableTop(TextView tab)
	{
		// Compound drawables are ordered left, top, right, bottom, so index 1 is the top drawable.
		Drawable[] drawables = tab.getCompoundDrawables();
		if (drawables != null && drawables.length >= 2
				&& drawables[1] != null)
		{
			return drawables[1];
		}
		else
		{
			return null;
		}
	}
	
	private void checkTab(CustomTab checkedTab)
	{
		// The tag is set only in initLayout, so a tab added after inflation has none and unboxing
		// it throws NullPointerException.
		mCurrentTabIndex = (Integer) checkedTab.getTag(TAG_CURRENT_TAB_INDEX);
		
		Drawable drawable = getDrawableTop(checkedTab);
		if (drawable != null)
		{
			drawable.setLevel(checkedTab.getCheckedLevel());
		}
		checkedTab.setTextColor(getResources().getColor(R.color.dark_orange_red));
		
		// Fires on every selection, including re-selecting the tab that is already current.
		if (mTabChangeListener != null)
		{
			mTabChangeListener.tabChanged((Integer) checkedTab.getTag(TAG_CURRENT_TAB_INDEX));
		}
	}
	
	private void uncheckOtherTabs(CustomTab checkedTab)
	{
		final int tabs = getChildCount();
		for (int i = 0; i < tabs; ++i)
		{
			// Every child must be a CustomTab, or this cast throws ClassCastException.
			CustomTab tab = (CustomTab) getChildAt(i);
			if (checkedTab != tab)
			{
				tab.setTextColor(Color.BLACK);
				
				Drawable drawable = getDrawableTop(tab);
				if (drawable != null)
				{
					drawable.setLevel(tab.getUnCheckedLevel());
				}
			}
		}
	}
	
	public int getCurrentTabIndex()
	{
		return mCurrentTabIndex;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		initLayout(getContext());
	}
	
	public void setTabChangeListener(TabChangeListener listener)
	{
		mTabChangeListener = listener;
	}
	
	public void removeTabChangeListener()
	{
		mTabChangeListener = null;
	}
	
	public void setChecked(int index)
	{
		int tabCount = getChildCount();
		// An out-of-range index is ignored, with no change and no listener call; for example, with
		// 3 tabs, index 3 returns early.
		if (index < 0 || index >= tabCount)
		{
			return;
		}
		
		CustomTab checkedTab = (CustomTab) getChildAt(index);
		checkTab(checkedTab);
		uncheckOtherTabs(checkedTab);
	}
	
	private void initLayout(Context context)
	{
		// Children are read here because onFinishInflate runs only after all XML children have
		// been added.
		setOrientation(HORIZONTAL);
		
		int tabs = getChildCount();
		for (int i = 0; i < tabs; ++i)
		{
			CustomTab tab = (CustomTab) getChildAt(i);
			tab.setTag(TAG_CURRENT_TAB_INDEX, i);
			tab.setOnClickListener(mTabClickListener);
		}
	}
}
