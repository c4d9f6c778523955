/*
 * Hosts two SchoolDynamicUI children, one for all schools and one for this school, behind a pair
 * of tab labels. A tab click or onResume restyles the tabs and runs a transaction that shows one
 * child and hides the other. A semaphore, checked under the fragment's monitor, gates those
 * transactions: onSaveInstanceState takes its permit, and onCreate or onResume puts one back.
 */
package com.telvevex.supercanteen.module.mootalk.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.forum.ui.SchoolDynamicUI;

import java.util.concurrent.Semaphore;

public class ForumUI extends BaseFragment implements View.OnClickListener {

	private static final String TAG = "ForumUI";
	private static final int TAB_ALL_SCHOOLS = 1;
	private static final int TAB_THIS_SCHOOL = 2;
	private SchoolDynamicUI mThisSchoolDynamicsFragment;
	private SchoolDynamicUI mAllSchoolsDynamicsFragment;
	private TextView mAllSchoolsTab;
	private TextView mThisSchoolTab;
	private View mCacheView;
	/**
	 * Set to TAB_ALL_SCHOOLS by initView and kept with the fragment instance across view
	 * recreation, so onResume can reapply it.
	 */
	private int mCurrentTab;
	// Holds a permit only while the fragment state has not been saved
	private Semaphore mFragmentStateSignal = new Semaphore(0);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Releasing only when no permit is present keeps the count at one at most, so repeated
		// onCreate or onResume calls cannot stack permits that a single save would fail to drain.
		if (mFragmentStateSignal.availablePermits() <= 0){
			mFragmentStateSignal.release();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once per fragment instance, so initView and its listener wiring run
		// only the first time.
		if (mCacheView == null) {
			mCacheView = inflater.inflate(R.layout.forum_layout, null);
			initView(mCacheView);
		}
		// A reused view may still hang on the container of an earlier creation, and it must be
		// detached before being handed back.
		if(mCacheView.getParent() != null){
			((ViewGroup)mCacheView.getParent()).removeView(mCacheView);
		}
		return mCacheView;
	}

	private void initView(View view) {
		mAllSchoolsTab = (TextView) view.findViewById(R.id.allschoolsTab);
		mThisSchoolTab = (TextView) view.findViewById(R.id.thisschoolTab);
		view.findViewById(R.id.publish).setOnClickListener(this);
		mAllSchoolsTab.setOnClickListener(this);
		mThisSchoolTab.setOnClickListener(this);
		mAllSchoolsDynamicsFragment = (SchoolDynamicUI) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.allschools);
		mThisSchoolDynamicsFragment = (SchoolDynamicUI) getActivity()
				.getSupportFragmentManager().findFragmentById(R.id.thisschool);
		
		mAllSchoolsDynamicsFragment.setParentFragment(this);
		mThisSchoolDynamicsFragment.setParentFragment(this);
		
		mCurrentTab = TAB_ALL_SCHOOLS;
		changeTabStyle(TAB_ALL_SCHOOLS);
	}

	private void changeTabStyle(int activePage) {
		switch (activePage) {
		case TAB_ALL_SCHOOLS:
			mAllSchoolsTab.setBackgroundResource(R.drawable.whitebg_left);
			mAllSchoolsTab.setTextColor(getResources().getColor(R.color.dark_orange_red));
			mThisSchoolTab.setBackgroundResource(R.color.transparent);
			mThisSchoolTab.setTextColor(getResources().getColor(
					android.R.color.white));
			break;
		case TAB_THIS_SCHOOL:
			mAllSchoolsTab.setBackgroundResource(R.color.transparent);
			mAllSchoolsTab.setTextColor(getResources().getColor(
					android.R.color.white));
			mThisSchoolTab.setBackgroundResource(R.drawable.whitebg_right);
			mThisSchoolTab.setTextColor(getResources().getColor(R.color.dark_orange_red));
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		synchronized (this) {
			// tryAcquire does not block; it drops the permit if one is present, so later show
			// calls see zero. Holding the monitor keeps a show call from committing between its
			// check and the save.
			mFragmentStateSignal.tryAcquire();
			super.onSaveInstanceState(outState);
		}
	}

	private void showAllSchoolsDynamicsFragment() {
		synchronized (this) {
			// Zero permits means the state was saved after the last onCreate or onResume, so the
			// switch is only logged. The caller has already updated mCurrentTab and the tab style,
			// and onResume replays the transaction.
			if (mFragmentStateSignal.availablePermits() <= 0){
				Log.d(TAG, "fragment state is saved");
			} else {
				FragmentTransaction ft = getChildFragmentManager()
						.beginTransaction();
				ft.show(mAllSchoolsDynamicsFragment);
				ft.hide(mThisSchoolDynamicsFragment);
				ft.commit();
			}	
		}
	}

	private void showThisSchoolDynamicsFragment() {
		synchronized (this) {
			if (mFragmentStateSignal.availablePermits() <= 0){
				Log.d(TAG, "fragment state is saved");
			} else {
				FragmentTransaction ft = getChildFragmentManager()
						.beginTransaction();
				ft.show(mThisSchoolDynamicsFragment);
				ft.hide(mAllSchoolsDynamicsFragment);
				ft.commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the permit before the replay below, so the transaction for mCurrentTab can
		// commit after a save-and-resume cycle.
		if (mFragmentStateSignal.availablePermits() <= 0){
			mFragmentStateSignal.release();
		}
		switch (mCurrentTab) {
		case TAB_ALL_SCHOOLS:
			changeTabStyle(TAB_ALL_SCHOOLS);
			showAllSchoolsDynamicsFragment();
			break;
		case TAB_THIS_SCHOOL:
			changeTabStyle(TAB_THIS_SCHOOL);
			showThisSchoolDynamicsFragment();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish:
			// The flag is true only while the this-school tab is selected.
			UiUtil.launchPublishDynamicUI(getActivity(), TAB_THIS_SCHOOL == mCurrentTab);
			break;
		case R.id.allschoolsTab:
			mCurrentTab = TAB_ALL_SCHOOLS;
			changeTabStyle(TAB_ALL_SCHOOLS);
			showAllSchoolsDynamicsFragment();
			break;
		case R.id.thisschoolTab:
			mCurrentTab = TAB_THIS_SCHOOL;
			changeTabStyle(TAB_THIS_SCHOOL);
			showThisSchoolDynamicsFragment();
			break;
		}
	}

	/**
	 * pageId is compared with the tab ids, 1 for all schools and 2 for this school.
	 */
	public boolean isCurrentPage(int pageId) {
		return mCurrentTab == pageId;
	}
	
	public static interface OnBackKeyPressedListener {
		 boolean onBackKeyPressed();
	}
}
