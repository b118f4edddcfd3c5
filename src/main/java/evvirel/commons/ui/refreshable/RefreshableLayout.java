/*
 * A pull-to-refresh container with exactly two children: a header placed above the top edge and a
 * content view. Downward drags that begin with the content at its top are intercepted, and the
 * layout scrolls itself to a negative scrollY to reveal the header, moving mStatus through reset,
 * begin, prepare, refreshing and complete and reporting each change to the optional HeaderHandler.
 * Releasing in prepare, or setRefresh(true), holds the header open and calls
 * RefreshHandler.onRefreshing; setRefresh(false) closes it. Scroller animations advance in
 * computeScroll, which also returns the state to reset once scrollY is back at 0.
 */
package evvirel.commons.ui.refreshable;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;

/**
 * 拉动刷新父容器
 */
public class RefreshableLayout extends ViewGroup {

    /**
     * 释放至拉动头所需启动滚动的时间
     */
    private static final int SCROLL_DURATION_RELEASE_TO_HEADER = 200;
    /**
     * 打开/关闭头所需的滚动时间
     */
    private static final int SCROLL_DURATION_OPEN_CLOSE_HEADER = 1000;
    /**
     * 拖动阻力
     */
    private static final float MOVE_RESISTANCE = 1.7f;
    /**
     * 头的高度与实际完成刷新需拉动的高度比率
     */
    private static final float RATIO_OF_HEADER_TO_REFRESH = 1.2f;

    /**
     * The usual cycle is reset, begin when a drag starts, prepare once pulled past the threshold,
     * refreshing on release or setRefresh(true), complete on setRefresh(false), and reset when
     * computeScroll finds scrollY at 0.
     */
    private static final byte STATUS_HEADER_RESET = 0;//头重置状态
    private static final byte STATUS_SCROLL_BEGIN = 1;//开始拖动状态
    private static final byte STATUS_SCROLL_PREPARE = 2;//准备拖动完成状态
    private static final byte STATUS_REFRESHING = 3;//正在刷新状态
    private static final byte STATUS_REFRESH_COMPLETE = 4;//刷新完成状态
    /**
     * 刷新处理器
     */
    private RefreshHandler mRefreshHandler = new RefreshHandler() {
        // This do-nothing default keeps mRefreshHandler non-null, and setRefreshHandler rejects
        // null, so it is called without checks.
        @Override
        protected void onRefreshing(RefreshableLayout frame) {

        }
    };
    /**
     * 头动画处理器
     */
    private HeaderHandler mHeaderHandler;
    /**
     * 头控件
     */
    private View mHeader;
    /**
     * 内容控件
     */
    private View mContent;
    /**
     * 初次touch事件时的横坐标
     */
    private float mInitialMotionX;
    /**
     * 初次touch事件时的纵坐标
     */
    private float mInitialMotionY;
    /**
     * 上次touch事件时的纵坐标
     */
    private float mLastMotionY = -1;
    /**
     * 系统判定的滑动距离
     */
    private int mTouchSlop;
    /**
     * 控制滚动的Scroller
     */
    private Scroller mScroller;

    /**
     * 当前状态
     */
    private byte mStatus = STATUS_HEADER_RESET;

    /**
     * Runnable posted from onMeasure to mark the view as showing; non-null while pending, which
     * prevents a second post, and removed on detach.
     */
    private Runnable mShowHandler;
    /**
     * setRefresh value requested before the view is showing; null means none, and a later request
     * overwrites an earlier one.
     */
    private Boolean mRefreshSign;
    /**
     * 控件（至少一个绘制周期后）已经显示
     */
    private boolean mIsShowing = false;


    public RefreshableLayout(Context context) {
        super(context);
        init();
    }

    public RefreshableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshableLayout(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RefreshableLayout(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        final Context context = getContext();
        final ViewConfiguration config = ViewConfiguration.get(context);
        // A drag must pass twice the platform touch slop before it is intercepted; e.g. a slop of
        // 8 px needs more than 16 px.
        mTouchSlop = config.getScaledTouchSlop() * 2;
        mScroller = new Scroller(context);
    }

    /**
     * 设置刷新处理器
     *
     * @param refreshHandler 刷新处理器
     */
    public void setRefreshHandler(RefreshHandler refreshHandler) {
        if (refreshHandler == null) {
            throw new NullPointerException();
        }
        this.mRefreshHandler = refreshHandler;
    }

    /**
     * 设置头动画处理器
     */
    public void setHeaderHandler(HeaderHandler headerHandler) {
        // May be null; every header callback is guarded.
        this.mHeaderHandler = headerHandler;
    }

    /**
     * 设置刷新状态
     */
    public void setRefresh(boolean doRefresh) {
        // setRefreshImpl reads mHeader's height, and mHeader is only assigned in onMeasure, so
        // early requests wait in mRefreshSign.
        if (mIsShowing) {
            setRefreshImpl(doRefresh);
        } else {
            //控件至少一个绘制周期后才能完成刷新操作
            mRefreshSign = doRefresh;
        }
    }

    /**
     * Replays the callbacks a drag would have produced so the header sees the same sequence: from
     * reset, begin (true) then prepare; from begin, only prepare; from complete, begin (false)
     * then prepare; from prepare, nothing extra.
     */
    private void setRefreshImpl(boolean doRefresh) {
        if (doRefresh) {
            // Repeated calls while refreshing neither restart the animation nor call onRefreshing
            // again.
            if (mStatus == STATUS_REFRESHING) {
                return;
            }
            if (mStatus == STATUS_HEADER_RESET) {
                mStatus = STATUS_SCROLL_BEGIN;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollBegin(this, mHeader, true);
                }

                mStatus = STATUS_SCROLL_PREPARE;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollPrepare(this, mHeader);
                }
            } else if (mStatus == STATUS_SCROLL_BEGIN) {
                mStatus = STATUS_SCROLL_PREPARE;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollPrepare(this, mHeader);
                }
            } else if (mStatus == STATUS_REFRESH_COMPLETE) {
                mStatus = STATUS_SCROLL_BEGIN;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollBegin(this, mHeader, false);
                }

                mStatus = STATUS_SCROLL_PREPARE;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollPrepare(this, mHeader);
                }
            }

            mStatus = STATUS_REFRESHING;

            // Stops any running animation so its current position becomes the start of the new
            // one.
            mScroller.forceFinished(true);
            int scrollY = getScrollY();
            // Animates to -headerHeight, fully revealing the header; e.g. header 150 and scrollY
            // -40 give dy -110 over 1000 ms.
            mScroller.startScroll(0, scrollY, 0,
                    -mHeader.getHeight() - scrollY, SCROLL_DURATION_OPEN_CLOSE_HEADER);
            invalidate();

            if (mHeaderHandler != null) {
                mHeaderHandler.onRefreshing(this, mHeader);
            }
            // The header callback runs before the refresh work is started.
            mRefreshHandler.onRefreshing(this);
        } else {
            // Closing applies only while refreshing; in any other state the call is ignored.
            if (mStatus != STATUS_REFRESHING) {
                return;
            }

            mStatus = STATUS_REFRESH_COMPLETE;

            mScroller.forceFinished(true);
            int scrollY = getScrollY();
            // Animates back to scrollY 0; computeScroll switches to reset and calls onHeaderReset
            // when it gets there.
            mScroller.startScroll(0, scrollY, 0, 0 - scrollY, SCROLL_DURATION_OPEN_CLOSE_HEADER);
            invalidate();
            if (mHeaderHandler != null) {
                mHeaderHandler.onRefreshComplete(this, mHeader);
            }
        }
    }

    /**
     * 是否刷新中
     */
    public boolean isRefreshing() {
        // Complete, while the header is still closing, already counts as not refreshing.
        return mStatus == STATUS_REFRESHING;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 停止滚动并重置状态
        if (mStatus != STATUS_HEADER_RESET) {
            // The state is forced to reset at once instead of animating, keeping the callback
            // order: prepare steps back to begin (false), refreshing passes through complete, then
            // the scroll jumps to 0 and onHeaderReset follows.
            mScroller.forceFinished(true);
            if (mStatus == STATUS_SCROLL_PREPARE) {
                mStatus = STATUS_SCROLL_BEGIN;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onScrollBegin(this, mHeader, false);
                }
            } else if (mStatus == STATUS_REFRESHING) {
                mStatus = STATUS_REFRESH_COMPLETE;
                if (mHeaderHandler != null) {
                    mHeaderHandler.onRefreshComplete(this, mHeader);
                }
            }
            scrollTo(0, 0);
            mStatus = STATUS_HEADER_RESET;

            if (mHeaderHandler != null) {
                mHeaderHandler.onHeaderReset(this, mHeader);
            }
        }

        //在detach时判定为未显示
        if (mShowHandler != null) {
            // Clearing the pending runnable and mIsShowing makes the next attach wait for a new
            // measure and delay; mRefreshSign is kept, so a stored request is still applied then.
            removeCallbacks(mShowHandler);
            mShowHandler = null;
        }
        mIsShowing = false;
    }

    /**
     * 忽略子控件禁止拦截事件的请求
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Takes the gesture only for a downward, mostly vertical move past the slop while enabled, not
     * refreshing and with the content at its top; e.g. slop 16, dx 5 and dy 20 downward intercept.
     * Returning true sends the rest of the gesture to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down position is the reference for every later move in this gesture.
                mInitialMotionX = x;
                mInitialMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEnabled() && mStatus != STATUS_REFRESHING) {
                    final float absDiffX = Math.abs(x - mInitialMotionX);
                    final float absDiffY = Math.abs(y - mInitialMotionY);

                    if (absDiffX > mTouchSlop || absDiffY > mTouchSlop) {
                        if (absDiffY > absDiffX
                                && y > mInitialMotionY
                                && mRefreshHandler.checkCanDoRefresh(this, mContent, mHeader)) {
                            return true;
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Consumes every event while enabled, except a down during refreshing, which returns false so
     * the gesture is not taken.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        final float y = event.getY();
        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mStatus == STATUS_REFRESHING) {
                    return false;
                }

                // Stopping the Scroller lets the finger catch a header that is still animating.
                mLastMotionY = y;
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStatus != STATUS_REFRESHING) {
                    mScroller.forceFinished(true);
                    // A drag from reset reports begin with true, one from complete reports it with
                    // false.
                    if (mStatus == STATUS_HEADER_RESET) {
                        mStatus = STATUS_SCROLL_BEGIN;
                        if (mHeaderHandler != null) {
                            mHeaderHandler.onScrollBegin(this, mHeader, true);
                        }
                    } else if (mStatus == STATUS_REFRESH_COMPLETE) {
                        mStatus = STATUS_SCROLL_BEGIN;
                        if (mHeaderHandler != null) {
                            mHeaderHandler.onScrollBegin(this, mHeader, false);
                        }
                    }

                    // mLastMotionY is -1 after an up or cancel, so the first move of a new drag
                    // only sets the baseline.
                    if (mLastMotionY != -1) {
                        // A finger moving down gives a negative dis, which reveals the header;
                        // resistance scales it, e.g. 34 px of finger travel scrolls 20 px.
                        float dis = (mLastMotionY - y) / MOVE_RESISTANCE;
                        int maxDis = 0 - getScrollY();
                        // maxDis stops upward scrolling at scrollY 0; e.g. with scrollY -30 a dis
                        // of 50 is cut to 30.
                        if (dis > maxDis) {
                            dis = maxDis;
                        }
                        // The int cast truncates toward zero, so a 1 px step (about 0.59) does not
                        // scroll.
                        scrollBy(0, (int) dis);

                        // percent is the pull relative to 1.2 header heights; e.g. header 100 and
                        // scrollY -90 give 0.75, while -120 reaches 1 and enters prepare.
                        float percent = Math.abs(getScrollY()
                                / (mHeader.getHeight() * RATIO_OF_HEADER_TO_REFRESH));
                        if (percent >= 1) {
                            // Callbacks fire only when the state changes, so prepare and begin are
                            // not reported on every move.
                            if (mStatus != STATUS_SCROLL_PREPARE) {
                                mStatus = STATUS_SCROLL_PREPARE;
                                if (mHeaderHandler != null) {
                                    mHeaderHandler.onScrollPrepare(this, mHeader);
                                }
                            }
                        } else {
                            if (mStatus != STATUS_SCROLL_BEGIN) {
                                mStatus = STATUS_SCROLL_BEGIN;
                                if (mHeaderHandler != null) {
                                    mHeaderHandler.onScrollBegin(this, mHeader,
                                            false);
                                }
                            }
                        }

                        if (mHeaderHandler != null) {
                            mHeaderHandler.onPositionChange(this, mHeader, percent);
                        }
                    }
                }
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting to -1 makes the next gesture's first move set a new baseline.
                mLastMotionY = -1;

                if (mStatus != STATUS_REFRESHING) {
                    mScroller.forceFinished(true);

                    int scrollY = getScrollY();

                    // Released past the threshold: the refresh starts with the short 200 ms open
                    // animation to -headerHeight.
                    if (mStatus == STATUS_SCROLL_PREPARE) {
                        mStatus = STATUS_REFRESHING;
                        mScroller.startScroll(0, scrollY, 0, -mHeader.getHeight() - scrollY, SCROLL_DURATION_RELEASE_TO_HEADER);
                        invalidate();

                        if (mHeaderHandler != null) {
                            mHeaderHandler.onRefreshing(this, mHeader);
                        }
                        mRefreshHandler.onRefreshing(this);
                    } else {
                        // Any other state springs back to 0 over 1000 ms, and computeScroll resets
                        // the state on arrival.
                        mScroller.startScroll(0, scrollY, 0, 0 - scrollY, SCROLL_DURATION_OPEN_CLOSE_HEADER);
                        invalidate();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Runs on each draw: while the Scroller is active it applies the current Y, reports the
     * percent and requests another frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            if (mHeaderHandler != null) {
                float percent = Math.abs(getScrollY()
                        / (mHeader.getHeight() * RATIO_OF_HEADER_TO_REFRESH));
                mHeaderHandler.onPositionChange(this, mHeader, percent);
            }
            postInvalidate();
        } else if (mStatus != STATUS_HEADER_RESET && getScrollY() == 0) {
            // Once no animation runs and scrollY is 0, any non-reset state returns to reset; this
            // also happens when a drag comes back to the top, after which the next move reports
            // begin again.
            mStatus = STATUS_HEADER_RESET;
            if (mHeaderHandler != null) {
                mHeaderHandler.onHeaderReset(this, mHeader);
            }
        }
    }

    /**
     * Measures the content first from the parent spec minus padding, sizes the layout around it,
     * then fits the header to the content's width and at most its height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //测量childview
        if (getChildCount() != 2) {
            throw new IllegalStateException("RefreshableLayout should only has 2 children,the first is header,and another is content.");
        }

        // Child references are taken on every measure, so the other methods rely on a measure
        // having happened first.
        mHeader = getChildAt(0);
        mContent = getChildAt(1);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int childWidthMeasureSpec;

        if (widthMode == MeasureSpec.EXACTLY) {
            int childWidthSize = widthSize - getPaddingLeft() - getPaddingRight();
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    childWidthSize, widthMode);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            int childWidthSize = widthSize - getPaddingLeft() - getPaddingRight();

            int childWidth = mContent.getLayoutParams().width;
            if (childWidth == LayoutParams.MATCH_PARENT
                    || childWidth == LayoutParams.WRAP_CONTENT) {
                childWidthMeasureSpec = MeasureSpec
                        .makeMeasureSpec(childWidthSize, widthMode);
            } else {
                // A fixed width larger than the space is clamped; e.g. a spec of 400 with 16 px
                // padding per side caps a 500 px child at 368.
                if (childWidth > childWidthSize) {
                    childWidth = childWidthSize;
                }
                childWidthMeasureSpec = MeasureSpec
                        .makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            }
        } else {
            int childWidth = mContent.getLayoutParams().width;
            if (childWidth == LayoutParams.MATCH_PARENT
                    || childWidth == LayoutParams.WRAP_CONTENT) {
                // With UNSPECIFIED, match or wrap passes the parent's spec on unchanged.
                childWidthMeasureSpec = widthMeasureSpec;
            } else {
                childWidthMeasureSpec = MeasureSpec
                        .makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            }
        }

        final int childHeightMeasureSpec;

        if (heightMode == MeasureSpec.EXACTLY) {
            int childHeightSize = heightSize - getPaddingTop() - getPaddingBottom();
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    childHeightSize, heightMode);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            int childHeightSize = heightSize - getPaddingTop() - getPaddingBottom();

            int childHeight = mContent.getLayoutParams().height;
            if (childHeight == LayoutParams.MATCH_PARENT
                    || childHeight == LayoutParams.WRAP_CONTENT) {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        childHeightSize, heightMode);
            } else {
                if (childHeight > childHeightSize) {
                    childHeight = childHeightSize;
                }

                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            }
        } else {
            int childHeight = mContent.getLayoutParams().height;
            if (childHeight == LayoutParams.MATCH_PARENT
                    || childHeight == LayoutParams.WRAP_CONTENT) {
                childHeightMeasureSpec = heightMeasureSpec;
            } else {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            }
        }

        mContent.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        int width = mContent.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        int height = mContent.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();

        // When not EXACTLY, the size is raised to the suggested minimum (limited by an AT_MOST
        // bound), and any raise re-measures the content exactly to fill it.
        boolean hasChanged = false;
        if (widthMode != MeasureSpec.EXACTLY) {
            int widthSuggested = getSuggestedMinimumWidth();

            if (widthMode == MeasureSpec.AT_MOST && widthSuggested > widthSize) {
                widthSuggested = widthSize;
            }

            if (widthSuggested > width) {
                width = widthSuggested;
                hasChanged = true;
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            int heightSuggested = getSuggestedMinimumHeight();

            if (heightMode == MeasureSpec.AT_MOST
                    && heightSuggested > heightSize) {
                heightSuggested = heightSize;
            }

            if (heightSuggested > height) {
                height = heightSuggested;
                hasChanged = true;
            }
        }

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        if (hasChanged) {
            mContent.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }

        // Header width always equals the content area; a match or wrap height is measured AT_MOST
        // the content height, and a fixed one is clamped to it, e.g. 300 becomes 200 in a 200 px
        // area.
        int headerHeight = mHeader.getLayoutParams().height;
        if (headerHeight == LayoutParams.MATCH_PARENT || headerHeight == LayoutParams.WRAP_CONTENT) {
            mHeader.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST));
        } else {
            if (headerHeight > childHeight) {
                headerHeight = childHeight;
            }
            mHeader.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);

        //检测显示
        if (!mIsShowing
                && mShowHandler == null) {
            // The first measure after attach posts a runnable, delayed 300 ms, that marks the view
            // as showing and then applies any setRefresh request stored in the meantime.
            postDelayed(mShowHandler = new Runnable() {
                @Override
                public void run() {
                    mIsShowing = true;
                    mShowHandler = null;

                    //执行刷新操作
                    if (mRefreshSign != null) {
                        // mIsShowing is already true here, so setRefresh goes straight to
                        // setRefreshImpl and does not store the value again.
                        setRefresh(mRefreshSign);
                        mRefreshSign = null;
                    }
                }
            }, 300);
        }
    }

    /**
     * The header spans -height to 0, above the visible area and ignoring top padding, so only a
     * negative scrollY shows it; e.g. a 150 px header is fully open at scrollY -150. The content
     * is placed inside the padding.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mHeader.getVisibility() != GONE) {
            //摆放头
            l = getPaddingLeft();
            mHeader.layout(l, -mHeader.getMeasuredHeight(), l + mHeader.getMeasuredWidth(), 0);
        }

        if (mContent.getVisibility() != GONE) {
            //摆放内容
            l = getPaddingLeft();
            t = getPaddingTop();
            mContent.layout(l, t, l + mContent.getMeasuredWidth(), t + mContent.getMeasuredHeight());
        }
    }
}
