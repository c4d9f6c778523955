/*
 * A horizontal list that claims every touch gesture itself and hands it to its parent only when
 * the finger moves mostly vertically. The raw start point of a gesture is kept in mPoint. Each
 * move event is compared with that point: mostly-horizontal moves keep the parent locked out, and
 * mostly-vertical moves release the parent and pass it the same event. Up and any other non-down,
 * non-move action reset mPoint to the (-1, -1) sentinel.
 */
package com.telvevex.supercanteen.widget.listview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SelfScrollHorizontalListView extends HorizontalListView {

    private int mTouchSlop;
    /**
     * Raw screen coordinates where the current gesture started; (-1, -1) means no gesture is being
     * tracked.
     */
    private PointF mPoint = new PointF(-1, -1);
    /**
     * Set while the event is being passed to the parent, so that the parent sending the same event
     * back here does not re-dispatch it again.
     */
    private boolean mRedispatching = false;

    public SelfScrollHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event and locking out the parent routes all gestures, including those
        // starting on child rows, through onTouchEvent.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no down event was seen, the current point is taken as the start, so the first
        // distances are zero.
        if(mPoint.x == -1 || mPoint.y == -1) {
            mPoint.x = ev.getRawX();
            mPoint.y = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPoint.x = ev.getRawX();
            mPoint.y = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            super.onTouchEvent(ev);
            // Example: start (100,200), move to (130,210) gives disY 10 and disX 30, so the move
            // is horizontal and the parent stays locked; a move to (105,240) gives disY 40 and
            // disX 5, so it is vertical. A move with no vertical travel skips both branches.
            if(getVerticalDistance(ev) > 0) {
                if(!isVertical(ev)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (!mRedispatching) {
                        mRedispatching = true;
                        try {
                            ((ViewGroup) getParent()).dispatchTouchEvent(ev);
                        } finally {
                            mRedispatching = false;
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            super.onTouchEvent(ev);
            getParent().requestDisallowInterceptTouchEvent(false);
            mPoint.x = -1;
            mPoint.y = -1;
            break;
        default:
            getParent().requestDisallowInterceptTouchEvent(false);
            mPoint.x = -1;
            mPoint.y = -1;
            break;
        }
        return true;
    }

    private int getVerticalDistance(MotionEvent ev) {
        return (int) Math.abs(ev.getRawY() - mPoint.y);
    }

    /**
     * Equal distances count as horizontal, because the test uses strict less-than.
     */
    private boolean isVertical(MotionEvent ev) {
        float disX = Math.abs(ev.getRawX() - mPoint.x);
        float disY = Math.abs(ev.getRawY() - mPoint.y);
        return (disX < disY);
    }
}
