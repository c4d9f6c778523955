/*
 * Shows the user's account balance and a paged list of balance records. The balance is first taken
 * from the intent extra, then refreshed on every resume by sending the user id as JSON. Records
 * are fetched by GET with userId, page and pageSize, and Gson maps each JSON response onto the
 * nested uppercase entity classes. The shared fields page and totoalPage drive paging: a pull
 * refresh resets page to 1, load-more reuses the current page, and the callbacks advance or reset
 * it. MyEarningsAdapter renders rows from the same list that the callbacks fill.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalance extends BaseActivity {
	/**
	 * Field names match the JSON keys exactly because Gson maps by field name; this class reads
	 * only TOTAL_PAGES and RESULT, and within each record AMOUNT, RELATED_ORDER.AMOUNT and
	 * RECV_TIME.
	 */
	class MyBalanceEntity{
		private String MSG;
		private int PAGE;
		private int PAGESIZE;
		private String RESULT_CODE;
		private List<RESULTEntity> RESULT;
		private int TOTAL_PAGES;
		public class RESULTEntity{
			public class USEREntity{
			private int AGE;
			private String GENDER;
			private String USER_NAME;
			private String USER_ID;
			}
			private USEREntity USER;
			private double AMOUNT;
			public class RELATEDORDEREntity{
				private List<DETAILLISTEntity> DETAIL_LIST ;
				private String COLOR;
				private int COMMENT_STATUS;
				private int CONFIRM_TYPE;
				private int HANDLE;
				private String ORDER_ID;
				private boolean REFUND;
				private boolean REPORTED_MERCHANT;
				private USEREntity USER;
				public double AMOUNT;
				public class USEREntity{}
				public class DETAILLISTEntity{
							private int COUNT;
							private String ORDER_ID;
							private int PRICE;
						}
			}
			private RELATEDORDEREntity RELATED_ORDER;
			private String RECV_TIME;
			private String TYPE;
		}
	}
	private final static String TAG = "----MyEarnings";// 调试状态信息

	private XListView mListView_detail;// 明细列表

	private List<MyBalanceEntity.RESULTEntity> entities;
	private Gson gson;

	private MyEarningsAdapter myEarningsAdapter;
	
	private User mCurrentUser;
	private UserServiceImpl mUserService;
	/**
	 * Next page to request, starting at 1.
	 */
	private int page =1;// 页数
	private int pageSize = 50;// 页尺寸
	
	/*
	 * 第一次进程序page = 1  totoalPage = 10;
	 * */
	private int totoalPage = 10;// 总页数
	private TextView mTextView_balance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_balance);

		initView();// 初始化控件
		intidata();// 初始化数据

	}
	/**
	 * 初始化数据
	 * 
	 * */
	private void intidata() {
		mTextView_balance.setText(getIntent().getStringExtra("balance"));
		// Created here during onCreate; onResume runs afterwards and reaches it through
		// loadCurrentUser, so this order of steps must hold.
		mUserService = new UserServiceImpl(this);
		gson = new Gson();
		entities = new ArrayList<MyBalanceEntity.RESULTEntity>();
		myEarningsAdapter = new MyEarningsAdapter(this, entities);
		
		mListView_detail.setAdapter(myEarningsAdapter);
		// Keeps load-more off until the first response reports that more pages exist.
		mListView_detail.setHasMore(false);//强制hasMore为false;
		// The divider starts at 0 so an empty list shows no lines; it is restored once records
		// arrive.
		mListView_detail.setDividerHeight(0);	//listView分割线的高度重置为0	
		mListView_detail.setXListViewListener(new XListView.IXListViewListener() {

			public void onRefresh() {
				// Refresh restarts from page 1, so the success callback clears the list before
				// adding records.
				page = 1;
				getDataRecord();
			}

			public void onLoadMore() {
				getDataRecord();

			}
		});
		getDataRecord();

	}
	/**
	 * 初始化控件
	 * */
	private void initView() {
		mListView_detail = (XListView) findViewById(R.id.detail_listview);
		mListView_detail.setHasMore(false);//强制hasMore为false;
		

		LinearLayout mLinearLayout_buy_layout = (LinearLayout) findViewById(R.id.buy_layout);		
		mTextView_balance = (TextView) findViewById(R.id.balance_number);//余额数字
		TextView mTextView_set = (TextView) findViewById(R.id.set);//设定
		
		// 设置密码的监听器
		mTextView_set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(getApplication(),SetUpToPayThePasswordOne.class);
				startActivity(intent);
			}
		});
		
		// 购买的监听器
		mLinearLayout_buy_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), MyBuy.class);
				startActivity(intent);
			}
		});
		

	}
	/**
	 * 账户的appuser对象
	 * */
	private User loadCurrentUser() {
		// Loads the active user once and caches it for both the balance request and the record
		// requests.
		if (mCurrentUser == null) {
			mCurrentUser = mUserService.loadActiveUser();//获取User实例对象
		}
		return mCurrentUser;
	}
	/**
	 * 界面恢复时刷新余额
	 * */
	@Override
	protected void onResume() {
		
		// Also runs on first start, since onResume follows onCreate, so the server value replaces
		// the balance from the intent.
		setBalance();//设置余额
		super.onResume();
	}
	private void setBalance() {
		User mUser = loadCurrentUser();//获取User对象
		JSONObject jsonRequest = null;
		
		try {
			jsonRequest = new JSONObject()
					.put("USER_ID", mUser.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 返回数据进行解读
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {// 回调匿名接口，相当一个接口的实现类
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Stays 0 if RESULT is missing or not numeric; otherwise it is shown to one
				// decimal, e.g. 12.36 becomes 12.4.
				String balance = "0";
				try {
					balance = String.format("%.1f", response.getDouble("RESULT"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mTextView_balance.setText(balance);//余额
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
			}

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
			}
		};
		UploadingUtil myUploadingUtil = new UploadingUtil( // 实例化工具类
				getApplicationContext());
		// Both failure callbacks are empty, so a failed request leaves the displayed balance
		// unchanged.
		myUploadingUtil.uploading("/student/loadAccountBalance.action",
				jsonRequest.toString(), myReturnData, true);// 异步请求
		
	}

	/**
	 * 获取数据
	 * */
	private void getDataRecord() {
		// The first call always proceeds because totoalPage starts at 10; after a response it
		// holds the server's TOTAL_PAGES, e.g. with 3 pages a request for page 4 only shows the
		// end toast.
		if (totoalPage < page) {// 已到最后一页

			Toast.makeText(getApplication(), "已到最后一条纪录", Toast.LENGTH_SHORT).show();
			mListView_detail.stopRefresh();
			mListView_detail.stopLoadMore();
		} else {// 未到最后一页

			User mUser = loadCurrentUser();//获取User对象
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", mUser.getUserId());//这三行是三个参数
			params.put("page", page + "");
			params.put("pageSize", pageSize + "");

			// 返回数据进行解读
			UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {// 回调匿名接口，相当一个接口的实现类
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.i(TAG, response.toString());
					MyBalanceEntity mAllRecordData = gson.fromJson(
							response.toString(), MyBalanceEntity.class);
					totoalPage = mAllRecordData.TOTAL_PAGES;
					// hasMore is true only when pages remain beyond the one just loaded, e.g.
					// TOTAL_PAGES 3 enables load-more at page 1 and disables it at page 3.
					if(totoalPage<=page){//如果总页数不大于所在页数，那么没有更多的数据了
						mListView_detail.setHasMore(false);
					}else{//有可能有更多的数据
						mListView_detail.setHasMore(true);
					}
					// A first-page response replaces the list, so a refresh does not duplicate
					// records; later pages are appended.
					if(page==1){//如果是第一页
						entities.clear();//适配器清空
					}
					entities.addAll(mAllRecordData.RESULT);//这是给adapter提供数据源
					if(entities != null && !entities.isEmpty() && mListView_detail.getDividerHeight() <= 0) {
						//恢复分割线的高度
						mListView_detail.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.profit_list_item_divider));
					}
					myEarningsAdapter.notifyDataSetChanged();//适配器更新数据
					mListView_detail.stopRefresh();
					mListView_detail.stopLoadMore();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					mListView_detail.stopRefresh();
					mListView_detail.stopLoadMore();
				}

				@Override
				public void onSuccess() {
					// page advances only through this no-argument callback, so the next load-more
					// asks for the following page; the failure variant below restarts at 1.
					page++;
					mListView_detail.stopRefresh();
					mListView_detail.stopLoadMore();
				}

				@Override
				public void onFailure() {
					page = 1;
					mListView_detail.stopRefresh();
					mListView_detail.stopLoadMore();
				}
			};
			UploadingUtil myUploadingUtil = new UploadingUtil( // 实例化工具类
					getApplicationContext());
			myUploadingUtil.uploadingGet("/order/student/qryrecharge.action", params,
					myReturnData);// 异步请求
		}

	}

	/**
	 * 
	 * 余额明细列表适配器
	 * 
	 */
	class MyEarningsAdapter extends BaseAdapter {
		private LayoutInflater layInflater;// 置入器
		private List<MyBalanceEntity.RESULTEntity> entities;

		/**
		 * 余额明细ListView的适配器
		 * */
		public MyEarningsAdapter(Context context,
				List<MyBalanceEntity.RESULTEntity> entities) {
			this.entities = entities;
			layInflater = LayoutInflater.from(context);
		}

		// 返回entities的列表里面的个数
		public int getCount() {
			return entities != null ? entities.size() : 0;
		}

		// 返回指定位置的EntitiesList列表对象
		public Object getItem(int position) {
			return entities.get(position);
		}

		// 返回指定位置的对象ID
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Hold hold;// 对条目内的Hodler

			// Row views are inflated once, their text views are cached in a Hold tag, and both are
			// reused when the list recycles convertView.
			if (convertView == null) {
				hold = new Hold();
				convertView = layInflater.inflate( // 置入R.layout.my_balance_item_layout
						R.layout.my_balance_item_layout, parent, false);

				hold.info = (TextView) convertView.findViewById(R.id.info);
				hold.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(hold); // 设置tag

			} else { // 若已有该对象了则取出来用
				hold = (Hold) convertView.getTag();
			}

			MyBalanceEntity.RESULTEntity myEarningsEntity = entities.get(position);// 得到列表里面的对象
			SpannableString spannableString;
			String charSequence;
			ImageSpan imageSpan = new ImageSpan(getApplicationContext(),R.drawable.moneyicon); 
			String money = myEarningsEntity.AMOUNT+"";
			// A record without RELATED_ORDER throws a NullPointerException here, and the catch
			// shows an empty info line instead.
			try { 
			 charSequence = "成功购买"+ myEarningsEntity.AMOUNT
					+ " (支付" + myEarningsEntity.RELATED_ORDER.AMOUNT +"元)";
			 spannableString = new SpannableString(charSequence);
			 // The money icon replaces the one character right after the amount: with AMOUNT 20.0
			 // the text starts 成功购买20.0, money has length 4, so the span covers index 8, the space
			 // before (支付.
			 spannableString.setSpan(imageSpan, money.length()+"成功购买".length(), money.length()+"成功购买".length()+1, 
					 Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			hold.info.setText(spannableString);
			}
			catch ( NullPointerException  e){
				hold.info.setText("");
			}
			// The date is shown as the raw RECV_TIME string from the server.
			hold.date.setText(myEarningsEntity.RECV_TIME);
			return convertView;
		}

		class Hold { // 对列表里面的view进行进一步的包装
			TextView info;// 信息
			TextView date;// 时间
			ImageView icon;
			LinearLayout linearLayout;

		}

	}
}
