/*
 * Shows a loading overlay, a tap-to-reload overlay, or nothing, depending on a LoadingStatus, and
 * tells registered callbacks about each change. Both overlays are inflated and stacked once at
 * construction; updateStatus stores the new status and lets the enum constant set view visibility
 * and fire its matching callback. Tapping the reload overlay moves the status to RELOADING when
 * reloading is enabled. Setters customise the reload image and text, and callbacks are held
 * without duplicates in a copy-on-write list.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class CompoundLoadingLayout extends FrameLayout {

    //View
    private View mLoadingView;
    /**
     * Tapping this view switches to RELOADING; it starts GONE so the loading view shows until a
     * status is applied.
     */
    private View mReloadView;

    private ImageView mReloadImage;
    private TextView mEmptyText;

    /**
     * Starts null, so the first updateStatus call always applies, even for IDLE.
     */
    private LoadingStatus mStatus;
    /**
     * A copy-on-write list lets a callback add or remove callbacks while the list is being
     * iterated, because the loop reads a snapshot.
     */
    private CopyOnWriteArrayList<LoadingCallback> mStatusCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Only gates reloads started by a tap; updateStatus(RELOADING) called from code is not
     * blocked.
     */
    private boolean mReloadEnabled = true;


    public CompoundLoadingLayout(Context context) {
        super(context);
        initView();
    }

    public CompoundLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompoundLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView() {
        //实例化自定义的布局
        mLoadingView = View.inflate(getContext(), R.layout.loading_layout, null);
        // Both layouts are inflated without a root, so their own layout_ attributes are dropped
        // and addView gives them FrameLayout's default MATCH_PARENT params, stacking them over
        // each other.
        mReloadView = View.inflate(getContext(), R.layout.reload_layout, null);
        mEmptyText = (TextView) mReloadView.findViewById(R.id.reload_text);
        mReloadView.setVisibility(GONE);
        mReloadImage = (ImageView) mReloadView.findViewById(R.id.icon_reload);
        mReloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while already RELOADING does nothing, because updateStatus ignores
                // a status equal to the current one.
                if (mReloadEnabled) {
                    updateStatus(LoadingStatus.RELOADING);
                }
            }
        });

        addView(mLoadingView);
        // Added after the loading view, so it is drawn on top when both are visible.
        addView(mReloadView);
    }

    /**
     * 更新view的状态
     *
     * @param status 状态
     */
    public final void updateStatus(LoadingStatus status) {
        // Setting the same status twice neither touches the views nor notifies callbacks again.
        if (mStatus == status) {
            return;
        }

        mStatus = status;
        status.applyStatus(this, mStatusCallbacks);
    }

    /**
     * 为{@link #mReloadImage}设置图片
     *
     * @param drawable 图片
     */
    public void setEmptyDrawable(Drawable drawable) {
        mReloadImage.setImageDrawable(drawable);
    }

    /**
     * 为{@link #mReloadImage}设置图片资源
     *
     * @param resID 图片资源ID
     */
    public void setEmptyDrawableResource(int resID) {
        mReloadImage.setImageResource(resID);
        // Showing the image here allows the reload layout to keep it hidden until a resource is
        // given; setEmptyDrawable does not change visibility.
        mReloadImage.setVisibility(View.VISIBLE);
    }

    /**
     * 为{@link #mReloadImage}设置大小
     *
     * @param width  宽度 以px为单位
     * @param height 高度 以px为单位
     */
    public void setReloadImageDimension(int width, int height) {
        // The image comes from the inflated reload layout, so it already has layout params to
        // change in place.
        ViewGroup.LayoutParams layoutParams = mReloadImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mReloadImage.setLayoutParams(layoutParams);
    }

    /**
     * 设置文本
     *
     * @param text 文本内容
     */
    public void setEmptyText(String text) {
        mEmptyText.setText(text);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * 设置{@link #mEmptyText}文本大小
     *
     * @param unit 单位
     * @see android.util.TypedValue#COMPLEX_UNIT_PX
     * @see android.util.TypedValue#COMPLEX_UNIT_DIP
     * @see android.util.TypedValue#COMPLEX_UNIT_SP
     */
    public void setEmptyTextSize(int unit, float size) {
        mEmptyText.setTextSize(unit, size);
    }

    /**
     * 设置{@link #mEmptyText}的文字颜色
     *
     * @param color 颜色值
     * @see CompoundLoadingLayout#getResources()
     * @see android.content.res.Resources#getColor(int)
     */
    public void setEmptyTextColor(int color) {
        mEmptyText.setTextColor(color);
    }

    public void setEmptyTextTopMargin(int topMargin) {
        // The cast needs the text's parent in the reload layout to give margin-capable params;
        // otherwise it throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) mEmptyText.getLayoutParams();
        layoutParams.topMargin = topMargin;
        mEmptyText.setLayoutParams(layoutParams);
    }


    /**
     * 允许或禁用重试功能
     *
     * @param enabled
     */
    public void setReloadEnabled(boolean enabled) {
        mReloadEnabled = enabled;
    }

    public final void addLoadingCallback(LoadingCallback callback) {
        // addIfAbsent uses equals, so registering the same callback twice still notifies it only
        // once per change.
        mStatusCallbacks.addIfAbsent(callback);
    }

    public final void removeLoadingCallback(LoadingCallback callback) {
        mStatusCallbacks.remove(callback);
    }

    /**
     * def loading status
     */
    public enum LoadingStatus {
        /**
         * Changes neither views nor callbacks; it only records the status so that a later real
         * status is not skipped as a repeat.
         */
        IDLE {
            @Override
            protected void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks) {

            }
        },
        LOADING {
            @Override
            protected void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks) {
                ll.setVisibility(View.VISIBLE);
                ll.mLoadingView.setVisibility(View.VISIBLE);
                ll.mReloadView.setVisibility(View.GONE);
                fireOnload(callbacks);
            }
        },
        LOAD_FAIL {
            @Override
            protected void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks) {
                ll.setVisibility(View.VISIBLE);
                ll.mLoadingView.setVisibility(View.GONE);
                ll.mReloadView.setVisibility(View.VISIBLE);
                fireOnloadfail(callbacks);
            }
        },
        RELOADING {
            @Override
            protected void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks) {
                ll.setVisibility(View.VISIBLE);
                ll.mLoadingView.setVisibility(View.VISIBLE);
                ll.mReloadView.setVisibility(View.GONE);
                fireOnReload(callbacks);
            }
        },
        LOAD_SUCCESSFUL{

            @Override
            protected void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks) {
                // Hides the whole layout but leaves the children's visibility as it was, so a
                // later LOADING or LOAD_FAIL sets them again.
                ll.setVisibility(GONE);
                fireOnloadSucc(callbacks);
            }
        };

        private static void fireOnReload(CopyOnWriteArrayList<LoadingCallback> callbacks) {
            for (LoadingCallback callback : callbacks) {
                callback.onReload();
            }
        }

        private static void fireOnload(CopyOnWriteArrayList<LoadingCallback> callbacks) {
            for (LoadingCallback callback : callbacks) {
                callback.onLoading();
            }
        }

        private static void fireOnloadfail(CopyOnWriteArrayList<LoadingCallback> callbacks) {
            for (LoadingCallback callback : callbacks) {
                callback.onLoadfail();
            }
        }

        private static void fireOnloadSucc(CopyOnWriteArrayList<LoadingCallback> callbacks) {
            for (LoadingCallback callback : callbacks) {
                callback.onLoadSucc();
            }
        }

        /**
         * 应用{@link LoadingStatus}
         *
         * @param ll        CompoundLoadingLayout
         * @param callbacks 回调
         */
        abstract void applyStatus(CompoundLoadingLayout ll, CopyOnWriteArrayList<LoadingCallback> callbacks);
    }

    //加载状态回调
    public interface LoadingCallback {

        void onReload();

        void onLoading();

        void onLoadfail();

        void onLoadSucc();
    }

}
