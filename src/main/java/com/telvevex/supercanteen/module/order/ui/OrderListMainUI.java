/*
 * Hosts the order screen: a ViewPager with four order-list fragments (not collected, pending pay,
 * collected, refund), a row of four clickable titles and a sliding strip under them. Tapping a
 * title sets the pager item. Each page change recolours the titles and animates the strip from the
 * tab stored in mCurrTab to the new one. The root view is inflated once and reused across
 * onCreateView calls. One local broadcast receiver refreshes the avatar in the title bar or jumps
 * to the refund tab.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.ui.Slideable;
import com.telvevex.supercanteen.module.order.adapter.OrderListPagerAdapter;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.widget.CommonTitle;

import java.util.Arrays;
import java.util.List;

public class OrderListMainUI extends BaseFragment implements View.OnClickListener {
	
	/** Title查看未取菜品 */
	private static final int TAB_DID_NOT_COLLOR_MEAL = 0;
	/** Title待支付 */
	private static final int TAB_PENDING_TO_PAY = 1;
	/** Title 已取菜品 */
	private static final int TAB_ALREADY_COLLOR_MEAL = 2;
	/** Title退款 */
	private static final int TAB_REFUND = 3;
	
	/**
	 * The index order matches the TAB_ constants, so setActiveTitle can compare the pager position
	 * with the array index.
	 */
	private TextView[] mTitleGroup;
	
	private CommonTitle mTitleBar;	// 标题栏
	private TextView mNotCollor;	// 查看未取菜品
	private TextView mPending2Pay;		// 待支付
	private TextView mAlreadyCollor;	// 已取菜品
	private TextView mRefund;	// 退款
	private ImageView mTtileStrip;	// 滑动条
	private ViewPager mPager;	// 切换卡界面
	private List<Fragment> mFragments;
	private AvatarUtil mAvatarUtil;
	
	/**
	 * Inflated once; later onCreateView calls return this same view after detaching it from any
	 * old parent.
	 */
	private View mCacheView;
	
	/**
	 * Left margin that centres the strip inside one quarter of the screen; the three fields below
	 * are the strip's x offsets for tabs 1 to 3.
	 */
	private int mOffset;
	private int mFirstStripOffset;
	private int mSecondStripOffset;
	private int mThirdStripOffset;
	
	/**
	 * The tab the strip currently rests on, used as the start point of the next strip animation.
	 */
	private int mCurrTab = 0;
	private LocalBroadcastManager lbm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mAvatarUtil = new AvatarUtil(getActivity());
		
		lbm = LocalBroadcastManager.getInstance(getActivity());
		// One filter carries both actions so a single receiver handles avatar updates and
		// refund-status events.
		IntentFilter filter = new IntentFilter("com.telvevex.android.intent.avatar.update");
		filter.addAction("com.telvevex.android.intent.action.order.refund.status");
		lbm.registerReceiver(mAvatarReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mCacheView == null) {
			mCacheView = inflater.inflate(R.layout.orderlist_main_ui, null);
			initView(mCacheView);
		}
		
		// 缓存的视图可能已有父控件，先将其移出
		if (mCacheView.getParent() != null) {
			((ViewGroup)mCacheView.getParent()).removeView(mCacheView);
		}
		
		return mCacheView;
	}
	
	private void initView(View contentView) {
		mTitleBar = (CommonTitle) contentView.findViewById(R.id.title);
		ImageView slideIndicator = mTitleBar.getStartIcon();
		mAvatarUtil.displayUserAvatar(slideIndicator);
		slideIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 拉出侧边栏
				((Slideable) getActivity()).slideLeft();
			}
			
		});
		
		mPager = (ViewPager) contentView.findViewById(R.id.pager);
		// A limit of 3 keeps all four pages (the current one plus three) alive, so off-screen
		// lists keep their state.
		mPager.setOffscreenPageLimit(3);
		
		// Each list is created with its tab index, and the list order below must match the TAB_
		// constants because the pager position is the tab number.
		Fragment payedOrderListFragment = OrderListUI.instantiate(getActivity(), NotCollaredOrderListUI.class, mPager, TAB_DID_NOT_COLLOR_MEAL);
		Fragment unPayedOrderListFragment = OrderListUI.instantiate(getActivity(), NotPayedOrderListUI.class, mPager, TAB_PENDING_TO_PAY);
		Fragment completeOrderListFragment = OrderListUI.instantiate(getActivity(), AlreadyCollaredOrderListUI.class, mPager, TAB_ALREADY_COLLOR_MEAL);
		Fragment refundedOrderListFragment = OrderListUI.instantiate(getActivity(), RefundOrderListUI.class, mPager, TAB_REFUND);
		mPager.setAdapter(new OrderListPagerAdapter(getActivity().getSupportFragmentManager(), 
				mFragments = Arrays.asList(payedOrderListFragment, unPayedOrderListFragment,
										   completeOrderListFragment, refundedOrderListFragment)));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// 当新的页面被选中时调用此方法。改变标题颜色
				setActiveTitle(arg0);
				changeTitleStrip(arg0);
			}
		});
		mPager.setCurrentItem(TAB_DID_NOT_COLLOR_MEAL);
		
		intiTitle(contentView);
		
		initTitleStrip(contentView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resyncs colours and strip with the pager on every resume; as mCurrTab usually already
		// equals the current item, the strip animation then starts and ends at the same offset.
		setActiveTitle(mPager.getCurrentItem());
		changeTitleStrip(mPager.getCurrentItem());
	}
	
	@Override
	public void onDestroy() {
		lbm.unregisterReceiver(mAvatarReceiver);
		super.onDestroy();
	}
	
	/**
	 * 初始化标题栏
	 * 
	 * @param contentView
	 */
	private void intiTitle(View contentView) {
		mNotCollor = (TextView) contentView.findViewById(R.id.did_not_collar_meal);
		mPending2Pay = (TextView) contentView.findViewById(R.id.pending_to_pay);
		mAlreadyCollor = (TextView) contentView.findViewById(R.id.already_collar_meal);
		mRefund = (TextView) contentView.findViewById(R.id.refund);
		
		mNotCollor.setOnClickListener(this);
		mPending2Pay.setOnClickListener(this);
		mAlreadyCollor.setOnClickListener(this);
		mRefund.setOnClickListener(this);

		// 设置默认选中的标签
		mNotCollor.setTextColor(getResources().getColor(R.color.dark_orange_red));
		mTitleGroup = new TextView[] { mNotCollor, mPending2Pay, mAlreadyCollor , mRefund};
	}
	
	private void initTitleStrip(View root) {
		mTtileStrip = (ImageView) root.findViewById(R.id.title_strip);		
		// The strip width comes from the bitmap's decoded pixel width, not from the view.
		int mStripWidth = BitmapFactory.decodeResource(getResources(), R.drawable.strip_icon).getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Example: a 1080 px screen and a 60 px strip give mOffset (270 - 60) / 2 = 105, first
		// offset 105 * 2 + 60 = 270, then 540 and 810, i.e. one quarter-screen step per tab.
		mOffset = (screenWidth / 4 - mStripWidth) / 2;
		mFirstStripOffset = mOffset * 2 + mStripWidth;
		mSecondStripOffset = mFirstStripOffset * 2;
		mThirdStripOffset = mFirstStripOffset * 3;
		
		Matrix matrix = new Matrix();
		// The image matrix shifts the strip image by mOffset inside its view, centring it under
		// the first title.
		matrix.postTranslate(mOffset, 0);
		mTtileStrip.setImageMatrix(matrix);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTtileStrip.getLayoutParams();
		// The strip view spans one quarter of the screen and is 2 dp high, converted to pixels
		// with the display metrics.
		lp.width = screenWidth/4;
		lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
		mTtileStrip.setLayoutParams(lp);
	}

	/**
	 * 设置活动的Title
	 */
	private void setActiveTitle(int title) {
		// Only the title at the selected position gets the highlight colour; all others are reset
		// to black.
		int count = mTitleGroup.length;
		for (int i = 0; i < count; i++) {
			TextView titleView = mTitleGroup[i];
			if (title == i) {
				titleView.setTextColor(getResources().getColor(R.color.dark_orange_red));
			} else {
				titleView.setTextColor(getResources().getColor(android.R.color.black));
			}
		}
	}
	
	/**
	 * 动态切换层位置和大小
	 */
	private void changeTitleStrip(int position) {
		// This starting value is replaced in every branch where both position and mCurrTab are in
		// 0 to 3.
		Animation animation = new TranslateAnimation(mFirstStripOffset, 0, 0, 0);
		
		switch (position) {
		case 0:	{
			// The strip always ends at the offset of the new position and starts from the offset
			// of mCurrTab; e.g. moving from tab 2 to tab 0 animates 540 to 0 in the example above.
			if (mCurrTab == 0) {
				animation = new TranslateAnimation(0, 0, 0, 0);	
			} else if(1 == mCurrTab) {
				animation = new TranslateAnimation(mFirstStripOffset, 0, 0, 0);
			} else if(2 == mCurrTab) {
				animation = new TranslateAnimation(mSecondStripOffset, 0, 0, 0);
			} else if(3 == mCurrTab) {
				animation = new TranslateAnimation(mThirdStripOffset, 0, 0, 0);
			}
			
			break;
		}
		case 1:	{
			if (mCurrTab == 0) { 
				animation = new TranslateAnimation(mOffset, mFirstStripOffset, 0, 0);
			} else if(1 == mCurrTab) {
				animation = new TranslateAnimation(mFirstStripOffset, mFirstStripOffset, 0, 0);
			} else if(2 == mCurrTab) {
				animation = new TranslateAnimation(mSecondStripOffset, mFirstStripOffset, 0, 0);
			} else if(3 == mCurrTab) {
				animation = new TranslateAnimation(mThirdStripOffset, mFirstStripOffset, 0, 0);
			}
			break;
		}
		case 2: {
			if (mCurrTab == 0) {
				animation = new TranslateAnimation(mOffset, mSecondStripOffset, 0, 0);	
			} else if(1 == mCurrTab) {
				// Example: moving from tab 1 to tab 2 animates from 270 to 540 px.
				animation = new TranslateAnimation(mFirstStripOffset, mSecondStripOffset, 0, 0);
			}else if(2 == mCurrTab) {
				animation = new TranslateAnimation(mSecondStripOffset, mSecondStripOffset, 0, 0);
			}  else if(3 == mCurrTab) {
				animation = new TranslateAnimation(mThirdStripOffset, mSecondStripOffset, 0, 0);
			}
			break;
		}
		case 3: {
			if (mCurrTab == 0) {
				animation = new TranslateAnimation(mOffset, mThirdStripOffset, 0, 0);	
			} else if(1 == mCurrTab) {
				animation = new TranslateAnimation(mFirstStripOffset, mThirdStripOffset, 0, 0);
			}else if(2 == mCurrTab) {
				animation = new TranslateAnimation(mSecondStripOffset, mThirdStripOffset, 0, 0);
			}  else if(3 == mCurrTab) {
				animation = new TranslateAnimation(mThirdStripOffset, mThirdStripOffset, 0, 0);
			}			
		}
		default:
			break;
		}
		
		// Updated after the animation is chosen, so the next call starts from this position.
		mCurrTab = position;
		
		animation.setFillAfter(true);// True:图片停在动画结束位置
		// Every strip move lasts 300 ms.
		animation.setDuration(300);		
		mTtileStrip.startAnimation(animation);
	}
	
	@Override
	public void onClick(View v) {
		// Only the pager item is set here; the page-change listener then recolours the titles and
		// moves the strip.
		switch (v.getId()) {
		// 查看未取菜品
		case R.id.did_not_collar_meal:
			mPager.setCurrentItem(TAB_DID_NOT_COLLOR_MEAL);
			break;
		
		// 待支付
		case R.id.pending_to_pay:
			mPager.setCurrentItem(TAB_PENDING_TO_PAY);
			break;
			
		// 已取菜品
		case R.id.already_collar_meal:
			mPager.setCurrentItem(TAB_ALREADY_COLLOR_MEAL);
			break;
			
		case R.id.refund:
			mPager.setCurrentItem(TAB_REFUND);
			break;
		}
	}
	
	private final BroadcastReceiver mAvatarReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.telvevex.android.intent.avatar.update".equals(intent.getAction())) {
				// The avatar is redrawn only when the extra holds a non-empty thumbnail; otherwise
				// the icon is left unchanged.
				Avatar avatar = (Avatar) intent.getSerializableExtra("avatar");
				if (avatar != null && !TextUtils.isEmpty(avatar.getThumbnail())) {
					ImageView slideIndicator = mTitleBar.getStartIcon();
					mAvatarUtil.displayAvatar(slideIndicator, avatar.getThumbnail());
				}
			} else if (intent != null && "com.telvevex.android.intent.action.order.refund.status".equals(intent.getAction())) { 
				// A refund-status broadcast switches the pager to the refund tab with a smooth
				// scroll, which also fires onPageSelected.
				mPager.setCurrentItem(TAB_REFUND, true);
			}
		}
		
	};
}
