/*
 * Shows the current user's earnings as summary totals plus a paged list of reward entries fetched
 * from the server. onCreate calls initView before initdata, because initdata attaches the adapter
 * to the list view found in initView. It also loads the active user before the first request,
 * because the request body reads the user id. loadDataForNet posts page, page size and user id
 * through UploadingUtil, and its listener shares the page and totoalPage counters with the refresh
 * and load-more handlers. Parsed entries go into one list that the activity and MyEarningsAdapter
 * both hold, and the adapter turns each entry into a row whose text and inline icon depend on its
 * type.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收益(个人中心)
 *
 */
public class MyEarnings extends BaseActivity {

	/**
	 * The next page to request, starting at 1. Refresh, a parse error and the no-argument
	 * onFailure reset it to 1, and only the no-argument onSuccess advances it.
	 */
	private int page = 1;
	private int pageSize = 50;
	/**
	 * Starts at 1 so that the first request passes the guard in loadDataForNet. It is only
	 * overwritten from a page-1 response.
	 */
	private int totoalPage = 1;
	private TextView mTextView_total_earnings;
	private TextView mTextView_bring_earnings;
	private TextView mTextView_share_earnings;
	private TextView mTextView_today_earnings;
	private XListView mListView_detail;
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place rather
	 * than replaced, and notifyDataSetChanged then sees the new contents.
	 */
	private List<EarningsDetail> entities;
	private User mCurrentUser;
	private MyEarningsAdapter myEarningsAdapter;
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_earnings);
		initView();
		initdata();
	}

	private void initdata() {
		entities = new ArrayList<MyEarnings.EarningsDetail>();
		gson = new Gson();
		myEarningsAdapter = new MyEarningsAdapter(getApplicationContext(),
				entities);
		mListView_detail.setAdapter(myEarningsAdapter);
		initCurrentUser();
		loadDataForNet();
	}

	private void initView() {
		TextView mTextView_share_QR = (TextView) findViewById(R.id.share_QR);
		mTextView_total_earnings = (TextView) findViewById(R.id.total_earnings);
		mTextView_bring_earnings = (TextView) findViewById(R.id.bring_earnings);
		mTextView_share_earnings = (TextView) findViewById(R.id.share_earnings);
		mTextView_today_earnings = (TextView) findViewById(R.id.today_earnings);
		mListView_detail = (XListView) findViewById(R.id.detail_listview);
		mListView_detail.setHasMore(false);
		mListView_detail.setPullLoadEnable(false);
		mListView_detail.stopLoadMore();
		mListView_detail.setFooterDividersEnabled(false);
		mListView_detail.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Going back to page 1 makes the response handler reload the totals and clear the
				// list, so a refresh replaces the rows instead of appending to them.
				page = 1;
				loadDataForNet();
			}

			@Override
			public void onLoadMore() {
				loadDataForNet();
			}
		});

		mTextView_share_QR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ShareQR.class);
				startActivity(intent);
			}
		});
	}

	private void loadDataForNet() {
		// Skips the request once every page has been fetched. For example, with totoalPage 3 and
		// page advanced to 4 after three loads, it only shows a toast and stops both loading
		// indicators.
		if (totoalPage < page) {
			Toast.makeText(getApplication(), "已到最后一条纪录", Toast.LENGTH_SHORT)
					.show();
			mListView_detail.stopRefresh();
			mListView_detail.stopLoadMore();
			return;
		}
		JSONObject jsonRequest = null;
		try {
			jsonRequest = new JSONObject().put("USER_ID",
					mCurrentUser.getUserId()).put("PAGE", page)
					.put("PAGE_SIZE", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					JSONObject resultJson = response.getJSONObject("RESULT");
					// Only a page-1 response updates the summary labels and totoalPage and clears
					// the list. Later pages just append their details.
					if (page == 1) {// 第一页时获取总数据
						mTextView_today_earnings.setText("今日+"
								+ String.format(
										"%.1f",
										resultJson
												.getDouble("TODAY_TOT_REWARD"))
								+ "粒");
						mTextView_total_earnings.setText(String.format("%.1f",
								resultJson.getDouble("TOT_REWARD")));
						mTextView_bring_earnings.setText(String.format("%.1f",
								resultJson.getDouble("CARRY_TOT_REWARD")));

						// SHARE_TOT_REWARD must be present and numeric, or the outer catch runs.
						// The referee and shared parts fall back to 0 when missing or unparsable.
						// For example, 1.25 + 0 + 0.5 = 1.75, which "%.1f" shows as "1.8".
						Double shareReward = Double.valueOf(resultJson
								.getString("SHARE_TOT_REWARD"));
						Double fefereeReward = 0.00;
						Double sharedReward = 0.00;
						try {
							fefereeReward = Double.valueOf(resultJson
									.getString("REFEREE_TOT_REWARD"));
						} catch (JSONException e) {
						} catch (NumberFormatException e) {
						}
						try {
							sharedReward = Double.valueOf(resultJson
									.getString("SHARED_TOT_REWARD"));
						} catch (JSONException e) {
						} catch (NumberFormatException e) {
						}
						mTextView_share_earnings.setText(String.format("%.1f",
								shareReward + fefereeReward + sharedReward));
						totoalPage = response.getInt("TOTAL_PAGES");// 第一页时获取总页数
						entities.clear();
					}
					// More pages are flagged only while the current page is below the total. With
					// totoalPage 3, page 1 gives true and page 3 gives false.
					if (totoalPage <= page) {
						mListView_detail.setHasMore(false);
					}else {
						mListView_detail.setHasMore(true);
					}
					JSONArray jsonArray = resultJson.getJSONArray("DETAILS");
					// Each DETAILS element is turned back into text and parsed by Gson into an
					// EarningsDetail, matching the JSON keys to the field names exactly as
					// written.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						TypeToken<EarningsDetail> typeToken = new TypeToken<EarningsDetail>() {
						};
						EarningsDetail detail = gson.fromJson(
								jsonObject.toString(), typeToken.getType());
						entities.add(detail);
					}
					myEarningsAdapter.notifyDataSetChanged();
				} catch (JSONException | NumberFormatException e) {
					mTextView_total_earnings.setText("未知");
					mTextView_bring_earnings.setText("未知");
					mTextView_share_earnings.setText("未知");
					e.printStackTrace();
					page = 1;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				mListView_detail.stopRefresh();
				mListView_detail.stopLoadMore();
				mTextView_total_earnings.setText("未知");
				mTextView_bring_earnings.setText("未知");
				mTextView_share_earnings.setText("未知");
				Toast.makeText(getApplication(), "连接不到服务器！！",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess() {
				// This is the only place page is incremented, so the next load-more asks for the
				// following page.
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

		// The request sends the action path, the JSON body as a string, the listener and a boolean
		// flag to UploadingUtil.
		UploadingUtil myUploadingUtil = new UploadingUtil(
				getApplicationContext());
		myUploadingUtil.uploading("/share/student/findrewardlist.action",
				jsonRequest.toString(), myReturnData, true);
	}

	private void initCurrentUser() {
		UserServiceImpl mUserService = new UserServiceImpl(this);
		if (mCurrentUser == null) {
			mCurrentUser = mUserService.loadActiveUser();
		}
	}

	/**
	 * The fields carry the JSON key names so that Gson can fill them by name. The first character
	 * of TYPE selects the row text in getView.
	 */
	class EarningsDetail {

		String TYPE;
		String RECV_TIME;
		Double AMOUNT;
		User USER;
		User RELATED_USER;

		@Override
		public String toString() {
			return "EarningsDetail [TYPE=" + TYPE + ", RECV_TIME=" + RECV_TIME
					+ ", AMOUNT=" + AMOUNT + ", USER=" + USER
					+ ", RELATED_USER=" + RELATED_USER + "]";
		}

	}

	class MyEarningsAdapter extends BaseAdapter {
		private List<EarningsDetail> entities;
		private LayoutInflater layInflater;
		/**
		 * A single ImageSpan instance is set on the text of every row this adapter builds.
		 */
		private ImageSpan imageSpan;

		public MyEarningsAdapter(Context context,
				List<EarningsDetail> entities) {
			this.entities = entities;
			this.layInflater = LayoutInflater.from(context);
			imageSpan = new ImageSpan(getApplicationContext(),
					R.drawable.moneyicon);
		}

		@Override
		public int getCount() {
			return entities != null ? entities.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View conView, ViewGroup parent) {
			Hold hold;
			if (conView == null) {
				hold = new Hold();
				conView = layInflater.inflate(R.layout.my_earnings_item_layout,
						parent, false);
				hold.linearLayout = (LinearLayout) conView
						.findViewById(R.id.linearLayout);
				hold.icon = (ImageView) conView.findViewById(R.id.icon);
				hold.info = (TextView) conView.findViewById(R.id.info);
				hold.date = (TextView) conView.findViewById(R.id.date);
				// The inflated height and icon are saved so that a recycled row can be put back to
				// them after types 1 and 5 set a height of 185 or other types replace the icon.
				hold.defaultHeight = hold.linearLayout.getLayoutParams().height;
				hold.defaultIcon = hold.icon.getDrawable();
				conView.setTag(hold);
			} else {
				hold = (Hold) conView.getTag();
			}
			EarningsDetail entity = null;
			if (entities != null) {
				entity = entities.get(position);
			}
			// Stays -1 when the related user or gender is missing, because any exception is
			// caught. Only 1 and 2 add a suffix after the name; every other value adds nothing.
			int type = -1;
			try {
				type = entity.RELATED_USER.getGender().getType();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String describe;
			switch (type) {
			case -1:
				describe = "";
				break;
			case 1:
				describe = "哥哥";
				break;
			case 2:
				describe = "妹妹";
				break;
			default:
				describe = "";
				break;
			}
			// Uses the trimmed nickname and falls back to the username when that is empty or when
			// the nickname was null. It stays "" when there is no related user.
			String nickname = "";
			try {
				nickname = entity.RELATED_USER.getNickname().trim();
			} catch (NullPointerException e) {
			}
			try {
				if ("".equals(nickname)) {
					nickname = entity.RELATED_USER.getUsername();
				}
			} catch (NullPointerException e) {
			}
			// The saved height is restored before the switch, since a recycled view may still
			// carry the 185 height from a type 1 or type 5 row.
			ViewGroup.LayoutParams defaultParams = hold.linearLayout
					.getLayoutParams();
			defaultParams.height = hold.defaultHeight;
			hold.linearLayout.setLayoutParams(defaultParams);
			// Only the first character is read, so a TYPE such as "12" is handled as case '1'.
			switch (entity.TYPE.charAt(0)) {
			case '1':// 分享他人注册成功
				ViewGroup.LayoutParams layoutParams = hold.linearLayout
						.getLayoutParams();
				layoutParams.height = 185;
				hold.linearLayout.setLayoutParams(layoutParams);
				SpannableString spannableString = new SpannableString(nickname
						+ describe + "在你的介绍下安装使用了本软件,获得收益" + entity.AMOUNT
						+ " (随机分配)");
				// The text ends with " (随机分配)", which is 7 characters long. The span therefore
				// covers the space right after the amount, and the money icon is drawn there.
				spannableString.setSpan(imageSpan,
						spannableString.length() - 7,
						spannableString.length() - 6,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				hold.info.setText(spannableString);
				hold.date.setText(entity.RECV_TIME);
				hold.icon.setImageResource(R.drawable.share_earnings);
				break;
			case '2':// 给别人带饭
				SpannableString spannableString2 = new SpannableString("为"
						+ nickname + describe + "带饭,获得赏金" + entity.AMOUNT + " ");
				// The trailing space added after the amount is the single character replaced by
				// the icon.
				spannableString2.setSpan(imageSpan,
						spannableString2.length() - 1,
						spannableString2.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				hold.info.setText(spannableString2);
				hold.date.setText(entity.RECV_TIME);
				hold.icon.setImageResource(R.drawable.helper);
				break;
			case '4':// 推荐商家入驻成功获得赏金
				SpannableString spannableString3 = new SpannableString(
						"推荐商家入驻成功，获得赏金" + entity.AMOUNT + "  ");
				// The text ends in two spaces, and the icon is placed on the last one.
				spannableString3.setSpan(imageSpan,
						spannableString3.length() - 1,
						spannableString3.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				hold.info.setText(spannableString3);
				hold.date.setText(entity.RECV_TIME);
				hold.icon.setImageResource(R.drawable.share);
				break;
			case '5':// 被别人分享注册成功
				ViewGroup.LayoutParams viewGroup = hold.linearLayout
						.getLayoutParams();
				viewGroup.height = 185;
				hold.linearLayout.setLayoutParams(viewGroup);
				SpannableString spannableString4 = new SpannableString("您在"
						+ nickname + describe + "介绍下安装使用了本软件,获得收益"
						+ entity.AMOUNT + "  (随机分配)");
				// The suffix "  (随机分配)" is 8 characters long, so this range is the second space.
				// The first space stays as a gap between the amount and the icon.
				spannableString4.setSpan(imageSpan,
						spannableString4.length() - 7,
						spannableString4.length() - 6,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				hold.info.setText(spannableString4);
				hold.date.setText(entity.RECV_TIME);
				hold.icon.setImageResource(R.drawable.share);
				break;
			default:
				SpannableString spannableString0 = new SpannableString("您获得赏金"
						+ entity.AMOUNT + " ");
				spannableString0.setSpan(imageSpan,
						spannableString0.length() - 1,
						spannableString0.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				hold.info.setText(spannableString0);
				hold.date.setText(entity.RECV_TIME);
				// The icon saved at inflation is restored here, because the other branches
				// overwrite the icon on views that may be recycled.
				hold.icon.setImageDrawable(hold.defaultIcon);
				break;
			}
			return conView;
		}

		/**
		 * The row's child views and saved defaults are stored in the view tag, so a recycled row
		 * skips the findViewById lookups.
		 */
		class Hold {
			TextView info;
			TextView date;
			ImageView icon;
			LinearLayout linearLayout;
			int defaultHeight;
			Drawable defaultIcon;
		}

	}

}
