/*
 * Builds a title bar as a RelativeLayout holding a single-line title and optional start and end
 * icons, all created in code from CommonTitle styleable attributes during construction. On its
 * first measure it forces full width and a fixed height taken from common_title_without_Immerse.
 * On each layout with changed bounds it re-adds alignment rules to the children. With mSinkEnabled
 * true on KitKat or later, the children align to the bottom edge; otherwise they centre
 * vertically. The start icon finishes the hosting Activity unless another click handler is set.
 */
package com.telvevex.supercanteen.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

public class CommonTitle extends RelativeLayout {
    private ImageView mStartIcon;
    private TextView mTitle;
    private ImageView mEndIcon;
    /**
     * Set after the first onMeasure has resized the container, so that adjustment runs once.
     */
    private boolean mAdjusted;
    /**
     * Read by initLayout and onLayout to choose bottom alignment on KitKat or later.
     */
    private boolean mSinkEnabled;

    public CommonTitle(Context context) {
        super(context);
        initLayout(context, null);
    }

    public CommonTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context, attrs);
    }

    public CommonTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The guard prevents a loop, because setLayoutParams and requestLayout schedule another
        // measure. getLayoutParams must return non-null here, so the view needs a parent.
        if (!mAdjusted) {
            ViewGroup.LayoutParams containerLp = getLayoutParams();
            containerLp.width = LayoutParams.MATCH_PARENT;
            containerLp.height = getResources().getDimensionPixelSize(
                    R.dimen.common_title_without_Immerse);
            setLayoutParams(containerLp);
            LayoutParams lp = (LayoutParams) mTitle.getLayoutParams();
            lp.addRule(CENTER_IN_PARENT);
            mTitle.setLayoutParams(lp);
            mAdjusted = true;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rules are re-added only when the bounds changed, and each child is skipped if it was not
        // created.
        if (changed) {
            LayoutParams lp;
            // adjust title position when sinking is enabled
            if (mTitle != null) {
                lp = (LayoutParams) mTitle.getLayoutParams();
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    lp.addRule(CENTER_HORIZONTAL);
                }
                else {
                    lp.addRule(CENTER_IN_PARENT);
                }
                mTitle.setLayoutParams(lp);
            }

            // adjust start icon position when sinking is enabled
            if (mStartIcon != null) {
                lp = (LayoutParams) mStartIcon.getLayoutParams();
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                }
                else {
                    lp.addRule(CENTER_VERTICAL);
                }
                // The start icon is pinned to the left edge in both modes.
                lp.addRule(ALIGN_PARENT_LEFT);
                mStartIcon.setLayoutParams(lp);
            }

            if (mEndIcon != null) {
                lp = (LayoutParams) mEndIcon.getLayoutParams();
                // Sets the same right margin from common_title_end_icon_right_margin that
                // initLayout gave the end icon.
                lp.rightMargin = getResources().getDimensionPixelSize(
                        R.dimen.common_title_end_icon_right_margin);
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                }
                else {
                    lp.addRule(CENTER_VERTICAL);
                }
                lp.addRule(ALIGN_PARENT_RIGHT);
                mEndIcon.setLayoutParams(lp);
            }
        }
    }

    private void initLayout(final Context context, AttributeSet attrs) {
        // All attributes are read by index. The title is added first and the icons after it, so
        // the child order is title, start icon, end icon. With null attrs the defaults apply: no
        // icons and no title text.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CommonTitle);
        if (arr != null) {
            boolean showStartIcon = arr.getBoolean(0, false);
            boolean showEndIcon = arr.getBoolean(1, false);
            int startIconResource = arr.getResourceId(3, 0);
            int endIconResource = arr.getResourceId(4, 0);
            // All four icon sizes fall back to the common_title_start_icon dimension, including
            // the end icon's.
            int startIconWidth = arr.getDimensionPixelSize(5, getResources()
                            .getDimensionPixelSize(R.dimen.common_title_start_icon));
            int startIconHeight = arr.getDimensionPixelSize(6, getResources()
                            .getDimensionPixelSize(R.dimen.common_title_start_icon));
            int endIconWidth = arr.getDimensionPixelSize(7, getResources()
                            .getDimensionPixelSize(R.dimen.common_title_start_icon));
            int endIconHeight = arr.getDimensionPixelSize(8, getResources()
                            .getDimensionPixelSize(R.dimen.common_title_start_icon));

            String title = arr.getString(9);
            int titledrawableLeft = arr.getResourceId(12, 0);
            int titledrawableRight = arr.getResourceId(13, 0);
            boolean useRoundStartIcon = arr.getBoolean(2, false);
            ImageView image;
            Drawable drawable;
            TextView titleTextView = new TextView(context);
            titleTextView.setText(title);
            titleTextView.setGravity(Gravity.CENTER);
            // Text size is fixed at 20sp, and no attribute changes it.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // getColor returns the colour value itself, not a resource id; it defaults to opaque
            // white in ARGB.
            int colorResourceId = arr.getColor(11, 0xFFFFFFFF);
            titleTextView.setTextColor(colorResourceId);
            // A resource id of 0 means no drawable. setCompoundDrawables draws a drawable only
            // within its bounds, so each bound is set to the drawable's intrinsic size first.
            Drawable drawableLeft = titledrawableLeft > 0 ? getResources().getDrawable(
                    titledrawableLeft) : null;
            if (drawableLeft != null) {
                drawableLeft.setBounds(0, 0, drawableLeft.getIntrinsicWidth(),
                        drawableLeft.getIntrinsicHeight());
            }
            Drawable drawableRight = titledrawableRight > 0 ? getResources().getDrawable(
                    titledrawableRight) : null;
            if (drawableRight != null) {
                drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(),
                        drawableRight.getIntrinsicHeight());
            }
            // Padding between the text and the drawables is added only when at least one drawable
            // exists.
            if (drawableLeft != null || drawableRight != null) {
                titleTextView
                        .setCompoundDrawables(drawableLeft, null, drawableRight, null);
                titleTextView.setCompoundDrawablePadding(getResources()
                        .getDimensionPixelSize(R.dimen.indicator_internal_padding));
            }
            if (titleTextView != null) {
                titleTextView.setSingleLine(true);
                titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.common_title_left_margin);
                lp.rightMargin = context.getResources().getDimensionPixelSize(
                        R.dimen.common_title_right_margin);
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    lp.addRule(CENTER_HORIZONTAL);
                }
                else {
                    lp.addRule(CENTER_IN_PARENT);
                }
                titleTextView.setLayoutParams(lp);
                addView(titleTextView);
                mTitle = titleTextView;
            }
            // Without a resource id, the icon falls back to arrow_left. useRoundStartIcon swaps in
            // XfermodeRoundImageView, which receives the same attrs as this title.
            if (showStartIcon) {
                drawable = (startIconResource > 0) ? getResources().getDrawable(
                        startIconResource
                )
                        : getResources().getDrawable(R.drawable.arrow_left);
                if (useRoundStartIcon) {
                    image = new XfermodeRoundImageView(context, attrs);
                }
                else {
                    image = new ImageView(context);
                }
                image.setImageDrawable(drawable);
                LayoutParams lp = new LayoutParams(startIconWidth,
                        startIconHeight);
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    lp.addRule(CENTER_HORIZONTAL);
                }
                else {
                    lp.addRule(CENTER_VERTICAL);
                }
                lp.addRule(ALIGN_PARENT_LEFT);
                image.setLayoutParams(lp);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(image);
                // The default action finishes the host, so the context must be an Activity;
                // setStartIconOnClickListener replaces this handler.
                image.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((Activity) context).finish();
                    }
                });
                mStartIcon = image;
            }

            if (showEndIcon) {
                // Falls back to arrow_right. Unlike the start icon, it is always a plain
                // ImageView, and it gets inner padding from common_title_icon_padding.
                drawable = (endIconResource > 0) ? getResources()
                        .getDrawable(
                                endIconResource)
                        : getResources().getDrawable(R.drawable.arrow_right);
                image = new ImageView(context);
                image.setImageDrawable(drawable);
                LayoutParams lp = new LayoutParams(endIconWidth, endIconHeight);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_title_end_icon_right_margin);
                if (mSinkEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    lp.addRule(CENTER_HORIZONTAL);
                }
                else {
                    lp.addRule(CENTER_VERTICAL);
                }
                lp.addRule(ALIGN_PARENT_RIGHT);
                image.setLayoutParams(lp);
                int imagePadding = getResources().getDimensionPixelSize(R.dimen.common_title_icon_padding);
                addView(image);
                image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                mEndIcon = image;
            }
            // Recycled only after every attribute has been read, because the sizes, title text and
            // colour all come from this array.
            arr.recycle();
        }
    }

    public void setStartIconOnClickListener(OnClickListener listener) {
        // Does nothing when the start icon was not enabled by its attribute.
        if (mStartIcon != null) {
            mStartIcon.setOnClickListener(listener);
        }
    }

    public void setEndIconOnClickListener(OnClickListener listener) {
        if (mEndIcon != null) {
            mEndIcon.setOnClickListener(listener);
        }
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        // mTitle is assigned inside initLayout's attribute block, so these setters rely on that
        // block having run.
        mTitle.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public ImageView getStartIcon() {
        // Returns null when the matching icon was not enabled by its attribute.
        return mStartIcon;
    }

    public ImageView getEndIcon() {
        return mEndIcon;
    }
}
