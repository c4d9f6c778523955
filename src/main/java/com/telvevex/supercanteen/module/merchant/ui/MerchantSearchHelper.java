/*
 * Drives a search bar with a canteen picker and a meal-time picker, each opened as a popup under
 * an anchor view. configureSearchView must run first: it binds the label views that init,
 * setCurrentCanteen and the period text refresh write to. Choosing a canteen updates the current
 * canteen and label, forwards the click to the registered item listener, then asks the
 * MerchantLoadingAware host to reset and reload merchants. Choosing a meal time sets the period
 * and the today/tomorrow flag from the chosen option's index and reports both to the
 * DishPeriodSelectedListener.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.canteen.adapter.SimpleCanteenListAdapter;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MerchantSearchHelper implements View.OnClickListener {

    /**
     * Maps option index 0-5 to a period; indexes 0-2 and 3-5 repeat breakfast, lunch, supper,
     * because the day is carried separately in mTodayOrTomorrow.
     */
    private static final SparseArray<DishPeriod> DISH_PERIOD_MAPPING;

    /**
     * Canteen with id 0 that stands for every canteen; it is the default selection and is inserted
     * at position 0 of the canteen list.
     */
    public static final Canteen ALL_CANTEEN = new Canteen(0, "全部");

    /**
     * Label HTML indexed the same way as DISH_PERIOD_MAPPING: 0-2 are today's breakfast, lunch and
     * supper, 3-5 are tomorrow's, with the meal word inside a font color tag.
     */
    private static String[] stringResources = new String[]{"今天<font color=\"#E60000\">早餐</font>",
            "今天<font color=\"#e60000\">午餐</font>", "今天<font color=\"#e60000\">晚餐</font>",
            "明天<font color=\"#e60000\">早餐</font>", "明天<font color=\"#e60000\">午餐</font>",
            "明天<font color=\"#e60000\">晚餐</font>"};

    /**
     * Both popups are built on first show and reused afterwards, so their content and size are
     * fixed at that moment.
     */
    private PopupWindow mCanteenNamePopup, mDinnerTimePopup;
    private ListView mPinnedSectionListView;

    private AdapterView.OnItemClickListener mCanteenSelectedListener;

    private SimpleCanteenListAdapter mCanteenListAdapter;

    private TextView mCanteenName;

    private TextView mDinnerTime;

    private Reference<Context> mContextRef;

    private View mSearchView;

    /**
     * Must be non-null before the label is refreshed, because the refresh logs it with toString.
     */
    private DishPeriod mCurrentDishPeriod;

    private Canteen mCurrentCanteen = ALL_CANTEEN;

    /**
     * 0 means today, any other value means tomorrow, as read by initDishPeriodText.
     */
    private int mTodayOrTomorrow;
    private DishPeriodSelectedListener mDishPeriodSelectedListener;
    private MerchantLoadingAware mMerchantLoadingAware;

    public MerchantSearchHelper(Context context, MerchantLoadingAware merchantLoadingAware,
                                ListView pinnedSectionListView) {
        // Held weakly, so the helper does not keep the context alive; callers of mContextRef.get()
        // see null once it is gone, and the popup methods then do nothing.
        mContextRef = new WeakReference<>(context);
        mMerchantLoadingAware = merchantLoadingAware;
        mPinnedSectionListView = pinnedSectionListView;
    }

    /**
     * Creates the adapter lazily, then inserts ALL_CANTEEN at the top and selects it.
     */
    public void addDefaultCanteen() {
        if (mCanteenListAdapter == null) {
            mCanteenListAdapter = new SimpleCanteenListAdapter(mContextRef.get());
        }
        mCurrentCanteen = ALL_CANTEEN;
        mCanteenListAdapter.addCanteen(0, ALL_CANTEEN);

    }

    /**
     * 设置当前食堂为全部
     */
    public void showDefaultCanteen() {
        // Changes only the field; the canteen label keeps its old text until setCurrentCanteen or
        // configureSearchView writes it.
        mCurrentCanteen = ALL_CANTEEN;
    }

    /**
     * Clearing is always followed by re-adding ALL_CANTEEN, so the list never stays empty.
     */
    public void clearCanteenList() {
        if (mCanteenListAdapter != null) {
            mCanteenListAdapter.clearCanteens();
        }
        addDefaultCanteen();
    }

    public void setCanteenList(List<Canteen> canteenList) {
        // A null or empty list is ignored and leaves the current entries in place.
        if (canteenList != null && !canteenList.isEmpty()) {
            if (mCanteenListAdapter == null) {
                mCanteenListAdapter = new SimpleCanteenListAdapter(mContextRef.get());
            }
            mCanteenListAdapter.setCanteenList(canteenList);
        }
    }

    /**
     * Null is ignored; otherwise needs configureSearchView to have bound mCanteenName.
     */
    public void setCurrentCanteen(Canteen canteen) {
        if (canteen != null) {
            mCurrentCanteen = canteen;
            mCanteenName.setText(canteen.getCanteenName());
        }
    }

    /**
     * The day flag is set before the text refresh because the refresh reads it to pick today's or
     * tomorrow's label.
     */
    public void init(Canteen canteen, int tTomorrowOrToday, DishPeriod dishPeriod) {
        mTodayOrTomorrow = tTomorrowOrToday;
        mCurrentDishPeriod = dishPeriod;
        initDishPeriodText();
        setCurrentCanteen(canteen);
    }


    public void setCanteenSelectedListener(AdapterView.OnItemClickListener canteenSelectedListener) {
        this.mCanteenSelectedListener = canteenSelectedListener;
    }

    public void setDishPeriodSelectedListener(DishPeriodSelectedListener mDishPeriodSelectedListener) {
        this.mDishPeriodSelectedListener = mDishPeriodSelectedListener;
    }


    public DishPeriod getCurrentDishPeriod() {
        return mCurrentDishPeriod;
    }


    public Canteen getCurrentCanteen() {
        return mCurrentCanteen;
    }

    public int getTodayOrTomorrow() {
        return this.mTodayOrTomorrow;
    }


    public void setTodayOrTomorrow(int todayOrTomorrow) {
        this.mTodayOrTomorrow = todayOrTomorrow;
    }

    /**
     * Refreshes the label but does not call the DishPeriodSelectedListener.
     */
    public void setCurrentDishPeriod(DishPeriod currentDishPeriod) {
        this.mCurrentDishPeriod = currentDishPeriod;
        initDishPeriodText();
    }

    /**
     * Picks a period from the hour only: 9:59 gives breakfast, 14:30 lunch, 21:45 supper; the day
     * flag is left as it is in those cases.
     */
    private void computeCurrentDishPeriod() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        if (hour < 10) {
            mCurrentDishPeriod = DishPeriod.BREAKFIRST;
        } else if (hour < 15) {
            mCurrentDishPeriod = DishPeriod.LUNCH;
        } else if (hour < 22) {
            mCurrentDishPeriod = DishPeriod.SUPPER;
        } else {
            // From 22:00 on, today's meals are treated as over, so the next breakfast is chosen
            // and the day flag becomes tomorrow.
            mCurrentDishPeriod = DishPeriod.BREAKFIRST;
            mTodayOrTomorrow = 1;
        }
    }

    /**
     * Binds the three toolbar views to this click handler, shows the current canteen, and fills in
     * a period from the clock only if none was given, before drawing the period label.
     */
    protected void configureSearchView(View searchView) {

        mSearchView = searchView;
        //为顶部工具设置监听器
        mDinnerTime = (TextView) searchView.findViewById(R.id.dinner_time_layout);
        mDinnerTime.setOnClickListener(this);

        mCanteenName = (TextView) searchView.findViewById(R.id.canteen_layout);
        mCanteenName.setOnClickListener(this);


        searchView.findViewById(R.id.sort_layout).setOnClickListener(this);


        if (mCurrentCanteen != null) {
            mCanteenName.setText(mCurrentCanteen.getCanteenName());
        }


        if (mCurrentDishPeriod == null) {
            computeCurrentDishPeriod();
        }

        initDishPeriodText();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.dinner_time_layout://切换用餐时间
                showDinnerTimePopup();
                break;

            case R.id.canteen_layout:
                showCanteenListPopup();
                break;
            // The sort control is wired up but has no action here.
            case R.id.sort_layout:
                break;

            default:
                break;
        }
    }

    /**
     * Chooses one of the six labels from the day flag and the period; a period outside the three
     * checked values leaves the text unchanged.
     */
    private void initDishPeriodText() {
        Log.i("------", mCurrentDishPeriod.toString());
        if (mTodayOrTomorrow == 0) {
            if (DishPeriod.BREAKFIRST == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[0]));
            } else if (DishPeriod.LUNCH == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[1]));
            } else if (DishPeriod.SUPPER == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[2]));
            }
        } else {
            if (DishPeriod.BREAKFIRST == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[3]));
            } else if (DishPeriod.LUNCH == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[4]));
            } else if (DishPeriod.SUPPER == mCurrentDishPeriod) {
                mDinnerTime.setText(Html.fromHtml(stringResources[5]));
            }
        }
    }

    /**
     * The showAsDropDown overload with a gravity argument exists only from KitKat, which the
     * version check below guards.
     */
    @SuppressLint("NewApi")
    private void showCanteenListPopup() {
        Context context = mContextRef.get();
        if (context != null) {
//加载食堂列表
            if (mCanteenListAdapter == null || mCanteenListAdapter.getCount() <=
                    1) {
                // A count of one or less means at most the ALL_CANTEEN entry, so the host is asked
                // to fetch canteens before or while the popup shows.
                mMerchantLoadingAware.loadCanteenList();
            }

            if (mCanteenNamePopup == null) {
                mCanteenNamePopup = new PopupWindow(context);


                ListView contentView = new ListView(context);
                contentView.setBackground(context.getResources().getDrawable(R.drawable.option2_background));
                contentView.setAdapter(mCanteenListAdapter);
                contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                contentView.setDivider(context.getResources().getDrawable(R.color.gray_line));
                contentView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.list_divider_height));
                contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The adapter position maps directly to a canteen, including position 0
                        // for ALL_CANTEEN.
                        Canteen canteen = mCanteenListAdapter.getItem(position);
                        mCurrentCanteen = canteen;
                        mCanteenName.setText(canteen.getCanteenName());
                        mCanteenNamePopup.dismiss();
                        if (mCanteenSelectedListener != null) {
                            mCanteenSelectedListener.onItemClick(parent, view, position, id);
                        }

                        // Merchant data is cleared and paging reset before loading so the new
                        // canteen's results start from the first page.
                        mMerchantLoadingAware.clearMerchantList();
                        mMerchantLoadingAware.reinitPageInfo();
                        mMerchantLoadingAware.loadMerchantList();
                        mMerchantLoadingAware.clearUpdateTime();


                    }
                });

                // The popup takes half the anchor width, matching the x offset of half the anchor
                // width used when showing it, so it covers the right half.
                mCanteenNamePopup.setWidth(getPopupAnchor().getMeasuredWidth() / 2);
                mCanteenNamePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                mCanteenNamePopup.setContentView(contentView);
                mCanteenNamePopup.setFocusable(true);
                mCanteenNamePopup.setTouchable(true);
                mCanteenNamePopup.setOutsideTouchable(true);
                mCanteenNamePopup.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));

            }

            if (!mCanteenNamePopup.isShowing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mCanteenNamePopup.showAsDropDown(getPopupAnchor(), getPopupAnchor().getMeasuredWidth() >> 1, -context.getResources().getDimensionPixelSize(R.dimen.popup_top_offset), Gravity.LEFT);
                } else {
                    int[] location = new int[2];
                    getPopupAnchor().getLocationOnScreen(location);
                    // Before KitKat the same place is computed by hand: x is half the screen
                    // width, y is the anchor's bottom on screen raised by popup_top_offset.
                    mCanteenNamePopup.showAtLocation(getPopupAnchorParentView(), Gravity.TOP | Gravity.LEFT, context.getResources().getDisplayMetrics().widthPixels >> 1, location[1] + getPopupAnchor().getMeasuredHeight() - context.getResources().getDimensionPixelSize(R.dimen.popup_top_offset));
                }
            }
        }
    }


    @SuppressLint("NewApi")
    private void showDinnerTimePopup() {
        Context context = mContextRef.get();
        if (context != null) {
            if (mDinnerTimePopup == null) {
                mDinnerTimePopup = new PopupWindow(context);
                View inflate = View.inflate(context, R.layout.dinner_time_layout, null);
                // The layout holds six views tagged "0" to "5", one per entry of stringResources.
                for (int i = 0; i < 6; i++) {
                    TextView textView = (TextView) inflate.findViewWithTag(String.valueOf(i));
                    Spanned fromHtml = Html.fromHtml(stringResources[i]);
                    textView.setText(fromHtml);
                }

                mDinnerTimePopup.setContentView(inflate);
                mDinnerTimePopup.setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
                mDinnerTimePopup.setFocusable(true);
                mDinnerTimePopup.setTouchable(true);
                mDinnerTimePopup.setOutsideTouchable(true);
                // Half the anchor width plus popup_left_offset, less one pixel; for a 720 px
                // anchor and a 20 px offset this gives 379.
                mDinnerTimePopup.setWidth((getPopupAnchor().getMeasuredWidth() / 2) + context.getResources()
                        .getDimensionPixelSize(R.dimen.popup_left_offset) - 1);
                mDinnerTimePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                for (int i = 0; i <= 5; i++) {
                    inflate.findViewWithTag(String.valueOf(i)).setOnClickListener(mDinnerTimeOnClickListener);
                }

            }
            if (!mDinnerTimePopup.isShowing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mDinnerTimePopup.showAsDropDown(getPopupAnchor(), 0, -context.getResources()
                            .getDimensionPixelSize(R.dimen.popup_top_offset), Gravity.BOTTOM | Gravity.LEFT);
                } else {
                    int[] location = new int[2];
                    getPopupAnchor().getLocationOnScreen(location);
                    // Drops the popup right under the anchor's left edge using its screen
                    // position.
                    mDinnerTimePopup.showAtLocation(getPopupAnchorParentView(), Gravity.TOP | Gravity.LEFT, location[0], location[1] + getPopupAnchor().getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Returns null here; both popups read this view's width, height and screen location, so a
     * subclass returns the anchor.
     */
    protected View getPopupAnchor() {
        return null;
    }

    protected View getPopupAnchorParentView() {
        return null;
    }


    protected Context getContext() {
        return mContextRef.get();
    }

    private final View.OnClickListener mDinnerTimeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag string is the option index, for example "4" gives LUNCH and, being 3 or
            // more, tomorrow.
            int index = Integer.valueOf((String) v.getTag());
            mDinnerTime.setText(Html.fromHtml(stringResources[index]));
            mCurrentDishPeriod = DISH_PERIOD_MAPPING.get(index);
            if (index < 3) {
                mTodayOrTomorrow = 0;
            } else {
                mTodayOrTomorrow = 1;
            }
            mDinnerTimePopup.dismiss();
            if (mDishPeriodSelectedListener != null) {
                mDishPeriodSelectedListener.dishPeriodSelected(mTodayOrTomorrow, mCurrentDishPeriod);
            }
        }
    };


    static {
        DISH_PERIOD_MAPPING = new SparseArray<>();
        DISH_PERIOD_MAPPING.put(0, DishPeriod.BREAKFIRST);
        DISH_PERIOD_MAPPING.put(1, DishPeriod.LUNCH);
        DISH_PERIOD_MAPPING.put(2, DishPeriod.SUPPER);
        DISH_PERIOD_MAPPING.put(3, DishPeriod.BREAKFIRST);
        DISH_PERIOD_MAPPING.put(4, DishPeriod.LUNCH);
        DISH_PERIOD_MAPPING.put(5, DishPeriod.SUPPER);
    }

    /**
     * Host callbacks: loadCanteenList is asked for when the canteen list has at most one entry;
     * the other four run, in the order clear, reset paging, load, clear update time, after a
     * canteen is picked.
     */
    public interface MerchantLoadingAware {

        void loadCanteenList();

        void reinitPageInfo();

        void loadMerchantList();

        void clearMerchantList();

        void clearUpdateTime();
    }


    /**
     * Receives the day flag, 0 for today, and the period after each meal-time choice.
     */
    public interface DishPeriodSelectedListener {
        void dishPeriodSelected(int mTodayOrTomorrow, DishPeriod mCurrentDishPeriod);
    }
}
