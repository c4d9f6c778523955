/*
 * Shows two tabbed, paged lists of stone data fetched by HTTP POST: a ranking list and the current
 * user's bill history, plus a header with the user's own rank and stone total. onCreate binds the
 * views, then initdata sends the header request and the first ranking page and attaches the
 * ranking adapter. Both list fetches share page, totoalPage, isloading and type: a scroll listener
 * bumps page near the list end and calls the fetch for the current type, and each reply appends
 * RESULT.ITEMS to the list that the matching adapter reads. Tab clicks reset page, clear that
 * tab's list, swap the adapter and fetch again.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.XfermodeRoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEarningsOfCarry extends BaseActivity {
	private Gson gson;

	// 获取存储我的排名信息的控件
	private TextView mTextView_stoneNumber, mTextView_ranking, mTextView_nickName_first, mTextView_stone_first,
			mTextView_nickName_second, mTextView_stone_second, mTextView_nickName_thirdly, mTextView_stone_thirdly;
	// 排名界面的适配器对象
	private StoneRankingAdapter stoneRankingAdapter;
	// 详细界面的适配器对象
	private StoneDetailAdapter stoneDetailAdapter;
	// 获取详情列表
	private XListView mListView;
	// 获取上拉加载的参数
	private int page = 1;
	/**
	 * Sent as pageSize with every list request, so each reply adds at most this many rows unless
	 * the server returns more.
	 */
	private int pageSize = 10;
	/**
	 * Upper bound for paging in onScroll; each successful list reply overwrites it with
	 * TOTAL_PAGE_COUNT. It is shared by both tabs, so after a tab switch the previous tab's count
	 * applies until the new tab's first reply arrives.
	 */
	private int totoalPage = 10;

	// 设置当前用户
	private User mCurrentUser;

	// 实体集合
	private List<MyStoneDetail> stoneDetailEntities;

	// 实体集合
	private List<StoneRankEntity> stoneRankEntities;

	// 获取标题的布局
	private TextView mTextView_title_carry_ranking, mTextView_title_detail;

	/**
	 * Filled by loadCurrentUser, so it is the same object as mCurrentUser; its userId is sent with
	 * all three request types.
	 */
	private User user;

	// 用于获取当前title
	private TextView currentTitle;

	private UserServiceImpl mUserService;

	// 加载头像
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.avatar_default).cacheInMemory(true).cacheOnDisc(true).build();

	// 上传下载工具对象
	private UploadingUtil myUploadingUtil;

	// 记录当前状态：0为排名，1为详情
	private int type = 0;

	// 标记当前的状态--true为加载中
	private boolean isloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initdata, because initdata calls setAdapter on mListView and
		// the reply handlers write into the header TextViews that initView looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_earning_carry);
		initView();
		initdata();
	}

	// 初始化数据
	private void initdata() {
		// Order matters here: loadCurrentUser calls mUserService, and the three request methods
		// need user and myUploadingUtil to be set first.
		mUserService = new UserServiceImpl(this);
		user = loadCurrentUser();
		gson = new Gson();
		myUploadingUtil = new UploadingUtil(getApplicationContext());
		getMyRanking();
		getStoneRank();
		stoneRankEntities = new ArrayList<StoneRankEntity>();
		stoneRankingAdapter = new StoneRankingAdapter(getApplication(), stoneRankEntities);

		stoneDetailEntities = new ArrayList<MyStoneDetail>();
		stoneDetailAdapter = new StoneDetailAdapter(getApplication(), stoneDetailEntities);
		// 设置默认适配器
		mListView.setAdapter(stoneRankingAdapter);

		// 设置加载更多
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 可不实现
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Counts the items below the visible window and loads when fewer than 4 remain.
				// Example: 10 items, first visible 3, 4 visible gives 10 - 3 - 4 = 3, which is
				// below 4, so another page is requested.
				if (totalItemCount - firstVisibleItem - visibleItemCount < 4) {
					// isloading blocks a second request while one is pending. page is increased
					// before the fetch, so the request sends the new page number; a failed reply
					// lowers it again through restorePage.
					if (totoalPage > page && !isloading) {
						page++;
						switch (type) {
						case 0:
							getStoneRank();
							break;
						case 1:
							getMyDetail();
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * 
	 * 获取我的详情列表
	 * 
	 */
	private void getMyDetail() {
		// The flag is set before sending so that onScroll calls made while waiting don't start a
		// duplicate request.
		isloading = true;
		// The page number at send time is kept so restorePage rolls back only if page hasn't moved
		// since, for example when a tab click has reset it to 1.
		final int requestedPage = page;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUserId());
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(pageSize));
		Log.i("------params", params.toString());
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isloading = false;
				// 获取详情列表成功
				Log.i("--------stoneList", response.toString());
				try {
					JSONObject result = response.getJSONObject("RESULT");
					// Refreshes the paging limit from this reply before the items are read; if
					// PAGE_INFO or ITEMS is missing, the JSONException branch rolls the page back.
					totoalPage = result.getJSONObject("PAGE_INFO").getInt("TOTAL_PAGE_COUNT");
					JSONArray jsonArray = result.getJSONArray("ITEMS");
					// Gson fills MyStoneDetail by matching JSON keys to the upper-case field names
					// exactly, so a key spelled differently leaves that field null (or 0 for
					// AMOUNT).
					List<MyStoneDetail> entities = gson.fromJson(jsonArray.toString(),
							new TypeToken<ArrayList<MyStoneDetail>>() {
							}.getType());
					// 添加数据到集合中
					stoneDetailEntities.addAll(entities);
					showList();
				} catch (JSONException e) {
					e.printStackTrace();
					// Rolling the page back lets the next scroll near the end ask for the same
					// page again.
					restorePage(requestedPage);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isloading = false;
				restorePage(requestedPage);
			}

			@Override
			public void onSuccess() {
				// The no-argument success only clears the loading flag and keeps the already
				// advanced page number.
				isloading = false;
			}

			@Override
			public void onFailure() {
				isloading = false;
				restorePage(requestedPage);
			}
		};
		myUploadingUtil.uploadingPost("/student/qryStoneBillList.action", params, myReturnData);
	}

	/**
	 * 
	 * 获取石头排名
	 * 
	 */
	private void getStoneRank() {
		isloading = true;
		final int requestedPage = page;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUserId());
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(pageSize));
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isloading = false;
				Log.i("--------stoneRanking", response.toString());
				try {
					JSONObject result = response.getJSONObject("RESULT");
					totoalPage = result.getJSONObject("PAGE_INFO").getInt("TOTAL_PAGE_COUNT");
					JSONArray jsonArray = result.getJSONArray("ITEMS");
					List<StoneRankEntity> entities = gson.fromJson(jsonArray.toString(),
							new TypeToken<ArrayList<StoneRankEntity>>() {
							}.getType());
					// Must run before addAll: entries ranked 1 to 3 are written into the header
					// views and taken out of the batch, so they don't also appear as list rows.
					removeTopThree(entities);

					// 添加数据到集合中
					stoneRankEntities.addAll(entities);
					showList();
				} catch (JSONException e) {
					e.printStackTrace();
					restorePage(requestedPage);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				isloading = false;
				restorePage(requestedPage);
			}

			@Override
			public void onSuccess() {
				isloading = false;
			}

			@Override
			public void onFailure() {
				isloading = false;
				restorePage(requestedPage);
			}
		};
		myUploadingUtil.uploadingPost("/student/qryStoneRank.action", params, myReturnData);
	}

	// 显示列表
	private void showList() {
		// Refreshes only the adapter for the tab chosen by type; the entity lists are shared with
		// the adapters, so a notify is enough to show the appended rows.
		switch (type) {
		case 0:
			// 数据刷新
			stoneRankingAdapter.notifyDataSetChanged();
			break;
		case 1:
			// 数据刷新
			stoneDetailAdapter.notifyDataSetChanged();
			break;
		}
	}

	// 请求失败时回退页号，以便再次请求同一页
	private void restorePage(int requestedPage) {
		// Example: page 3 fails while page is still 3, so page becomes 2 and the next scroll asks
		// for 3 again. A failure on page 1 is never lowered to 0, and if page changed meanwhile it
		// is left alone.
		if (page == requestedPage && requestedPage > 1) {
			page = requestedPage - 1;
		}
	}

	// 去除前三
	private void removeTopThree(List<StoneRankEntity> storeRankEntities) {
		// Matches are gathered first and removed after the loop, so indices don't shift while the
		// list is being walked. If two entries share a rank, the later one overwrites the header
		// text and both are removed.
		List<StoneRankEntity> removeEntities = new ArrayList<StoneRankEntity>();
		for (int i = 0; i < storeRankEntities.size(); i++) {
			StoneRankEntity stoneRankEntity = storeRankEntities.get(i);
			switch (stoneRankEntity.NO) {
			case 1:
				// 设置昵称
				mTextView_nickName_first.setText(stoneRankEntity.NICK_NAME);
				// 设置石头数量
				mTextView_stone_first.setText(String.valueOf(stoneRankEntity.STONE));
				removeEntities.add(stoneRankEntity);
				break;
			case 2:
				// 设置昵称
				mTextView_nickName_second.setText(stoneRankEntity.NICK_NAME);
				// 设置石头数量
				mTextView_stone_second.setText(String.valueOf(stoneRankEntity.STONE));
				removeEntities.add(stoneRankEntity);
				break;
			case 3:
				// 设置昵称
				mTextView_nickName_thirdly.setText(stoneRankEntity.NICK_NAME);
				// 设置石头数量
				mTextView_stone_thirdly.setText(String.valueOf(stoneRankEntity.STONE));
				removeEntities.add(stoneRankEntity);
				break;
			}
		}
		// 移除前三名
		storeRankEntities.removeAll(removeEntities);
	}

	/**
	 * Fills the header with the user's rank and total stones. It doesn't touch page or isloading,
	 * and its failure callbacks are empty, so on a failed request the header text is left
	 * unchanged.
	 */
	private void getMyRanking() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUserId());

		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 获取我的排名成功
				try {
					JSONObject result = response.getJSONObject("RESULT");
					// 设置排名
					mTextView_ranking.setText("\u6392\u540d:" + result.getString("no") + "\u540d");
					mTextView_stoneNumber.setText(result.getString("totalStone"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			}

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
			}
		};
		myUploadingUtil.uploadingPost("/student/loadUserStoneInfo.action", params, myReturnData);
	}

	private void initView() {
		mListView = (XListView) findViewById(R.id.detail_listview);

		// 抬头
		mTextView_title_carry_ranking = (TextView) findViewById(R.id.carry_ranking);
		mTextView_title_detail = (TextView) findViewById(R.id.detail);

		mTextView_stoneNumber = (TextView) findViewById(R.id.stoneNumber);
		mTextView_ranking = (TextView) findViewById(R.id.ranking);

		mTextView_nickName_first = (TextView) findViewById(R.id.nickName_first);
		mTextView_nickName_second = (TextView) findViewById(R.id.nickName_second);
		mTextView_nickName_thirdly = (TextView) findViewById(R.id.nickName_thirdly);

		mTextView_stone_first = (TextView) findViewById(R.id.stone_first);
		mTextView_stone_second = (TextView) findViewById(R.id.stone_second);
		mTextView_stone_thirdly = (TextView) findViewById(R.id.stone_thirdly);

		// 设置加载刷新功能
		mListView.setHasMore(false);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);

		// 设置选项卡标题背景
		currentTitle = mTextView_title_carry_ranking;
		// Drawable level 1 with white text marks the selected tab, and level 0 with dark
		// orange-red text marks the other; the click handler swaps these two states.
		currentTitle.getBackground().setLevel(1);
		currentTitle.setTextColor(getResources().getColor(android.R.color.white));

		// 设置选项卡点击事件
		View.OnClickListener titleChangeOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing, so its rows and page
				// number are kept.
				if (v.getId() != currentTitle.getId()) {
					// 将页号重置
					page = 1;
					currentTitle.getBackground().setLevel(0);
					currentTitle.setTextColor(getResources().getColor(R.color.dark_orange_red));
					switch (v.getId()) {
					case R.id.carry_ranking:
						// 设置当前选项卡
						currentTitle = mTextView_title_carry_ranking;
						// 清空排名数据
						stoneRankEntities.clear();
						// 设置排名适配器
						mListView.setAdapter(stoneRankingAdapter);
						// type must change before the reply arrives, so that showList refreshes
						// the ranking adapter and onScroll pages through rankings.
						type = 0;
						// 获取数据
						getStoneRank();
						break;
					case R.id.detail:
						type = 1;
						// 详情
						// 设置当前选项卡
						currentTitle = mTextView_title_detail;
						// 清空详细数据
						stoneDetailEntities.clear();
						// 设置详情适配器
						mListView.setAdapter(stoneDetailAdapter);
						// 获取数据
						getMyDetail();
						break;
					}
					// currentTitle now points at the clicked tab, so the selected look goes to it
					// after the old one was dimmed above.
					currentTitle.getBackground().setLevel(1);
					currentTitle.setTextColor(getResources().getColor(android.R.color.white));
				}
			}
		};

		mTextView_title_carry_ranking.setOnClickListener(titleChangeOnClickListener);
		mTextView_title_detail.setOnClickListener(titleChangeOnClickListener);

	}

	/**
	 * Holds the same list object as stoneRankEntities, so appends and clears done by the activity
	 * are shown after notifyDataSetChanged, with no copying.
	 */
	class StoneRankingAdapter extends BaseAdapter {
		private List<StoneRankEntity> entities;

		private LayoutInflater layInflater;

		public StoneRankingAdapter(Context context, List<StoneRankEntity> entities) {
			this.entities = entities;
			this.layInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Hold hold = null;
			// Rows are inflated once and their child views cached in the tag; recycled rows reuse
			// the cached holder.
			if (convertView == null) {
				hold = new Hold();
				convertView = layInflater.inflate(R.layout.stone_ranking_item, parent, false);
				hold.layont = (LinearLayout) convertView.findViewById(R.id.layont);
				hold.portrait = (XfermodeRoundImageView) convertView.findViewById(R.id.portrait);
				hold.nickName = (TextView) convertView.findViewById(R.id.nickName);
				hold.stone = (TextView) convertView.findViewById(R.id.stone);
				hold.ranking = (TextView) convertView.findViewById(R.id.ranking);
				convertView.setTag(hold);
			} else {
				hold = (Hold) convertView.getTag();
			}
			final StoneRankEntity stoneRankEntity = entities.get(position);

			// 设置对应的背景
			switch (stoneRankEntity.NO) {
			case 1:
				hold.layont.setBackgroundResource(R.drawable.first_bg);
				hold.ranking.setBackgroundResource(R.drawable.flower);
				hold.nickName.setTextColor(Color.parseColor("#e60012"));
				break;
			case 2:
				hold.layont.setBackgroundResource(R.drawable.second_bg);
				hold.ranking.setBackgroundResource(R.drawable.flower);
				hold.nickName.setTextColor(Color.parseColor("#e60012"));
				break;
			case 3:
				hold.layont.setBackgroundResource(R.drawable.thirdly_bg);
				hold.ranking.setBackgroundResource(R.drawable.flower);
				hold.nickName.setTextColor(Color.parseColor("#e60012"));
				break;
			default:
				hold.layont.setBackgroundColor(Color.WHITE);
				hold.ranking.setBackgroundColor(Color.WHITE);
				hold.nickName.setTextColor(Color.parseColor("#666666"));
				break;
			}

			// Only the first character of GENDER is read, and a missing value counts as '0'. A '1'
			// shows the boy icon, a '2' the girl icon, and anything else the neutral icon.
			switch (TextUtils.isEmpty(stoneRankEntity.GENDER) ? '0' : stoneRankEntity.GENDER.charAt(0)) {
			case '1':
				hold.nickName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.boy, 0);
				break;
			case '2':
				hold.nickName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.girl, 0);
				break;
			default:
				hold.nickName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.gender_active, 0);
			}

			// 显示头像
			if (stoneRankEntity.THUMBNAIL != null) {
				String thumbnail = UriUtil.formatUri(stoneRankEntity.THUMBNAIL);
				if (!TextUtils.isEmpty(thumbnail)) {
					ImageLoader.getInstance().displayImage(thumbnail, hold.portrait, mDisplayImageOptions);
				}
			} else {
				ImageLoader.getInstance().cancelDisplayTask(hold.portrait);
				hold.portrait.setImageResource(R.drawable.default_avatar);
			}

			// 设置数据
			hold.nickName.setText(stoneRankEntity.NICK_NAME);
			hold.stone.setText(String.valueOf(stoneRankEntity.STONE));
			hold.ranking.setText(String.valueOf(stoneRankEntity.NO));

			// The listener is set on every bind so that it captures this row's entity and not the
			// one from the row's earlier use.
			hold.portrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiUtil.launchUserInfoSettingPage(MyEarningsOfCarry.this, stoneRankEntity.USER_ID,
							stoneRankEntity.USERNAME);
				}
			});

			return convertView;
		}

		class Hold {
			XfermodeRoundImageView portrait;
			TextView nickName, stone, ranking;
			LinearLayout layont;
		}

	}

	/**
	 * Reads the same list object as stoneDetailEntities and builds one text line per bill from its
	 * type codes, plus an avatar for some types.
	 */
	class StoneDetailAdapter extends BaseAdapter {
		private List<MyStoneDetail> entities;

		private LayoutInflater layInflater;

		public StoneDetailAdapter(Context context, List<MyStoneDetail> entities) {
			this.entities = entities;
			this.layInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Hold hold = null;
			if (convertView == null) {
				hold = new Hold();
				convertView = layInflater.inflate(R.layout.stone_detail_item, parent, false);
				hold.portrait = (XfermodeRoundImageView) convertView.findViewById(R.id.portrait);
				hold.info = (TextView) convertView.findViewById(R.id.info);
				hold.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(hold);
			} else {
				hold = (Hold) convertView.getTag();
			}
			MyStoneDetail myStoneDetail = entities.get(position);
			// Each bind starts from the default avatar; only the branches that call showThumbnail
			// load a picture on top of it.
			ImageLoader.getInstance().cancelDisplayTask(hold.portrait);
			hold.portrait.setImageResource(R.drawable.default_avatar);

			String info;
			// Only the first character of BILL_TYPE is read. '1' is split further by TYPE, '2'
			// describes the user's own posting and its taker, and any other value shows just the
			// amount.
			switch (myStoneDetail.BILL_TYPE.charAt(0)) {
			case '1':
				// For TYPE '3' the text names the publisher with a gender word and shows the
				// publisher's avatar; an unknown TYPE falls back to the same text as '0'.
				switch (myStoneDetail.TYPE.charAt(0)) {
				case '0':
					info = "您获得收入" + myStoneDetail.AMOUNT + "捎金";
					break;
				case '1':
					info = "您注册获取" + myStoneDetail.AMOUNT + "捎金";
					break;
				case '2':
					info = "系统赠送您" + myStoneDetail.AMOUNT + "捎金";
					break;
				case '3':
					// 设置默认值
					myStoneDetail.PUB_NICK_NAME = myStoneDetail.PUB_NICK_NAME == null ? ""
							: myStoneDetail.PUB_NICK_NAME;
					info = "为“" + myStoneDetail.PUB_NICK_NAME + "”" + getGender(myStoneDetail.PUB_GENDER) + "带饭获得"
							+ myStoneDetail.AMOUNT + "捎金";
					showThumbnail(hold, myStoneDetail.PUB_THUMBNAIL);
					break;
				case '4':
					info = "取消捎带退还" + myStoneDetail.AMOUNT + "捎金";
					break;
				default:
					info = "您获得收入" + myStoneDetail.AMOUNT + "捎金";
					break;
				}
				break;
			case '2':
				info = "发布捎带-" + myStoneDetail.AMOUNT + "捎金，";
				// A null taker nickname selects the no-taker text; the taker avatar is still
				// requested, and showThumbnail skips it when GRAB_THUMBNAIL is null.
				if (myStoneDetail.GRAB_NICK_NAME == null) {
					info += "尚无人领取。";
				} else {
					info += "“" + myStoneDetail.GRAB_NICK_NAME + "”" + getGender(myStoneDetail.GRAB_GENDER) + "为我带饭。";
				}
				showThumbnail(hold, myStoneDetail.GRAB_THUMBNAIL);
				break;
			default:
				info = myStoneDetail.AMOUNT + "捎金";
				break;
			}
			// 显示
			hold.info.setText(info);
			// 显示时间
			hold.date.setText(myStoneDetail.UPDATE_TIME);

			return convertView;
		}

		/**
		 * Does nothing for a null raw value or an empty formatted URI, so the default avatar set
		 * in getView stays.
		 */
		private void showThumbnail(Hold hold, String rawThumbnail) {
			if (rawThumbnail != null) {
				String thumbnail = UriUtil.formatUri(rawThumbnail);
				if (!TextUtils.isEmpty(thumbnail)) {
					ImageLoader.getInstance().displayImage(thumbnail, hold.portrait, mDisplayImageOptions);
				}
			}
		}

		/**
		 * Maps a gender code to a suffix word: null and empty both become '0' and give an empty
		 * string. Only the first character counts, so "12" is read as '1'.
		 */
		private String getGender(String rawGender) {
			// 设置默认值
			rawGender = rawGender == null ? "0" : rawGender;
			String gender;
			switch (("".equals(rawGender) ? "0" : rawGender).charAt(0)) {
			case '1':
				gender = "哥哥";
				break;
			case '2':
				gender = "妹妹";
				break;
			default:
				gender = "";
				break;
			}
			return gender;
		}

		class Hold {
			XfermodeRoundImageView portrait;
			TextView info, date;
		}
	}

	/**
	 * 
	 * 获取自己实体类
	 * 
	 */

	class MyStoneDetail {

		/**
		 * All fields are filled by Gson from ITEMS keys of the same names, and getView reads them.
		 * An empty BILL_TYPE or TYPE makes charAt(0) throw, and a null one throws on the call.
		 */
		private String ID;

		// 交易类型
		private String TYPE;

		// 交易账单类型 1：收入，2：支出
		private String BILL_TYPE;

		// 交易金额
		private int AMOUNT;

		// 发布者userId
		private String PUB_USER_ID;

		// 发布者昵称
		private String PUB_NICK_NAME;

		// 发布者手机号码
		private String PUB_MSISDN;

		// 发布者用户名（xmpp用户名）
		private String PUB_USERNAME;

		// 发布者头像
		private String PUB_THUMBNAIL;

		// 发布者性别
		private String PUB_GENDER;

		// 抢单者userId
		private String GRAB_USER_ID;

		// 抢单者昵称
		private String GRAB_NICK_NAME;

		// 抢单者手机号码
		private String GRAB_MSISDN;

		// 抢单者用户名（xmpp用户名）
		private String GRAB_USERNAME;

		// 抢单者头像
		private String GRAB_THUMBNAIL;

		// 抢单者性别
		private String GRAB_GENDER;

		// 更新时间
		private String UPDATE_TIME;
	}

	/**
	 * 
	 * 获取石头排名实体类
	 * 
	 */
	class StoneRankEntity {

		// 编号
		public int NO;

		// 用户ID
		public String USER_ID;

		// 用户手机号码
		public String MSISDN;

		// 昵称
		public String NICK_NAME;

		// 用户性别
		public String GENDER;

		// 用户头像
		public String THUMBNAIL;

		// 用户XMPP用户名
		public String USERNAME;

		// 石头数量
		public int STONE;
	}

	/**
	 * 获取登录用户
	 * 
	 * @return
	 */
	private User loadCurrentUser() {
		// Loaded from mUserService on first call and cached, so mUserService must already be set;
		// a null result is looked up again on the next call.
		if (mCurrentUser == null) {
			mCurrentUser = mUserService.loadActiveUser();
		}
		return mCurrentUser;
	}

	/**
	 * @param username
	 *            账号名称
	 * @return 返回XMPP的ID
	 */
	private String getUserJabberId(String username) {
		// Builds "username@domain" with the domain read from application metadata; concat is
		// called on username, so a null username throws.
		return username.concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_server_domain"));
	}

}
