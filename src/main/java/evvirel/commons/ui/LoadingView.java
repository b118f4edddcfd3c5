/*
 * Shows exactly one of four children, in the fixed child order loading, content, empty, error, and
 * measures and lays out only that child while the other three get zero-size bounds. The show
 * methods only store a pending type and request layout. The switch happens in onMeasure, which
 * promotes the pending type, picks the child by index and caches it in mCurrent for onLayout and
 * getCurrentView. So getCurrentView and getCurrentViewType report the new state only after the
 * next measure pass, and four children must exist by then.
 */
package evvirel.commons.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * UI的加载View. 主要设计目的:
 * <p/>
 * <ol>
 * <li>
 * 任意UI都能使用LoadingView来包装自己. PS: 与FrameLayout有区别: <br/>
 * FrameLayout: 给内部的所有child View设置一样的宽高属性. 导致加载过程中, 所有的内容(View)都会展示. <br/>
 * LoadingView: 则是在加载中的时候只展示加载中的内容. 支持: 加载中/有内容/为空/出现错误
 * </li>
 * <li>
 * 直接继承于ViewGroup, 不破坏原有的一些特性, 例如ViewGroup的LayoutParams类型.
 * </li>
 * <li>
 * 为满足View/ViewGroup的广泛通用, 不依赖子类的实现, 没有使用父类LayoutParams的特殊类型(例如:LinearLayout.LayoutParams). PS. 尽量通用.
 * </li>
 * <li>
 * 只测量和布局当前显示的子View. 其他子View的边界被置为0.
 * </li>
 * </ol>
 */
public class LoadingView extends ViewGroup {
    /**
     * Type whose child is currently measured and laid out; null until the first onMeasure, which
     * defaults it to LOADING.
     */
    private ViewType mType;
    /**
     * Pending type written by the show methods and cleared in onMeasure, so several show calls
     * before one layout pass keep only the last one.
     */
    private ViewType mTargetType;

    /**
     * Child picked in the last onMeasure; onLayout compares each child against it by identity.
     */
    private View mCurrent;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Nothing visible changes here; the request is applied when the resulting measure pass
     * promotes mTargetType.
     */
    public void showLoading() {
        mTargetType = ViewType.LOADING;
        requestLayout();
    }

    public void showContent() {
        mTargetType = ViewType.CONTENT;
        requestLayout();
    }

    public void showEmpty() {
        mTargetType = ViewType.EMPTY;
        requestLayout();
    }

    public void showError() {
        mTargetType = ViewType.ERROR;
        requestLayout();
    }

    /**
     * Null before the first measure pass, and after a show call it still returns the previous
     * child until the view is measured again.
     */
    public View getCurrentView() {
        return mCurrent;
    }

    public ViewType getCurrentViewType() {
        return mType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child index encodes the state (0 loading, 1 content, 2 empty, 3 error), so any other
        // count would break the index mapping below.
        if (getChildCount() != 4) {
            throw new IllegalStateException("LoadingView child count should be 4." +
                    "There are loading/content/empty/error in order.");
        }

        // Promoting the pending type here rather than in the show methods keeps mType and mCurrent
        // consistent with what was last measured.
        if (mTargetType != null) {
            mType = mTargetType;
            mTargetType = null;
        }

        // default type is LOADING.
        if (mType == null) {
            mType = ViewType.LOADING;
        }

        switch (mType) {
            case LOADING:
                mCurrent = getChildAt(0);
                break;
            case CONTENT:
                mCurrent = getChildAt(1);
                break;
            case EMPTY:
                mCurrent = getChildAt(2);
                break;
            case ERROR:
                mCurrent = getChildAt(3);
                break;
            default:
                break;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        Integer calWidthSize = null;
        Integer calHeightSize = null;

        int childWidthSpec, childHeightSpec;
        // Only the visible child's own LayoutParams drive measurement; the hidden children are
        // never measured.
        final ViewGroup.LayoutParams childParams = mCurrent.getLayoutParams();
        // An exact parent size is taken as is and forced on the child minus padding; for example,
        // 400 wide with 16 + 16 padding gives the child exactly 368.
        if (widthMode == MeasureSpec.EXACTLY) {
            calWidthSize = widthSize;
            childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - paddingLeft - paddingRight, MeasureSpec.EXACTLY);
        } else {
            // Otherwise MATCH_PARENT and WRAP_CONTENT both let the child size itself within the
            // space left after padding (AT_MOST), or pass the unbounded spec straight through,
            // while a fixed pixel width is applied exactly.
            if (childParams.width == LayoutParams.MATCH_PARENT || childParams.width == LayoutParams.WRAP_CONTENT) {
                if (widthMode == MeasureSpec.UNSPECIFIED) {
                    childWidthSpec = widthMeasureSpec;//没有固定界限, 以默认结果显示.
                } else {
                    childWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - paddingLeft - paddingRight, MeasureSpec.AT_MOST);
                }
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.EXACTLY);
            }
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            calHeightSize = heightSize;
            childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - paddingTop - paddingBottom, MeasureSpec.EXACTLY);
        } else {
            if (childParams.height == LayoutParams.MATCH_PARENT || childParams.height == LayoutParams.WRAP_CONTENT) {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeightSpec = heightMeasureSpec;//没有固定界限, 以默认结果显示.
                } else {
                    childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - paddingTop - paddingBottom, MeasureSpec.AT_MOST);
                }
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(childParams.height, MeasureSpec.EXACTLY);
            }
        }
        mCurrent.measure(childWidthSpec, childHeightSpec);

        // If the parent did not fix this view's size, the size becomes the child's measured size
        // plus padding, raised to the suggested minimum and then capped by an AT_MOST limit.
        boolean shouldMeasureChildAgain = false;
        if (calWidthSize == null) {
            int tempWidthSize = mCurrent.getMeasuredWidth() + paddingLeft + paddingRight;
            calWidthSize = Math.max(tempWidthSize, getSuggestedMinimumWidth());
            // Example: child 100 + padding 20 = 120 and minimum 200 gives 200; under AT_MOST 150
            // it is capped to 150, which still differs from 120, so the child is remeasured
            // exactly at 150 - 20 = 130 to fill this view.
            if (calWidthSize != tempWidthSize) {
                if (widthMode == MeasureSpec.AT_MOST && calWidthSize > widthSize) {
                    calWidthSize = widthSize;
                }

                if (calWidthSize != tempWidthSize) {
                    shouldMeasureChildAgain = true;
                    childWidthSpec = MeasureSpec.makeMeasureSpec(calWidthSize - paddingLeft - paddingRight, MeasureSpec.EXACTLY);
                }
            }
        }
        if (calHeightSize == null) {
            int tempHeightSize = mCurrent.getMeasuredHeight() + paddingTop + paddingBottom;
            calHeightSize = Math.max(tempHeightSize, getSuggestedMinimumHeight());
            if (calHeightSize != tempHeightSize) {
                if (heightMode == MeasureSpec.AT_MOST && calHeightSize > heightSize) {
                    calHeightSize = heightSize;
                }

                if (calHeightSize != tempHeightSize) {
                    shouldMeasureChildAgain = true;
                    childHeightSpec = MeasureSpec.makeMeasureSpec(calHeightSize - paddingTop - paddingBottom, MeasureSpec.EXACTLY);
                }
            }
        }

        // The child is remeasured only when the minimum changed a size, so in the common case it
        // is measured once.
        if (shouldMeasureChildAgain) {
            mCurrent.measure(childWidthSpec, childHeightSpec);
        }

        setMeasuredDimension(calWidthSize, calHeightSize);
    }

    /**
     * The visible child is placed at the top-left padding corner at its measured size, with no
     * centring or gravity.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == mCurrent) {
                child.layout(paddingLeft, paddingTop, paddingLeft + child.getMeasuredWidth(),
                        paddingTop + child.getMeasuredHeight());
            } else {
                // Setting the bounds directly, without layout(), leaves the hidden children an
                // empty area that takes no space; their visibility flag is left as it was.
                child.setLeft(0);
                child.setRight(0);
                child.setTop(0);
                child.setBottom(0);
            }
        }
    }

    /**
     * The constant order matches the child indexes used in onMeasure.
     */
    public enum ViewType {LOADING, CONTENT, EMPTY, ERROR}
}
