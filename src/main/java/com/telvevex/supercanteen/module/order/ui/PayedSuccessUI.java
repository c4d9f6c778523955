/*
 * Shows the page after an order is paid or reserved: the order details, plus a list of other users
 * returned by the server for this order's merchant, filtered by gender. onCreate reads the order
 * handed over through CommonThreadPool, builds the views and picks a starting gender filter from
 * the active user. onResume then posts a query each time the page resumes, and the success
 * callback fills users, removes the current user's entries and rebuilds showUsers. The adapter is
 * given the showUsers list itself, so every change that selectDate makes shows up in the list once
 * notifyDataSetChanged runs. Each row's button either opens a chat or runs an AsyncTask that adds
 * the user as a contact and marks the matching rows.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.PaySuccessRosterUser;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约/购买成功页面
 * 
 */
public class PayedSuccessUI extends BaseActivity {

    /**
     * Order handed over from the previous page; onCreate calls methods on it at once, so a null
     * result fails at its first use.
     */
    private Order<ShoppingAble> mOrder;

    private PayedSuccessRosterAdapter mUserAdapter;

    private XListView mUserList;

    /**
     * Current gender filter, where UNKNOWN means no filtering; set by the radio group and by
     * onCreate from the active user's gender, and read by selectDate after each fetch.
     */
    private Gender choice=Gender.UNKNOWN;               
    
    /**
     * Full result of the latest query minus the current user's entries; it stays null until the
     * first successful response, and selectDate then yields an empty list.
     */
    private ArrayList<PaySuccessRosterUser> users;
    
    /**
     * Filtered subset of users holding the same object references; after the first fetch it is
     * also the adapter's backing list, so it is cleared and refilled in place and never replaced.
     */
    private ArrayList<PaySuccessRosterUser> showUsers = new ArrayList<PaySuccessRosterUser>();//本地更新bean
    
    /**
     * Latest add-contact task; each call to addToRoster overwrites it.
     */
    private    AsyncTask<Void, Void, Boolean> mAddRosterTask;

    private User currentUser;//当前用户
    
    /**
     * Paging values sent with every request; neither changes in this class, so each fetch asks for
     * page 1 with 100 entries.
     */
    private int page = 1;           //访问第几页数据
    private String pageSize = "100";    //每页展示条数

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy while the activity is still alive; addToRoster shows its
        // progress dialog through DialogUtil.
        DialogUtil.clearThreadDialog();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 接收上个页面传过来的数据 */
        mOrder = CommonThreadPool.getTransferedObject(getIntent().getStringExtra(
                "order_success_transfer_key"), 10000l);

        setContentView(R.layout.payed_success);

        /* 领餐按钮 */
        Button btnCollarMeal = (Button) findViewById(R.id.enter_info_collar_meal);
        // Opens the collar-meal page for this order and closes this one, so going back does not
        // return here.
        btnCollarMeal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiUtil.lanchCollarMealUI(PayedSuccessUI.this, mOrder);
                finish();
            }
        });

        // 购买订单且已支付（或状态未知）时显示领餐按钮
        if (mOrder.getOrderType() == OrderType.PURCHASE
                && (mOrder.getOrderStatus() == OrderStatus.PAIED || mOrder.getOrderStatus() == null)) {
            // Only this branch sets VISIBLE; in every other case the button keeps the visibility
            // from the layout.
            btnCollarMeal.setVisibility(View.VISIBLE);
        }

        TextView orderIdView = (TextView) findViewById(R.id.order_id);
        TextView orderAmountView = (TextView) findViewById(R.id.order_amount);
        TextView paytimeView = (TextView) findViewById(R.id.pay_time);
        TextView paytypeView = (TextView) findViewById(R.id.pay_type);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Fires on user taps and also on the radioGroup.check calls further down; it uses
        // mUserAdapter and mUserList, so those checks must stay after the adapter is created.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio id to a filter: all, boys or girls. An id not listed leaves
                // choice as it was but still refilters.
                switch (checkedId) {
                    case R.id.radio_all:
                        choice  = Gender.UNKNOWN;
                        break;
                    case R.id.radio_schoolboy:
                        choice = Gender.MALE;
                        break;
                    case R.id.radio_schoolgirl:
                        choice = Gender.FEMALE;
                        break;
                }
                
                selectDate(choice);
                
                mUserAdapter.notifyDataSetChanged();
                
                // Scrolls back to the top only when the filtered list has at least one entry.
                if (showUsers.size() >= 1) {
                    mUserList.setSelection(0);
                }
            }
        });
        
        orderIdView.setText(mOrder.getOrderId());
        orderAmountView.setText(getString(R.string.amount_pattern, mOrder.getAmount()));
        paytimeView.setText(mOrder.getTradeTime());
        // getPayType() is used without a null check, so the order must carry a pay type.
        paytypeView.setText(mOrder.getPayType().getName());

        mUserList = (XListView) findViewById(R.id.userlist);
        // Paging and both pull gestures are off, so the page shows one fetched batch and never
        // loads more.
        mUserList.setHasMore(false); // 默认没有更多内容
        mUserList.setPullLoadEnable(false);
        mUserList.setPullRefreshEnable(false);

        // The adapter starts with its own empty list until getDataForNet hands it showUsers.
        mUserList.setAdapter(mUserAdapter =
                new PayedSuccessRosterAdapter(this, R.layout.pay_success_roster_item));
        
        // Must be set before onResume runs getDataForNet, which sends this user's id; onCreate
        // always runs before onResume.
        currentUser = loadCurrentUser();//封装当前用户
        
        // The starting filter is the opposite gender. For a male user only choice changes and no
        // radio button is checked here; in the other cases check runs the listener if it changes
        // the selection, which filters a list that is still empty at this point.
        switch (currentUser.getGender()) {
            case MALE:                      //如果是男生就选女生
                choice = Gender.FEMALE;
                break;
            case FEMALE:
                choice = Gender.MALE;       //如果是女生就选男生
                radioGroup.check(R.id.radio_schoolboy);
                break;
            case UNKNOWN:
                choice = Gender.UNKNOWN;    //其他情况显示全部
                radioGroup.check(R.id.radio_all);
                break;
            default:                        //如果没定性别显示类型为全部
                radioGroup.check(R.id.radio_all);
                choice = Gender.UNKNOWN;
                break;
        }

        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one from the list position to index showUsers, because this code
                // treats list positions as one ahead of the adapter rows.
                PaySuccessRosterUser paySuccessRosterUser = showUsers.get(position-1);
                UiUtil.launchUserInfoSettingPage(PayedSuccessUI.this,paySuccessRosterUser.getUserId(),paySuccessRosterUser.getUsername());
            }
        });

    }

    /**
     * Sends the contact request off the UI thread behind a progress dialog; on success it flags
     * every shown row with the same user id, so their buttons switch from add to chat on the next
     * redraw.
     */
    private void addToRoster(final PaySuccessRosterUser user) {
        mAddRosterTask= new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                DialogUtil.showProgressDialog(PayedSuccessUI.this, "提示", "正在添加好友...");
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                DialogUtil.dismissProgressDialog();
                
                // A null result counts as failure; on failure the dialog closes and nothing else
                // changes.
                if (result != null && result) {
                    sameUserAddRosters(user.getUserId());
                }

                // Rows are flagged whether or not the activity can still be used; only the redraw
                // depends on it.
                if (result != null && result
                        && UiUtil.isContextAvailable(PayedSuccessUI.this)) {
                    //刷新页面
                    mUserAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // A timeout becomes false; any other value from payAttention, null included, is
                // passed to onPostExecute as it is.
                Boolean b;
                try {
                    b = RosterManager2.payAttention(PayedSuccessUI.this, user.getJabberId(), user.getNickname());
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    b = false;
                }
                return b;
            }
        }.execute();
    }

    /**
     * 页面展示数据
     */
    private void getDataForNet() {
        // Builds the POST parameters from the order's merchant id, the current user's id and the
        // paging fields, all sent as strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("merchantId",""+mOrder.getMerchant().getMerchantId());
        params.put("studentUserId",currentUser.getUserId());
        params.put("page",page+""); //当前页码
        params.put("pageSize",pageSize);//每页显示条数
        UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("---------", response.toString());
                try {
                    // Expects a RESULT object holding an ITEMS array; a missing key throws
                    // JSONException and goes to the toast below, leaving users and the list
                    // unchanged.
                    JSONArray jsonObject = response.getJSONObject("RESULT").getJSONArray("ITEMS");

                    // Each successful response replaces users entirely.
                    users = new Gson().fromJson(jsonObject.toString(), new TypeToken<ArrayList<PaySuccessRosterUser>>() {}.getType());

                    // Own entries are removed from users before filtering, so showUsers never
                    // contains them.
                    removeMyselfOrder();
                    
                    selectDate(choice);
                    
                    // Gives the adapter the showUsers list itself, so later filter changes only
                    // need notifyDataSetChanged.
                    mUserAdapter.setPaySuccessRosterUsers(showUsers);

                    mUserAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    Toast.makeText(getApplication(), "数据无法解析！", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            // Both failure callbacks are empty, so a failed request leaves the current list on
            // screen with no message.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
            public void onSuccess() {
            }
            public void onFailure() {
            }
        };
        new UploadingUtil(getApplicationContext()).uploadingPost("/order/qryOtherOdredUsr.action",
                params, myReturnData);
    }

    /**
     * 封装当前用户
     * @return  当前用户
     */
    private User loadCurrentUser() {
        UserServiceImpl mUserService = new UserServiceImpl(this);
        return mUserService.loadActiveUser();
    }

    /**按性别筛选展示的用户
     * @param choice    当前选择校友性别
     */
    private void selectDate(Gender choice) {
        // Refills showUsers in place. For example, users with genders male, female and male and a
        // choice of MALE leave two entries, and UNKNOWN copies all three; an entry whose
        // Gender.fromType value differs from choice is dropped.
        showUsers.clear();
        if (users == null) {
            return;
        }
        if (choice == Gender.UNKNOWN) {
            showUsers.addAll(users);
        }else{
            for(int i = 0; i < users.size(); i++){
                if (choice == Gender.fromType(users.get(i).getGender())) {
                    showUsers.add(users.get(i));
                }
            }
        }
    }

    /**
     * 删除集合中自己订单
     */
    private void removeMyselfOrder() {
        // Removes the first entry with the current user's id, then calls itself to rescan from the
        // start. For example, ids [A, me, B, me] become [A, B, me] and then [A, B], and a third
        // pass finds nothing.
        for (int i = 0; i < users.size(); i++) {
            PaySuccessRosterUser paySuccessRosterUser = users.get(i);
            if (paySuccessRosterUser.getUserId().equals(currentUser.getUserId())) {
                users.remove(i);
                removeMyselfOrder();
                break;
            }
        }
    }

    /**
     * 选中添加好友将相同的都设为好友
     * @param userID 选中添加好友的userId
     */
    private void sameUserAddRosters(String userID) {
        // Only entries now in showUsers are flagged; they are the same objects as in users, so the
        // flag survives a filter change until the next fetch replaces users.
        for (int i = 0; i < showUsers.size(); i++) {
            PaySuccessRosterUser paySuccessRosterUser = showUsers.get(i);
            if (paySuccessRosterUser.getUserId().equals(userID)) {
                paySuccessRosterUser.setInRosters(true);
            }
        }
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, so coming back to the page fetches and rebuilds the list again.
        getDataForNet();//页面展示数据
        super.onResume();
    }

    /**
     * Serves rows from its own mUserList rather than the base class storage, which is why
     * getCount, getItem, getPosition and clear are overridden.
     */
    private class PayedSuccessRosterAdapter extends GenericArrayAdapter<PaySuccessRosterUser> {

        /**
         * Key under which each row's button stores its bound user.
         */
        private static final int TAG_SEARCH_ENTRY = 0x1FFFFFFF;

        /**
         * Sorts by update time with the newest first, because rhs is compared to lhs; for example,
         * times 5 and 9 sort as 9, 5.
         */
        private final Comparator<PaySuccessRosterUser> UPDATE_TIME_COMPARATOR = new Comparator<PaySuccessRosterUser>() {

            @Override
            public int compare(PaySuccessRosterUser lhs, PaySuccessRosterUser rhs) {
                return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
            }
        };

        private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        /**
         * setPaySuccessRosterUsers replaces this with the activity's showUsers, after which clear
         * and addPaySuccessRosterUsers change that shared list directly.
         */
        private List<PaySuccessRosterUser> mUserList = new ArrayList<PaySuccessRosterUser>();

        private User mCurrentUser;

        public PayedSuccessRosterAdapter(Context context, int resource) {
            super(context, resource);

            // Loads the active user separately from the activity's currentUser; bindView uses it
            // to hide the button on the user's own row.
            mCurrentUser = new UserServiceImpl(context).loadActiveUser();
        }

        public void setPaySuccessRosterUsers(List<PaySuccessRosterUser> users) {
            mUserList = users;
        }

        public void addPaySuccessRosterUsers(List<PaySuccessRosterUser> users) {
            // Null or empty input returns at once; otherwise only entries not already present by
            // equals are added, then the whole list is sorted newest first and redrawn.
            if (users == null || users.isEmpty()) {
                return;
            }

            for (PaySuccessRosterUser user : users) {
                if (!mUserList.contains(user)) {
                    mUserList.add(user);
                }
            }

            Collections.sort(mUserList, UPDATE_TIME_COMPARATOR);

            notifyDataSetChanged();
        }

        @Override
        public void clear() {
            mUserList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public PaySuccessRosterUser getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public int getPosition(PaySuccessRosterUser item) {
            return mUserList.indexOf(item);
        }

        @Override
        protected void bindView(final int position, View view, PaySuccessRosterUser user) {
            ImageView avatarView = ViewHolder.get(view, R.id.avatar);
            ImageView optionBtnView = ViewHolder.get(view, R.id.add_or_im);
            TextView nicknameView = ViewHolder.get(view, R.id.nickname);
            TextView orderInfoView = ViewHolder.get(view, R.id.orderInfo);
            // Falls back to the username when the nickname is null or empty.
            nicknameView.setText(!TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : user
                    .getUsername());

            StringBuilder orderInfoString = new StringBuilder();
            List<PaySuccessRosterUser.Dish> dishes = user.getDishes();
            // Joins the dish names with no separator, so Rice and Soup show as RiceSoup.
            for (int i = 0;i<dishes.size();i++) {
                orderInfoString.append(dishes.get(i).getName());
            }
            orderInfoView.setText(orderInfoString.toString());

            //过滤自己
            if (!mCurrentUser.getUserId().equals(user.getUserId())) {
                optionBtnView.setVisibility(View.VISIBLE);
                // Drawable level 1 marks an existing contact, and level 0 a user not yet added.
                if (user.isInRosters()) {
                    optionBtnView.getDrawable().setLevel(1);
                }else{
                    optionBtnView.getDrawable().setLevel(0);
                }
            } else {                        //自己屏蔽添加按钮
                optionBtnView.setVisibility(View.GONE);
            }

            optionBtnView.setTag(TAG_SEARCH_ENTRY, user);
            optionBtnView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Looks up the user by position when the button is tapped, so the click acts
                    // on whatever entry holds that position at that moment.
                    PaySuccessRosterUser user = mUserList.get(position);
                    Log.i("-----JabberId",String.valueOf(user.getNickname()));
                    if (user.isInRosters()) {
                        UiUtil.launchChatUI(v.getContext(), user.getJabberId(),
                                !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : user
                                .getUsername(), true);
                    } else {
                        addToRoster(user);
                    }
                }
            });
            // Sets the default avatar first, so the row shows it while the loader works or when
            // the thumbnail URI is empty.
            avatarView.setImageResource(R.drawable.avatar_default);
            String thumbnail = UriUtil.formatUri(user.getThumbnail());
            if (!TextUtils.isEmpty(thumbnail)) {
                ImageLoader.getInstance().displayImage(thumbnail, avatarView, mDisplayImageOptions);
            }

            // 性别标识
            Gender gender = Gender.fromType(user.getGender());
            if (gender != null && Gender.UNKNOWN != gender) {
                // setCompoundDrawables draws the drawable at its own bounds, so they are set to
                // its intrinsic size first; the level then selects the indicator by gender type.
                Drawable genderIndicator = view.getContext().getResources()
                        .getDrawable(R.drawable.gender_style);
                genderIndicator.setBounds(0, 0, genderIndicator.getIntrinsicWidth(),
                        genderIndicator.getIntrinsicHeight());
                genderIndicator.setLevel(gender.getType());

                nicknameView.setCompoundDrawables(null, null, genderIndicator, null);
            } else {
                // Clears the indicator for an unknown or unmapped gender, so a view bound to an
                // earlier user does not keep its icon.
                nicknameView.setCompoundDrawables(null, null, null, null);
            }
        }
    }
}
