/*
 * Runs a recharge screen that buys packages through Alipay. On start it fetches the package list,
 * preselects the first on-sale package and builds a popup that lists only on-sale packages for
 * choosing. Tapping a payment row sets currentChoice, and submit acts only on the Alipay choice.
 * Payment is a chain: post an order request built from the chosen package and user id, pass the
 * returned order id through myHandler (4001) to a second request for the pay string, run Alipay's
 * PayTask on a worker thread, then report its result through myHandler (4002). The steps share
 * results, rechargeType, resultEntity, orderString and mDialog.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.alipay.PayResult;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.entity.ChargeSetMealEntity;
import com.telvevex.supercanteen.entity.RechargeMoneyRequestEntity;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBuy extends BaseActivity {

	private final static String TAG = "----MyBuy";
	/**
	 * -1 until a payment row is tapped, then 0 for the wxpay row or 1 for the alipay row; the
	 * submit button switches on this value.
	 */
	private int currentChoice = -1;
	/**
	 * Stays null until the package list loads with at least one on-sale entry, and the amount row
	 * uses null to mean no server data.
	 */
	private PopupWindow window = null;
	/**
	 * Full server list, including entries that are not on sale; rechargeType indexes this list,
	 * not the popup rows.
	 */
	private List<ChargeSetMealEntity.RESULTEntity> results;
	private ChargeSetMealEntity.RESULTEntity resultEntity = null;
	/**
	 * Index into results of the selected package, set first by the load callback and then by popup
	 * clicks; createOrderAndPay reads it.
	 */
	private int rechargeType = 0;
	private TextView mTextView_number, mTextView_money;

	/**
	 * Used only by loadOrderInfo for the pay-info request.
	 */
	protected AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Built by initPorgress in onCreate; only the submit flow shows it, so it exists by the time
	 * it is used.
	 */
	private ProgressDialog mDialog;
	/** 订单信息 */
	private String orderString;

	/** 支付句柄 */
	private Future<?> mPayHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_buy);
		// initView must run before the data request, because the request callback writes to
		// mTextView_number and mTextView_money.
		initView();
		intidata();
		initPorgress();
	}

	/**
	 * 初始化数据
	 */
	private void intidata() {

		getSetMealData();

	}

	/**
	 * 初始化view
	 */
	private void initView() {
		final LinearLayout mLinearLayout_wxpay = (LinearLayout)this.findViewById(R.id.wxpay_layout);
		LinearLayout mLinearLayout_alipay = (LinearLayout)this.findViewById(R.id.alipay_layout);
		final ImageView mImageView_alipay = (ImageView)this.findViewById(R.id.alipay);
		final ImageView mImageView_wxpay = (ImageView)this.findViewById(R.id.wxpay);
		Button mButton_submit = (Button)this.findViewById(R.id.submit);
		mTextView_number = (TextView)this.findViewById(R.id.number);
		mTextView_money = (TextView)this.findViewById(R.id.money);
		mButton_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only case 1 moves on to ordering; the other two cases just show a toast.
				switch (currentChoice) {
				case -1:
					Toast.makeText(getApplication(), "请选择支付方式！！", Toast
							.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(getApplication(), "微信支付暂未开通！！", Toast
							.LENGTH_SHORT).show();
					break;
				case 1:
					createOrderAndPay();
					break;
				}
			}
		});
		LinearLayout mLinearLayout_choiceMoney = (LinearLayout)this.findViewById
				(R.id.choiceMoney_layout);
		mLinearLayout_choiceMoney.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null here means the load found no on-sale package or has not finished, so there
				// is no popup to show.
				if (window == null) {
					Toast.makeText(getApplication(), "没有得到服务器数据！",
							Toast.LENGTH_SHORT).show();
				} else {
					showWindow(v);
				}

			}
		});
		// Image level 1 marks the chosen row and 0 clears it; only the previously chosen row is
		// reset, and tapping the current row again changes nothing.
		OnClickListener choiceOnclickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.wxpay_layout:
					if (currentChoice != 0) {
						if (currentChoice == 1) {
							mImageView_alipay.setImageLevel(0);
						}
						mImageView_wxpay.setImageLevel(1);
						currentChoice = 0;
					}
					break;
				case R.id.alipay_layout:
					if (currentChoice != 1) {
						if (currentChoice == 0) {
							mImageView_wxpay.setImageLevel(0);
						}
						mImageView_alipay.setImageLevel(1);
						currentChoice = 1;
					}
					break;
				}

			}
		};

		mLinearLayout_wxpay.setOnClickListener(choiceOnclickListener);
		mLinearLayout_alipay.setOnClickListener(choiceOnclickListener);

	}

	/**
	 * 初始化自定义的pupwindow
	 */

	private void initWindow()
	{

		window = new PopupWindow(this);
		DisplayMetrics outMetrics = new DisplayMetrics();
		// The screen width sizes the popup below.
		this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int widthPixels = outMetrics.widthPixels;
		int heightPixels = outMetrics.heightPixels;

		LinearLayout contentView = (LinearLayout)LayoutInflater.from(this)
				.inflate(R.layout.amount_selected_popupwindow, null);

		// 设置popupwindow里面的listview
		ListView mListView = (ListView)contentView.findViewById(R.id.listview);
		ImageView mImageView_cancel = (ImageView)contentView.findViewById(R.id
				.cancel);
		mImageView_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});

		// Rows are added only for on-sale entries, and positions maps row index to results index.
		// Example: results [off, on, on] gives positions [1, 2], so tapping row 1 selects results
		// index 2.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// 列表项对应的套餐下标
		final List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).ON_SALE == true) {
				Map<String, String> map = new HashMap<String, String>();
				// Each on-sale entry needs a non-empty ATTRIBUTES list, or get(0) throws while the
				// popup is being built.
				map.put("number", results.get(i).ATTRIBUTES.get(0).ATTR_VALUE
						+ "萝卜");
				map.put("money", "(支付" + results.get(i).PRICE + "元)");
				list.add(map);
				positions.add(i);
			}
		}
		final SimpleAdapter adapter = new SimpleAdapter(this.getApplication(),
				list, R.layout.amount_selected_item, new String[] { "number",
				"money"}, new int[] {R.id.number,
						R.id.money});
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int
					position, long id) {
				// Converts the tapped row back to its results index so ordering uses the right
				// package.
				rechargeType = positions.get(position);
				resultEntity = results.get(rechargeType);
				Log.i("-----resultEntity", resultEntity.toString());
				mTextView_number.setText(new StringBuilder(String.valueOf
						(resultEntity.ATTRIBUTES.get(0).ATTR_VALUE)).append
						("萝卜").toString());
				mTextView_money.setText("(支付" + resultEntity.PRICE + "元)");
				window.dismiss();
			}
		});

		contentView.measure(0, 0);

		// Width is the screen width minus 60 pixels (30 per side), so a 1080-pixel screen gives
		// 1020. Height wraps the list.
		window = new PopupWindow(contentView, widthPixels - (30 * 2), LayoutParams.WRAP_CONTENT);
		// Making the content focusable in touch mode lets the key listener receive the menu key,
		// which closes the open popup.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (window.isShowing())) {
					window.dismiss();
					return true;
				}
				return false;
			}
		});

		window.setContentView(contentView);

		MyBuy buy = this;
		// Every dismissal path (cancel icon, item tap, menu key) ends here and restores the
		// activity alpha to 1, undoing the 0.4 dim from showWindow.
		window.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = ((Activity)buy).getWindow()
						.getAttributes();
				params.alpha = 1f;
				((Activity)buy).getWindow().setAttributes(params);;
			}
		});
		// A focusable popup takes key and touch input; the background is a transparent color
		// drawable.
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 显示样式
	 *
	 * @param v
	 */

	private void showWindow(View v) {
		// Dims the activity to 0.4 alpha before showing the popup centered over the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.4f;
		getWindow().setAttributes(params);
		window.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	/**
	 * 得到远程数据
	 */
	private void getSetMealData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "1");
		// Asks for one page of up to 100 packages; any beyond that are not listed.
		params.put("pageSize", "100");
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil
				.ReturnDataListener() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				ChargeSetMealEntity chargeSetMealEntities = new Gson().fromJson
						(response.toString(), ChargeSetMealEntity.class);
				try {

					// A null RESULT makes size() throw, and the catch below turns that into the
					// no-package toast.
					results = chargeSetMealEntities.RESULT;
					// Preselects the first on-sale entry; if none is on sale, resultEntity stays
					// null.
					for (int i = 0; i < results.size(); i++) {
						if (results.get(i).ON_SALE == true) {
							resultEntity = results.get(i);
							rechargeType = i;
							break;
						}
					}
				} catch (Exception e) {
					Toast.makeText(getApplication(), "暂无充值套餐！！", Toast
							.LENGTH_SHORT).show();

				}
				// initWindow runs only when an on-sale package exists, which is what leaves window
				// null otherwise.
				if (resultEntity == null) {
					Toast.makeText(getApplication(), "暂无充值套餐！！", Toast
							.LENGTH_SHORT).show();
				} else {
					mTextView_number.setText(new StringBuilder(String.valueOf
							(resultEntity.ATTRIBUTES.get(0).ATTR_VALUE)).append
							("萝卜").toString());
					mTextView_money.setText("(支付" + resultEntity.PRICE + "元)");
					initWindow();

				}

			}

			// A failed load leaves results and window unset, so later taps on the amount row or
			// submit show their own toasts.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable
					throwable, JSONObject errorResponse) {
			}

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure() {
			}
		};
		UploadingUtil mUploadingUtil = new UploadingUtil(getApplication());
		mUploadingUtil.uploadingGet("/student/recharge/findproductlist.action", params,
				myReturnData);
	}

	/**
	 * 获取订单信息
	 */
	private void createOrderAndPay() {
		UserServiceImpl mUserService = new UserServiceImpl(this);
		// The active user's id becomes the order's USER_ID.
		User user = mUserService.loadActiveUser();

		// Builds ORDER_INFO with USER, empty MERCHANT and COMMODITY_TYPE objects, and one detail
		// line for the chosen package.
		RechargeMoneyRequestEntity requestEntity = new
				RechargeMoneyRequestEntity();
		requestEntity.ORDER_INFO = new RechargeMoneyRequestEntity.ORDERINFOEntity();
		requestEntity.ORDER_INFO.USER = new RechargeMoneyRequestEntity
				.ORDERINFOEntity.USEREntity();
		requestEntity.ORDER_INFO.USER.USER_ID = user.getUserId();
		requestEntity.ORDER_INFO.MERCHANT = new RechargeMoneyRequestEntity
				.ORDERINFOEntity.MERCHANTEntity();
		requestEntity.ORDER_INFO.COMMODITY_TYPE = new RechargeMoneyRequestEntity.ORDERINFOEntity.COMMODITYTYPEEntity();
		requestEntity.ORDER_INFO.DETAIL_LIST = new ArrayList<RechargeMoneyRequestEntity
				.ORDERINFOEntity.DETAILLISTEntity>();
		RechargeMoneyRequestEntity.ORDERINFOEntity.DETAILLISTEntity
				detaillistEntity = new RechargeMoneyRequestEntity
				.ORDERINFOEntity.DETAILLISTEntity();
		detaillistEntity.COMMODITY = new RechargeMoneyRequestEntity
				.ORDERINFOEntity.DETAILLISTEntity.COMMODITYEntity();
		// 设置商品id和价格
		ChargeSetMealEntity.RESULTEntity resultEntity2 = null;

		try {
			// If results was never loaded, get throws here, and the catch shows a toast and stops
			// before any request. rechargeType defaults to 0 when nothing was chosen.
			resultEntity2 = results.get(rechargeType);
		} catch (Exception e) {
			Toast.makeText(this.getApplication(), "没有有效的充值套餐！！", Toast
					.LENGTH_SHORT).show();
			return;
		}
		detaillistEntity.COMMODITY.COMMODITY_ID = resultEntity2.COMMODITY_ID;
		// The price sent is the package price from the server list, copied into the detail line.
		detaillistEntity.PRICE = resultEntity2.PRICE;
		requestEntity.ORDER_INFO.DETAIL_LIST.add(detaillistEntity);

		// 解析成json串
		String json = new Gson().toJson(requestEntity);
		creatOrder(json);
	}

	/**
	 * 提交生成订单
	 *
	 * @param json
	 */
	private void creatOrder(final String json) {
		// The dialog stays up until a no-arg callback dismisses it or loadOrderInfo resets its
		// message.
		mDialog.setMessage("正在创建订单信息...");
		mDialog.show();
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil
				.ReturnDataListener() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject
					response) {

				String code;
				try {
					code = response.getString("RESULT_CODE");
					// Only RESULT_CODE "0" goes on; the RESULT order id is posted to myHandler as
					// 4001 so loadOrderInfo runs on the handler's thread. Other codes end the flow
					// silently.
					if ("0".equals(code)) {
						String order = response.getString("RESULT");
						Message message = myHandler.obtainMessage();
						message.what = 4001;
						message.obj = order;
						myHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplication(), "获得订单失败！！！", Toast
							.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable
					throwable, JSONObject errorResponse) {
				DialogUtil.dismissProgressDialogForTag(this);
			}

			@Override
			public void onSuccess() {
				mDialog.dismiss();
			}

			@Override
			public void onFailure() {
				mDialog.dismiss();
			}
		};
		UploadingUtil mUploadingUtil = new UploadingUtil(
				this.getApplicationContext());
		mUploadingUtil.uploading("/order/user/addRechargeOrder.action", json,
				myReturnData, true);
	}

	/**
	 * 加载第三方订单信息
	 */
	protected void loadOrderInfo(String order) {
		// A blank order id shows a toast, but the request below still runs.
		if (order == null || "".equals(order.trim())) {
			Toast.makeText(getApplication(), "获得订单失败！！！", Toast
					.LENGTH_SHORT).show();
		}
		// Dismissing and showing again resets the dialog text for the second request.
		mDialog.dismiss();
		mDialog.setMessage("正在加载订单！！");
		mDialog.show();

		HttpUtil.setHttpConnectionTimeout(mClient, 0);
		HttpUtil.setHttpRequestTimeout(mClient, 0);
		try {
			// The body is {"ORDER_ID": "<order>"} built with String.format. The StringEntity
			// constructor declares UnsupportedEncodingException, which is why the outer catch
			// exists.
			StringEntity entity = new StringEntity(String.format(
					"{\"ORDER_ID\": \"%s\"}", order));
			mClient.post(getApplicationContext(), UriUtil.formatUri("/alipay/payOrderInfo.action"),
					entity, "application/json", new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							Log.i("---------", "onFailure");
							Toast.makeText(getApplicationContext(), "加载订单信息失败", Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							Log.i("---------", "onSuccess");
							try {
								// The body is decoded as UTF-8, and its RESULT field is the pay
								// string passed to launchAlipay. On a parse error the dialog stays
								// showing.
								String s = new String(responseBody, "UTF-8");
								Log.i("---------", s + "**");
								JSONObject orderInfo = new JSONObject(s);
								launchAlipay(orderInfo.getString("RESULT"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(getApplication(), "加载订单出错,请稍后再试！！", Toast
					.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * call alipay sdk pay. 调用SDK支付
	 */
	public void launchAlipay(final String payInfo) {
		Log.i("-------launchAlipay--payInfo", payInfo + "");

		// The progress dialog is closed before Alipay's own screens appear.
		mDialog.dismiss();

		// PayTask.pay blocks until the user finishes, so it runs on CommonThreadPool. Its raw
		// result string is posted as 4002 so the toasts run on the handler's thread.
		mPayHandle = CommonThreadPool.submit(new Runnable() {
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(MyBuy.this);
				// 调用支付接口,获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = 4002;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		});

	}

	/**
	 * Created during activity construction, so the handler uses the main looper and both message
	 * codes are handled on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4001:
				// 执行业务
				orderString = (String)msg.obj;
				loadOrderInfo(orderString);
				break;
			case 4002:
				// PayResult parses the raw string from PayTask into a status and a result.
				PayResult payResult = new PayResult((String)msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(getApplicationContext(), "支付成功",
							Toast.LENGTH_SHORT).show();
					// Only status "9000" notifies order listeners. Status "8000" and all other
					// statuses only show a toast.
					OrderStatusListenerManager.fireOrderPayed(orderString);

				}
				else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(getApplicationContext(), "等待服务器验证",
								Toast.LENGTH_SHORT).show();

					}
					else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(getApplicationContext(), "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		}

		;
	};

	/**
	 * Only sets up the dialog's title and default message; the submit flow shows and dismisses it.
	 */
	public void initPorgress() {
		mDialog = new ProgressDialog(this);
		mDialog.setTitle("提示");
		mDialog.setMessage("正在生成订单！！");
	}
}
