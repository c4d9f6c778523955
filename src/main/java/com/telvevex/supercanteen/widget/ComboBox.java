/*
 * Wraps an AutoCompleteTextView, inflated from combobox_layout, into a pick-from-list widget whose
 * drop-down always shows the whole item list. setItems copies the items into a SimpleFilterAdapter
 * whose SimpleFilter ignores the typed text and returns one cached result, and reflection sets the
 * threshold to 0 so the list can open on empty text. A click on the anchor image opens the
 * drop-down, and item clicks and selections update mCurrentItemIndex before reaching the caller's
 * listeners. ViewBinder controls how an item appears in rows and in the field, and BeanConverter
 * controls the text written back after a pick.
 */
package com.telvevex.supercanteen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ComboBox<T> extends FrameLayout {

    /**
     * Called only after the anchor image click has opened the drop-down, not when
     * showDropDownItems is called directly.
     */
    public interface OnShowDropDownListener {
        void onShowDropDown();
    }

    /**
     * Puts an item into a TextView; used for each drop-down row and, through setSelection, for the
     * combo's own text field.
     */
    public interface ViewBinder<T> {
        void bindView(TextView parent, T object);
    }

    /**
     * Supplies the string written into the field when an item is picked, through
     * SimpleFilter.convertResultToString.
     */
    public interface BeanConverter<T> {
        String convertToString(T t);
    }

    @SuppressLint("TrulyRandom")
    private final static SecureRandom RANDOM = new SecureRandom();
    /**
     * Private AutoCompleteTextView field looked up once in the static block; it stays null if the
     * lookup failed.
     */
    private static Field mThresHoldField;
    private AdapterView.OnItemClickListener mItemClickListener;
    private AdapterView.OnItemSelectedListener mItemSelectionListener;
    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * Adapter position of the chosen item; -1 means nothing is chosen, and getSelectedItem then
     * returns null.
     */
    private int mCurrentItemIndex = -1;
    /**
     * Holds the text view's own watchers while setEnableTextChangeListener(false) has them
     * detached, so that enabling can put them back.
     */
    private ArrayList<TextWatcher> mListeners = new ArrayList<TextWatcher>();
    /**
     * Starts as the toString binder through an unchecked cast, which holds for any T because the
     * default only calls toString.
     */
    private ViewBinder<T> mViewBinder = (ViewBinder<T>) sDefaultBinder;
    private static ViewBinder<Object> sDefaultBinder = new ViewBinder<Object>() {

        @Override
        public void bindView(TextView parent, Object object) {
            parent.setText(object.toString());
        }
    };
    private static BeanConverter<Object> sDefaultConverter = new BeanConverter<Object>() {

        @Override
        public String convertToString(Object t) {
            return t.toString();
        }

    };
    private OnShowDropDownListener mDropDownListener;
    /**
     * The default converter uses toString; a null converter makes convertResultToString fall back
     * to Filter's own conversion.
     */
    private BeanConverter<T> mBeanConverter = (BeanConverter<T>) sDefaultConverter;
    private String mHint;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingBottom;
    private int mPaddingTop;
    private boolean mEnabledTextChangeListener;
    static {
        // Both private fields are looked up and then made accessible in one call; if either is
        // absent, the exception is printed and the class still loads.
        try {
            mThresHoldField = AutoCompleteTextView.class.getDeclaredField("mThreshold");
            mBlockCompletionField = AutoCompleteTextView.class.getDeclaredField("mBlockCompletion");
            AccessibleObject.setAccessible(new AccessibleObject[] {
                    ComboBox.mBlockCompletionField, mThresHoldField
            }, true);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComboBox(Context context) {
        this(context, null);
        init(context, null, 0);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs, 0);
    }

    /**
     * Reads three attributes by index from the Combobox styleable; attrs may be null, and then the
     * defaults apply. The hint is applied only later, when initLayout builds the text view.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.Combobox);
        if (arr != null) {
            mPaddingLeft = arr.getDimensionPixelSize(0, 0);
            mPaddingRight = arr.getDimensionPixelSize(2, 0);
            mHint = arr.getString(4);
            arr.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inner text view is built only here, after inflation. Methods that touch
        // mAutoCompleteTextView therefore need an instance inflated from XML.
        initLayout(getContext(), null, 0);
    }

    @SuppressLint("NewApi")
    private void initLayout(Context context, AttributeSet attrs, int defStyle) {
        View contentView = View.inflate(context, R.layout.combobox_layout, null);
        // The first child of the inflated layout is cast to the text view, so combobox_layout must
        // keep the AutoCompleteTextView at index 0 and an ImageView with id anchor.
        final View temText = ((ViewGroup) contentView).getChildAt(0);
        mAutoCompleteTextView = (AutoCompleteTextView) temText;
        mAutoCompleteTextView.setHint(mHint);
        ImageView drawView = (ImageView) contentView.findViewById(R.id.anchor);
        drawView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDropDownItems();
                if (mDropDownListener != null) {
                    mDropDownListener.onShowDropDown();
                }
            }
        });
        mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentItemIndex = position;
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        mAutoCompleteTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentItemIndex = position;
                if (mItemSelectionListener != null) {
                    mItemSelectionListener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each instance gets its own id. Below API 17 the id is a random value from 0 to
        // Integer.MAX_VALUE - 1.
        if (Build.VERSION.SDK_INT >= 17) {
            mAutoCompleteTextView.setId(View.generateViewId());
        }
        else {
            mAutoCompleteTextView.setId(RANDOM.nextInt(Integer.MAX_VALUE));
        }
        // Not focusable, so the field takes no keyboard focus and items are chosen from the
        // drop-down.
        mAutoCompleteTextView.setFocusable(false);
        // -1 is View.NO_ID, which anchors the drop-down to the text view itself rather than to
        // another view.
        mAutoCompleteTextView.setDropDownAnchor(-1);
        mAutoCompleteTextView.setDropDownBackgroundDrawable(getResources().getDrawable(
                R.drawable.option2_background));
        mAutoCompleteTextView.setDropDownHorizontalOffset(getResources().getDimensionPixelSize(
                R.dimen.popup_left_offset));
        addView(contentView);
    }

    /**
     * Declared without an initializer so the value stored by the earlier static block is kept; an
     * added "= null" would run after that block and erase it.
     */
    private static Field mBlockCompletionField;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-applies the NO_ID anchor after every layout pass so the popup is placed against the
        // text view's current position.
        mAutoCompleteTextView.setDropDownAnchor(-1);
    }

    public void setHint(String hint) {
        // Replaces the hint read from XML.
        mAutoCompleteTextView.setHint(hint);
    }

    /**
     * Affects rows bound after the call and the next setSelection; rows already on screen change
     * only when the adapter redraws them.
     */
    public final void setViewBinder(ViewBinder<T> binder) {
        this.mViewBinder = binder;
    }

    public final void setBeanConverter(BeanConverter<T> converter) {
        this.mBeanConverter = converter;
    }

    /**
     * Backs the drop-down with its own copy of the items, so later changes to the caller's list do
     * not show until setItems is called again.
     */
    private final class SimpleFilterAdapter extends BaseAdapter implements Filterable {
        private final List<T> mItems;
        private Context mContext;
        private Filter mFilter;

        private SimpleFilterAdapter(Context context, List<T> modifiable) {
            mContext = context;
            mItems = new ArrayList<T>(modifiable);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so listeners should rely on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, otherwise inflates combox_item_1line, then
            // binds the item into its text1 view through mViewBinder.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.combox_item_1line, null);
            }
            TextView view = (TextView) ViewHolder.get(convertView, android.R.id.text1);
            mViewBinder.bindView((TextView) view, getItem(position));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created once per adapter, so its cached result lasts as long as that adapter;
            // setItems creates a new adapter and with it a fresh cache.
            if (mFilter == null) {
                mFilter = new SimpleFilter(this);
            }
            return mFilter;
        }
    }

    private final class SimpleFilter extends Filter {
        private SimpleFilterAdapter mAdapter;
        private FilterResults mCachedResult;

        private SimpleFilter(SimpleFilterAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * Ignores the constraint: the first call stores the full list and its count, and each
         * later call returns that same object, so typing never narrows the list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (mCachedResult == null) {
                if (mAdapter != null) {
                    mCachedResult = new FilterResults();
                    mCachedResult.count = mAdapter.getCount();
                    mCachedResult.values = mAdapter.mItems;
                }
            }
            return mCachedResult;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Restores the NO_ID anchor when the anchor id is 0 or negative; a positive anchor id
            // is left as it is.
            if (mAutoCompleteTextView.getDropDownAnchor() <= 0) {
                mAutoCompleteTextView.setDropDownAnchor(-1);
            }
            // Runtime exceptions from the refresh are printed rather than passed back to the
            // filtering machinery.
            try {
                mAdapter.notifyDataSetChanged();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Example: with the default converter, picking an item whose toString is "Rice" writes
            // "Rice" into the field.
            return mBeanConverter != null ? mBeanConverter.convertToString((T) resultValue) : super
                    .convertResultToString(resultValue);
        }
    }

    public final void setOnShowDropDownListener(OnShowDropDownListener listener) {
        this.mDropDownListener = listener;
    }

    public final void setDropDownHeight(int height) {
        mAutoCompleteTextView.setDropDownHeight(height);
    }

    public final void setEnableTextChangeListener(boolean enable) {
        // Disabling moves every watcher from TextView's private list into mListeners and empties
        // that list; enabling moves them back only if some were stored. Example: with two
        // watchers, false leaves 0 on the view and 2 stored, and true restores 2 and 0. Calling
        // false twice keeps the stored two, because the view's list is already empty.
        try {
            // detach or restore the text view's own text watchers via reflection
            FieldInvoker fieldInvoker = Reflector.getFieldInvoker("mListeners",
                    TextView.class, ArrayList.class);
            fieldInvoker.threadInvokeType(FieldInvoker.InvokeType.GET);
            ArrayList<TextWatcher> mListenersList = (ArrayList<TextWatcher>) fieldInvoker
                    .invoke(mAutoCompleteTextView, null);
            if (!enable) {
                if (mListenersList != null) {
                    mListeners.addAll(mListenersList);
                    mListenersList.clear();
                }
            }
            else {
                if (mListenersList != null && !mListeners.isEmpty()) {
                    mListenersList.addAll(mListeners);
                    mListeners.clear();
                }
            }
        }
        catch (NoSuchFieldException e) {
            // If the field is not found, the stack trace is printed and the watchers stay as they
            // were.
            e.printStackTrace();
        }
    }

    public final void setText(String name) {
        mAutoCompleteTextView.setText(name);
    }

    public final void setItems(List<T> items) {
        // Null or empty input leaves the current adapter and selection unchanged; otherwise the
        // new adapter replaces the old one and item 0 is selected.
        if (items != null && !items.isEmpty()) {
            mAutoCompleteTextView.setAdapter(new SimpleFilterAdapter(getContext(), items));
            setSelection(0);
        }
        // AutoCompleteTextView.setThreshold raises values below 1 to 1, so the reflective write
        // here is what lets the list open while the field is empty.
        setThreshold(0);
    }

    /**
     * After this, getItem returns null and getItemCount returns 0 until setItems is called again.
     */
    public final void clearItems() {
        mCurrentItemIndex = -1;
        mAutoCompleteTextView.setText(null);
        mAutoCompleteTextView.setAdapter(null);
    }

    /**
     * Stores the position, highlights it in an open list and binds the item into the field.
     * Example: with three items, setSelection(2) shows item 2; setSelection(-1) clears the text
     * and compound drawables, and getSelectedItem then returns null.
     */
    public final void setSelection(int position) {
        mCurrentItemIndex = position;
        mAutoCompleteTextView.setListSelection(position);
        if (position >= 0) {
            T item = getItem(position);
            if (item != null && mViewBinder != null) {
                mViewBinder.bindView(mAutoCompleteTextView, item);
            }
        }
        else {
            mAutoCompleteTextView.setCompoundDrawables(null, null, null, null);
            mAutoCompleteTextView.setText(null);
        }
    }

    /**
     * Returns null when there is no adapter or the position is not below the count. Example: with
     * 3 items, getItem(2) returns the third item and getItem(3) returns null.
     */
    public T getItem(int position) {
        return mAutoCompleteTextView.getAdapter() != null
                && mAutoCompleteTextView.getAdapter().getCount() > position ?
                (T) mAutoCompleteTextView.getAdapter()
                        .getItem(position) : null;
    }

    /**
     * Reads the adapter directly, without getItem's checks, so an adapter must be set.
     */
    public final T getSelectedItem(int position) {
        return (T) mAutoCompleteTextView.getAdapter().getItem(position);
    }

    public final T getSelectedItem() {
        // Uses the position from the last item click, item selection or setSelection.
        return mCurrentItemIndex >= 0 ? getSelectedItem(mCurrentItemIndex) : null;
    }

    public int getItemCount() {
        return mAutoCompleteTextView.getAdapter() != null ? mAutoCompleteTextView.getAdapter()
                .getCount() : 0;
    }

    public final void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.mItemSelectionListener = listener;
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Writes AutoCompleteTextView's private mThreshold through Reflector, so a value below 1 is
     * kept as given; a missing field is printed and ignored.
     */
    public void setThreshold(int threshold) {
        try {
            FieldInvoker fieldInvoker = Reflector.getFieldInvoker("mThreshold",
                    AutoCompleteTextView.class,
                    int.class);
            fieldInvoker.threadInvokeType(FieldInvoker.InvokeType.SET);
            fieldInvoker.invoke(mAutoCompleteTextView, threshold);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the list without notifying the OnShowDropDownListener; only the anchor image click
     * does that.
     */
    public final void showDropDownItems() {
        mAutoCompleteTextView.showDropDown();
    }

}
