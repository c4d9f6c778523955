/*
 * Hosts two child fragments, one for recent messages and one for contacts, and switches between
 * them from two tab labels at the top of its layout. A tap on a tab stores it in mCurrentTab,
 * restyles both labels and commits a transaction that shows one child and hides the other.
 * onResume replays the stored tab the same way. The inflated layout is cached and reused when the
 * view is recreated, and a semaphore decides whether the show/hide transactions are committed.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.UiUtil;

import java.util.concurrent.Semaphore;

/**
 * The main UI components dispatch users to contacts list UI and
 * recent messages UI. 
 * 
 * This UI is used for display recent chat window
 *
 */
public class ChatMainUI extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "ChatMainUI";
	
	public static final int TAB_RECENT_MESSAGES = 1;
	public static final int TAB_CONTACTS = 2;
	
	/**
	 * Root view inflated once and handed back on every onCreateView until onDestroyView clears it.
	 */
	private View mCacheView;
	
	// The activity to manage fragments
	private Activity mainActivity;
	
	// The initial active page
	private int mCurrentTab = TAB_RECENT_MESSAGES;
	
	// The TextViews on top of this fragment.
	private TextView mMessagesTab;
	private TextView mContactsTab;
	
	// The child fragments.
	private Fragment mRecentMessagesFragment;
	private Fragment mContactsFragment;
	
	// This is used to decide whether fragment state has been saved.
	private Semaphore mFragmentStateSignal = new Semaphore(0);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(mFragmentStateSignal.availablePermits() <= 0) {
			mFragmentStateSignal.release();
		}
		
		mainActivity = getActivity();
		
		// Only the first call after creation, or after onDestroyView, inflates and wires the
		// layout and starts on the messages tab; later calls reuse the cached tree.
		if(mCacheView == null) {
			mCacheView = inflater.inflate(R.layout.messages_and_contacts, null);
			initView(mCacheView);
			changeTabStyle(TAB_RECENT_MESSAGES);
			showMessagesFragment();
		}
		
		// A view can have only one parent, so the cached view is detached from the container it
		// was last added to before it is returned again.
		if(mCacheView.getParent() != null) {
			((ViewGroup)mCacheView.getParent()).removeView(mCacheView);
		}
		return mCacheView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mFragmentStateSignal.availablePermits() <= 0) {
			mFragmentStateSignal.release();
		}
	}
	
	/**
	 * The active tab gets a white rounded background and orange-red text, the other a transparent
	 * background and white text; an unknown id changes nothing.
	 */
	private void changeTabStyle(int activePage) {
		switch(activePage) {
		case TAB_RECENT_MESSAGES:
			mContactsTab.setBackgroundResource(R.color.transparent);
			mContactsTab.setTextColor(getResources().getColor(android.R.color.white));
			mMessagesTab.setBackgroundResource(R.drawable.whitebg_left);
			mMessagesTab.setTextColor(getResources().getColor(R.color.dark_orange_red));
			break;
		case TAB_CONTACTS:
			mContactsTab.setBackgroundResource(R.drawable.whitebg_right);
			mContactsTab.setTextColor(getResources().getColor(R.color.dark_orange_red));
			mMessagesTab.setBackgroundResource(R.color.transparent);
			mMessagesTab.setTextColor(getResources().getColor(android.R.color.white));
			break;
		}
	}
	
	private void initView(View view) {
		mMessagesTab = (TextView) view.findViewById(R.id.messagesTab);
		mContactsTab = (TextView) view.findViewById(R.id.contactsTab);
		mMessagesTab.setOnClickListener(this);
		mContactsTab.setOnClickListener(this);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.addcontact).setOnClickListener(this);
		// Both children are looked up by id in getFragmentManager(); the show, hide and remove
		// transactions below all use these references.
		mRecentMessagesFragment = getFragmentManager().findFragmentById(R.id.recentmessagesFragment);
		mContactsFragment = getFragmentManager().findFragmentById(R.id.contactsFragment);
	}
	
	private void showMessagesFragment() {
		// With no permit the transaction is skipped and only logged, so the current visibility
		// stays as it was.
		if(mFragmentStateSignal.availablePermits() <= 0) {
			Log.d(TAG, "fragment state is saved");
		} else {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.show(mRecentMessagesFragment);
			transaction.hide(mContactsFragment);
			transaction.commit();
		}
	}
	
	private void showContactsFragment() {
		if(mFragmentStateSignal.availablePermits() <= 0) {
			Log.d(TAG, "fragment state is saved");
		} else {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.show(mContactsFragment);
			transaction.hide(mRecentMessagesFragment);
			transaction.commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mFragmentStateSignal.availablePermits() <= 0) {
			mFragmentStateSignal.release();
		}
		
		// Restores the tab chosen before the pause: after a contacts tap, for example, onResume
		// reapplies the contacts styling and shows the contacts fragment again.
		switch(mCurrentTab) {
		case TAB_RECENT_MESSAGES:
			changeTabStyle(TAB_RECENT_MESSAGES);
			showMessagesFragment();
			break;
		case TAB_CONTACTS:
			changeTabStyle(TAB_CONTACTS);
			showContactsFragment();
			break;
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * True when tabId equals the stored tab, e.g. isCurrentPage(TAB_CONTACTS) returns true after a
	 * contacts tap.
	 */
	public boolean isCurrentPage(int tabId) {
		return mCurrentTab == tabId;
	}
	
	@Override
	public void onClick(View v) {
		// Tab taps set mCurrentTab first so that onResume restores the same tab; the add and back
		// buttons delegate to the host activity.
		switch(v.getId()) {
		case R.id.messagesTab:
			mCurrentTab = TAB_RECENT_MESSAGES;
			changeTabStyle(TAB_RECENT_MESSAGES);
			showMessagesFragment();
			break;
		case R.id.contactsTab:
			mCurrentTab = TAB_CONTACTS;
			changeTabStyle(TAB_CONTACTS);
			showContactsFragment();
			break;
		case R.id.addcontact:
			UiUtil.launchSearchRosterUI(mainActivity);
			break;
		case R.id.back:
			mainActivity.onBackPressed();
			break;
		}
	}
	
	@Override
    public void onDestroyView() {
		// Manually detach the child fragments.
		try {
			// Removes both children from the shared FragmentManager when this view goes away; any
			// exception from the transaction is swallowed so that teardown still reaches super.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(mRecentMessagesFragment);
			transaction.remove(mContactsFragment);
			transaction.commit();
		} catch(Exception ignore) {
			
		}
		// Clearing the cache makes the next onCreateView inflate a fresh layout and look both
		// children up again.
		mCacheView = null;
        super.onDestroyView();
    }
	
}
