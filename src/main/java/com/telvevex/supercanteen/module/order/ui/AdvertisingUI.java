/*
 * Shows a promotion screen with two tabs, one for students and one for merchants, each backed by a
 * vertical pager of fixed fragment pages. onCreate looks up the views first and then builds the
 * pagers and listeners, because the setup code dereferences those views. The selected tab is
 * tracked in currentView, and clicking the other tab restyles both tabs and swaps which pager is
 * visible. A page listener on the student pager shows or hides the next-page hint depending on
 * whether the last page is showing.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.widget.verticalViewpager.VerticalBasePagerAdapter;
import com.telvevex.supercanteen.widget.verticalViewpager.VerticalViewPager;

import java.util.ArrayList;

/**
 * 推广界面
 * 
 */
public class AdvertisingUI extends FragmentActivity {
	/**
	 * The tab click handler toggles these two pagers so that only one is visible.
	 */
	private VerticalViewPager mStudent_viewPager;
	private VerticalViewPager mMerchant_viewPager;
	// 加好友布局
	private TextView addFriendView;
	// 加商家布局
	private TextView addMerchantView;
	// 当前界面
	private TextView currentView;

	//学生fragment
	private ArrayList<Fragment> studentFragments;
	//商家fragment
	private ArrayList<Fragment> merchantFragments;

	private LinearLayout nextPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertising_ui);
		// Must run before intidata, which uses the views it assigns; reversing the order would
		// throw NullPointerException.
		initView();
		intidata();
	}

	/**
	 * 资源准备
	 */
	private void intidata() {
		// The student tab starts out as the selected one, so a first tap on it does nothing.
		currentView = addFriendView;
		merchantFragments = new ArrayList<Fragment>();
		studentFragments = new ArrayList<Fragment>();
		studentFragments.add(new AdvertisionFragmentStudentOne());
		studentFragments.add(new AdvertisionFragmentStudentTwo());
		studentFragments.add(new AdvertisionFragmentStudentThree());
		merchantFragments.add(new AdvertisionFragmentMerchantOne());
		merchantFragments.add(new AdvertisionFragmentMerchantTwo());
		merchantFragments.add(new AdvertisionFragmentMerchantThree());
		merchantFragments.add(new AdvertisionFragmentMerchantFour());
		merchantFragments.add(new AdvertisionFragmentMerchantFive());
		merchantFragments.add(new AdvertisionFragmentMerchantSix());
		// Both adapters share the activity's fragment manager; the student pager gets three pages
		// and the merchant pager six.
		VerticalBasePagerAdapter merchantFragmentAdapter = new VerticalBasePagerAdapter(
				getSupportFragmentManager(), merchantFragments);
		VerticalBasePagerAdapter studentFragmentAdapter = new VerticalBasePagerAdapter(
				getSupportFragmentManager(), studentFragments);
		mMerchant_viewPager.setAdapter(merchantFragmentAdapter);
		mStudent_viewPager.setAdapter(studentFragmentAdapter);
		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the already selected tab is ignored; otherwise the old tab is greyed
				// out with a transparent background before the new one is styled.
				if (currentView.getId() != v.getId()) {
					currentView.setTextColor(getResources().getColor(R.color.gray_white));
					currentView.setBackgroundColor(getResources().getColor(
							R.color.transparent));
					switch (v.getId()) {
					case R.id.add_friend:
						currentView = addFriendView;
						currentView .setBackgroundResource(R.drawable.whitebg_left);
						mStudent_viewPager.setVisibility(View.VISIBLE);
						mMerchant_viewPager.setVisibility(View.GONE);
						break;
					case R.id.add_merchant:
						currentView = addMerchantView;
						currentView .setBackgroundResource(R.drawable.whitebg_right);
						mStudent_viewPager.setVisibility(View.GONE);
						mMerchant_viewPager.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}

					// Applied after the switch so whichever tab is now current gets the highlight
					// colour.
					currentView.setTextColor(getResources().getColor(
							R.color.dark_orange_red));

				}
			}
		};
		addFriendView.setOnClickListener(mOnClickListener);
		addMerchantView.setOnClickListener(mOnClickListener);

		mStudent_viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// 最后一页隐藏“下一页”提示
				if(arg0 == (studentFragments.size()-1) && nextPage.getVisibility() == View.VISIBLE){
					nextPage.setVisibility(View.GONE);
				}else if(nextPage.getVisibility() != View.VISIBLE){
					nextPage.setVisibility(View.VISIBLE);
				} 
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	/**
	 * 初始化布局控件
	 */
	private void initView() {
		addFriendView = (TextView) findViewById(R.id.add_friend);
		addMerchantView = (TextView) findViewById(R.id.add_merchant);
		mStudent_viewPager = (VerticalViewPager) findViewById(R.id.contentStudent);
		mMerchant_viewPager = (VerticalViewPager) findViewById(R.id.contentMerchant);
		nextPage = (LinearLayout) findViewById(R.id.next_page);
		nextPage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
