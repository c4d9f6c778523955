/*
 * Makes a ScrollView whose content can be pulled past its top or bottom edge and springs back when
 * released. Each touch first goes to childOnToucnEvent and then to the normal ScrollView handling.
 * While the view is scrolled to an edge, move events shift the first child by half the finger
 * travel. Up or cancel slides the child back over 200 ms. The child's resting bounds are kept in
 * normal; the rectangle is filled on the first shift and emptied after the return, so a non-empty
 * normal means the child is displaced.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    private View mChildView;
    private Rect normal = new Rect();
    private boolean mInitial;
    //手指最近移动的点
    private float mCurrentY;
    private int mMaxDeltaY;
    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Converts 50 dp to pixels for the current screen density.
        mMaxDeltaY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        
        this.setFadingEdgeLength(0);
    }

    @Override
    protected void onFinishInflate() {
        // Only the first child is moved; with no child mChildView stays null and touches get plain
        // scrolling.
        if(getChildCount() > 0){
            mChildView = getChildAt(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(mChildView != null) childOnToucnEvent(ev);

        return super.onTouchEvent(ev);
    }

    /**
     *  处理滑动效果
     * @param ev
     */
    public void childOnToucnEvent(MotionEvent ev){
        final int action = ev.getAction();
        switch (action){
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:    //手指松开时执行动画回到原位
            if(needAnimation()) {
                animateInner();
            }
            //恢复初始状态
            mInitial = false;
            break;
        case MotionEvent.ACTION_MOVE:

            //用手指滑动过的距离除以2,模拟阻尼效果
            final float preY = mCurrentY;
            final float nowY = ev.getY();
            // Example: the finger moves from y=300 to y=340, so deltaY is -40 and the child moves
            // down by 20 pixels.
            int deltaY = (int) (preY - nowY);
            //第一次应该忽略Move事件
            if(!mInitial) deltaY = 0;
            //修订这次事件手指真正的位置
            mCurrentY = nowY;

            //判断ScrollView的各种状态以及是否需要平移View
            if(needMove()){
                //移动控件之前记录原始区域，以便动画回滚
                if(normal.isEmpty()) {
                    // The bounds are recorded only once per drag, so later moves cannot overwrite
                    // the resting position.
                    normal.set(mChildView.getLeft(), mChildView.getTop(),
                            mChildView.getRight(), mChildView.getBottom());

                }

                //根据手指滑动的距离设置动画移动的距离，如果你嫌拉动的效果不够明显，就在这里自己调节dy吧。
                mChildView.layout(mChildView.getLeft(), mChildView.getTop() - deltaY/2,
                        mChildView.getRight(), mChildView.getBottom() - deltaY/2);

            }
            //之后的Move事件不再忽略
            mInitial = true;

            break;
        }
    }

    /*
     *回滚动画
     */
    private void animateInner(){
        // The y deltas run from the child's dragged top to its recorded top, and the animation is
        // started before the layout is restored.
        TranslateAnimation ta = new TranslateAnimation(0, 0, mChildView.getTop(), normal.top);
        ta.setDuration(200);
        mChildView.startAnimation(ta);
        mChildView.layout(normal.left, normal.top, normal.right, normal.bottom);
        // Clearing the rectangle ends the drag, so the next pull records new resting bounds.
        normal.setEmpty();
    }

    /*
     *是否需要动画：记录过原始区域（View被移动过）时才需要回滚
     */
    private boolean needAnimation(){
        return !normal.isEmpty();
    }

    /*
     * 只有滚动到顶部或底部时才需要移动View
     */
    private boolean needMove(){
        // This is the furthest scroll position: scrollY 0 is the top and scrollY equal to offset
        // is the bottom. If the content is shorter than the view, offset is negative and only the
        // top case can match.
        int offset = mChildView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return ((scrollY == 0 || scrollY == offset));
    }
}
