/*
 * Lets SwipeRefreshLayout take over a touch stream only when it is mainly a downward drag;
 * horizontal and upward drags stay with the child views. The start point is stored on ACTION_DOWN
 * and compared on each ACTION_MOVE.
 */
package evvirel.commons.ui.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 拦截水平方向的slide事件
 *
 */
public class VerticalInterceptRefreshLayout extends SwipeRefreshLayout {

    public VerticalInterceptRefreshLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VerticalInterceptRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // 触发移动事件的最短距离，如果小于这个距离就不触发移动控件
    private int mTouchSlop;
    // 初始的按下处的坐标
    private float mInitialMotionInterceptX;
    private float mInitialMotionInterceptY;

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The slop is doubled, so if getScaledTouchSlop gives 8 px, a drag must pass 16 px on
        // either axis before it can be intercepted.
        mTouchSlop = configuration.getScaledTouchSlop() * 2;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Called on every event before the filtering, so the base class sees the whole gesture
        // even when its answer is dropped.
        boolean srcIntercept = super.onInterceptTouchEvent(event);
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionInterceptX = x;
                mInitialMotionInterceptY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                final float dx = Math.abs(x - mInitialMotionInterceptX);
                final float dy = Math.abs(y - mInitialMotionInterceptY);

                // Down at (100,100) then move to (105,130): dx 5, dy 30, so the base decision is
                // used. A move to (140,110) has dx 40 > dy 10 and returns false.
                if ((dx > mTouchSlop || dy > mTouchSlop) && dy > dx && y > mInitialMotionInterceptY) {
                    return srcIntercept;
                }
                break;
        }
        return false;
    }
}
