/*
 * Shows an order's dishes with period, merchant and school details, and lets the user confirm meal
 * collection or open a QR code screen. onCreate fetches the order stored under
 * "order_transfer_key_for_confirm" with a 10000 ms timeout, inflates the layout, binds the views
 * and calls setData. setData does nothing until both the views and the order exist, so it is
 * called from both places. The confirm button opens a dialog that calls collearMealInner, which
 * sends a CollarMealRequest while holding a thread lock. Its callbacks update the order status,
 * listeners, background and mStateChanged, and finish() turns that flag into the activity result.
 * collearMealInner and showQRCodeDialog are overridden for carry tasks.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.CollarMealRequest;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;

import java.util.List;

/**
 * 领餐确认
 * 
 */
public class CollarMealUI extends BaseActivity implements View.OnClickListener {

	// 用户服务接口
	private IUserService mUserService;

	// 当前登录用户
	private User mUser;

	// 当前订单数据
	private Order<ShoppingAble> mOrder;

	private View mRootView;

	// 领餐按钮组
	protected View mCollearMealBtnGroup;

	private TextView mPeriodAndOrder;

	private TextView mSchoolAndCanteen;

	private TextView mMerchantName;

	private TextView mSum;

	private ListView mDishListView;
	// 订单详情列表数据适配器
	private OrderDetailListAdapter mOrderDetailAdapter;

	/**
	 * Set only at the end of initView. Until then setData skips its work, because the text views
	 * are still null.
	 */
	private boolean mInitialized;
	// 是否发生状态变化
	private boolean mStateChanged;

	/**
	 * Created in onCreate and used only to delay mFinishTask. onDestroy removes any pending post.
	 */
	private Handler mHandler;
	
	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * The caller gets RESULT_OK only if setStateChanged ran at some point, otherwise
	 * RESULT_CANCELED.
	 */
	@Override
	public void finish() {
		setResult(mStateChanged ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();

		// 获取用户服务接口
		mUserService = new UserServiceImpl(this);


		String transferKey = getIntent().getStringExtra(
				"order_transfer_key_for_confirm");
		if (!TextUtils.isEmpty(transferKey)) {
			// This callback calls setData itself, because the setData call at the end of onCreate
			// finds no order if the object has not arrived yet.
			CommonThreadPool.asyncGetTransferedObject(transferKey,
					new CommonThreadPool.ResultReady<Order<ShoppingAble>>() {
						@Override
						public void onResultReady(Order<ShoppingAble> result) {
							setOrder(result);
							setData();
							setOrderBackGround(result);
						}

						@Override
						public void onTimeout() {
						}
					}, 10000);
		} 

		mRootView = View.inflate(this, R.layout.collar_meal, null);
		setContentView(mRootView);

		// 初始化显示内容
		initView();
		setData();
	}

	/**
	 * Cancels a pending delayed finish, then clears the dialog and lock state tied to this thread
	 * before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mFinishTask);
		DialogUtil.clearThreadDialog();
		SemaphoreUtil.clearThreadLock();
		super.onDestroy();
	}

	/**
	 * Only ever makes the button group visible, never hides it. PURCHASE orders show it, and so do
	 * CARRY orders whose owner id differs from the active user's. A CARRY order owned by the
	 * active user leaves it unchanged.
	 */
	protected void setOrder(Order<ShoppingAble> order) {
		this.mOrder = order;

		// 采购单或他人的带饭单显示领餐按钮组
		if (OrderType.PURCHASE == order.getOrderType()
				|| (OrderType.CARRY == order.getOrderType() && !order.getUser()
						.getUserId().equals(getActiveUserId()))) {
			mCollearMealBtnGroup.setVisibility(View.VISIBLE);
		}
	}

	protected void setStateChanged() {
		mStateChanged = true;
	}

	/**
	 * 根据待领餐/已领餐设置背景颜色
	 * 
	 * @param order
	 */
	private void setOrderBackGround(Order<ShoppingAble> order) {
		// Any order status other than COMPLETE gets dark_orange_red, and a completed order gets
		// white.
		if (OrderStatus.COMPLETE != order.getOrderStatus()) {
			mDishListView.setBackgroundColor(getResources().getColor(
					R.color.dark_orange_red));
		} else {
			mDishListView.setBackgroundColor(getResources().getColor(
					android.R.color.white));
		}
	}

	/**
	 * 根据待领餐/已领餐设置背景颜色
	 * 
	 * @param task
	 */
	protected void setCarryTaskBackground(CarryTask task) {
		// Compares numeric status codes. A task whose getStatus() is below DELIVERING's is still
		// waiting and gets dark_orange_red. DELIVERING or any higher code gets white.
		if (CarryTaskStatus.DELIVERING.getStatus() > task.getStatus()
				.getStatus()) {
			mDishListView.setBackgroundColor(getResources().getColor(
					R.color.dark_orange_red));
		} else {
			mDishListView.setBackgroundColor(getResources().getColor(
					android.R.color.white));
		}
	}

	/**
	 * 获取订单数据
	 * 
	 * @return
	 */
	protected Order<ShoppingAble> getOrder() {
		return mOrder;
	}

	/**
	 * 设置订单数据
	 */
	protected void setData() {
		if (mInitialized && mOrder != null) {
			DishPeriod period = mOrder.getPeriod();
			// Renders as "period name：order id (update time)".
			mPeriodAndOrder.setText(String.format("%s：%s (%s)",
					period.getName(), mOrder.getOrderId(),
					mOrder.getUpdateTime()));

			// 设置商户详情
			Merchant merchant = mOrder.getMerchant();
			mMerchantName.setText(merchant.getMerchantName());

			mSum.setText(getString(R.string.price_per_copy, mOrder.getAmount()));

			Canteen canteen = merchant.getCanteen();
			SchoolInfo school = canteen.getSchool();
			// Builds "school name (canteen name)".
			mSchoolAndCanteen.setText(school.getSchoolName()
					.concat(" (")
					.concat(canteen.getCanteenName())
					.concat(")"));

			// 获取订单详情
			List<OrderDetail<ShoppingAble>> detailList = mOrder
					.getDetailList();
			// A null detail list leaves the dish list empty, while only the footer remains shown.
			if (detailList != null) {
				mOrderDetailAdapter.addAll(detailList);
			}
		}
	}

	protected void initView() {
		// 按钮组
		mCollearMealBtnGroup = findViewById(R.id.collearMealBtnGroup);

		mDishListView = (ListView) findViewById(R.id.dishlist);
		mDishListView.setDivider(null);

		// 添加尾部信息
		View footerView = View.inflate(this, R.layout.collar_meal_footer, null);
		mPeriodAndOrder = (TextView) footerView
				.findViewById(R.id.period_and_order_and_time);
		mMerchantName = (TextView) footerView.findViewById(R.id.merchant_name);

		mSchoolAndCanteen = (TextView) footerView
				.findViewById(R.id.school_and_canteen);
		// The footer is added before setAdapter, which older Android ListView versions require for
		// footers.
		mDishListView.addFooterView(footerView);
		// 添加适配器
		mDishListView.setAdapter(mOrderDetailAdapter = new OrderDetailListAdapter(this,
				R.layout.collar_meal_item));

		mSum = (TextView) findViewById(R.id.sum);

		findViewById(R.id.collar_meal).setOnClickListener(this);
		findViewById(R.id.generate_qr_code).setOnClickListener(this);

		// Set last, after every view field is bound, so setData never sees a partly bound screen.
		mInitialized = true;
	}
	

	/**
	 * Whitens the list unconditionally and is used once collection succeeds.
	 */
	protected void changeBackground() {
		mDishListView.setBackgroundColor(getResources().getColor(
				android.R.color.white));
	}

	/**
	 * An order already COMPLETE only gets a toast and no request. Otherwise, when tryThreadLock
	 * returns false, nothing happens.
	 */
	protected void collearMealInner() {
		// 如果已经领餐，则提示不要重复领餐
		if (OrderStatus.COMPLETE == mOrder.getOrderStatus()) {
			Toast.makeText(this, "请不要重复领餐", Toast.LENGTH_SHORT).show();
		} else if (SemaphoreUtil.tryThreadLock()) {// 尝试获取线程锁
			DialogUtil.showProgressDialog(this, "领餐", "正在确认领餐...");

			// 操作信息
			CollarMealRequest request = new CollarMealRequest();

			// 拼装参数
			request.setUserId(getActiveUserId());
			request.setOrderId(mOrder.getOrderId());

			// 发送请求
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
					this, request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String message, String result) {
					mCollearMealBtnGroup.setVisibility(View.GONE);

					Toast.makeText(CollarMealUI.this,
							message, Toast.LENGTH_SHORT)
							.show();
					
					// 修改订单为完结状态
					mOrder.setOrderStatus(OrderStatus.COMPLETE);
					// 通知监听器
					OrderStatusListenerManager
							.fireOrderCompleted(mOrder);
					
					changeBackground();
					setStateChanged();
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
				}

				// The lock and dialog are released before the code is examined, so every error
				// code frees them.
				@Override
				public void notifyError(int code, String desc) {
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
					
					// 服务端返回已领餐
					if (OrderStatus.COMPLETE.getStatus() == code) {
						mCollearMealBtnGroup.setVisibility(View.VISIBLE);
						
						mOrder.setOrderStatus(OrderStatus.COMPLETE);
						// 通知监听器
						OrderStatusListenerManager
								.fireOrderCompleted(mOrder);
						
						mCollearMealBtnGroup.setVisibility(View.GONE);

						changeBackground();
						setStateChanged();
					} else if(code == 501){
						setStateChanged();
						OrderStatusListenerManager
						.fireOrderCompleted(mOrder);
						mHandler.postDelayed(mFinishTask, 1000);
					} 

					Toast.makeText(CollarMealUI.this, desc,
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void notifyTimeout() {
					Toast.makeText(CollarMealUI.this, "领取餐饮超时",
							Toast.LENGTH_SHORT).show();
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
				}
			});
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}

	/**
	 * 订单详情列表项数据适配器
	 * 
	 */
	private final class OrderDetailListAdapter extends
			GenericArrayAdapter<OrderDetail<ShoppingAble>> {

		public OrderDetailListAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Shows the name of the commodity nested inside the detail's commodity, and the count
		 * formatted with R.string.var_dish_count.
		 */
		@Override
		protected void bindView(int position, View view,
				OrderDetail<ShoppingAble> orderDetail) {
			TextView dishnameView = ViewHolder.get(view, R.id.dishname);
			TextView dishcountView = ViewHolder.get(view, R.id.dishcount);

			dishnameView.setText(orderDetail.getCommodity().getCommodity()
					.getName());
			dishcountView.setText(getString(R.string.var_dish_count,
					orderDetail.getCount()));
		}
	}

	/**
	 * Loads the active user once and caches it in mUser. Later calls reuse it, so loadActiveUser
	 * must return a user the first time.
	 */
	protected String getActiveUserId() {
		if (mUser == null) {
			mUser = mUserService.loadActiveUser();
		}
		return mUser.getUserId();
	}

	/**
	 * 显示二维码提示框
	 */
	protected void showQRCodeDialog() {
		// 生成二维码
		if (mOrder != null) {
			Intent i = new Intent();
			i.setClass(this, QRCodeUI.class);
			// Type 0 with the order id and the order owner's user id. The carry-task override
			// sends type 1 plus a task id.
			i.putExtra("type", 0);
			i.putExtra("orderId", mOrder.getOrderId());
			i.putExtra("userId", mOrder.getUser().getUserId());
			startActivity(i);
		}
	}

	/**
	 * 显示确认对话框
	 */
	private void showCollarMealConfirmDialog() {
		final Dialog dialog = new CommonDialog(this);
		View contentView = View.inflate(this, R.layout.common_sure_cancel_dialog,
				null);
		// 设置对话框信息
		((TextView) contentView.findViewById(R.id.message)).setText("确定要领餐吗？");
		
		// 为对话框设置点击事件
		contentView.findViewById(R.id.sure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Dispatches to the runtime class, so the carry-task subclass sends its
						// own request from this same dialog.
						collearMealInner();
					}
				});
		contentView.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setContentView(contentView);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons registered in initView reach this switch. Any other id is ignored.
		switch (v.getId()) {
		case R.id.collar_meal:
			// 显示确认对话框
			showCollarMealConfirmDialog();
			break;
		case R.id.generate_qr_code:
			// 显示二维码提示框
			showQRCodeDialog();
			break;

		default:
			break;
		}
	}

}
