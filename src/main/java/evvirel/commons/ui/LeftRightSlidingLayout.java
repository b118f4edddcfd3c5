/*
 * Hosts a left panel, an optional right panel and a main view, and slides main sideways to reveal
 * one panel at a time. onMeasure must run first: it picks the children by index and sizes the
 * panels from this layout's width. A ViewDragHelper lets only main be dragged, between -rangeRight
 * and rangeLeft. The callback moves both panels by the same dx and scales and fades the panels and
 * main from one progress fraction. On release, velocity and position pick openLeft, openRight or
 * close. Those three methods set the shared status (0 closed, 1 left open, 2 right open), which
 * onLayout and initShapes read to rebuild the resting state.
 */
package evvirel.commons.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import evvirel.commons.util.LogManager;

/**
 * 向左与向右滑动侧栏的容器
 * 
 * 子View须为2个（左侧栏、主界面）或3个（左侧栏、右侧栏、主界面）。
 */
public class LeftRightSlidingLayout extends ViewGroup {

	// min velocity of sliding to open panel.
	private static final int MIN_FLING_VELOCITY = 400;

	// 抽屉的状态标识
	private int status = 0;
	/**
	 * Created in the constructor with dragCallback; that field's initializer runs before the
	 * constructor body, so it is already non-null there.
	 */
	private ViewDragHelper dragHelper;
	// 左侧栏、主界面、右侧栏
	private View left, main, right;
	
	// 抽屉打开时，左边、右边露出的宽度比例
	private final float ratioLeft = 0.7f, ratioRight = 0.3f;
	/**
	 * Pixel distances main slides right to show the left panel and left to show the right one, set
	 * in onMeasure; at a width of 1080 they are 756 and 324.
	 */
	private int rangeLeft, rangeRight;
	// mainLayout被缩小的比例
	private final float mainScaleRatio = 0.2f;
	// left-right被放大的比例
	private final float lrScaleRatio = 0.5f;

	/**
	 * maxDragRange is the largest single-axis distance from the down point during the gesture, and
	 * onViewReleased compares it with clickIgnoreRange to tell a tap from a drag.
	 */
	private float maxDragRange = 0.0f, mInitialMotionX, mInitialMotionY;
	/**
	 * 3dp rounded to pixels; at density 2 this is (int) 6.5 = 6.
	 */
	private int clickIgnoreRange;
	/** Listener with drawer events. */ // 抽屉状态监听事件
	private DragListener dragListener;

	// 阴影
	private Drawable shadowDrawable = null;
	// 阴影超出区域大小
	private int shadowOverRange = 0;

	public LeftRightSlidingLayout(Context context) {
		this(context, null);
	}

	public LeftRightSlidingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LeftRightSlidingLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		dragHelper = ViewDragHelper.create(this, 1.0f, dragCallback);
		final float density = context.getResources().getDisplayMetrics().density;
		// The minimum fling speed is given in dp per second and scaled to pixels, so slower
		// releases reach onViewReleased with xvel 0.
		final float minVel = MIN_FLING_VELOCITY * density;
		dragHelper.setMinVelocity(minVel);
		clickIgnoreRange = (int) (3 * density + 0.5f);
		// 启用自身绘制，以便在draw中绘制阴影
		setWillNotDraw(false);
	}

	/**
	 * The bounds are only set by initShapes and onViewPositionChanged, so a newly set drawable
	 * keeps its own bounds until the next changed layout or drag.
	 */
	public void setShadowDrawable(Drawable shadow, int overRange) {
		if (shadow == null)
			throw new NullPointerException();
		if (overRange <= 0)
			throw new IllegalArgumentException("overRange <= 0");
		shadowDrawable = shadow;
		shadowOverRange = overRange;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		// 宽高特殊值检测
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			// The sizes derive from this layout's own measured width, which an UNSPECIFIED spec
			// would not give.
			throw new IllegalStateException(
					"LeftRightSlidingLayout can not run at 'MeasureSpec.UNSPECIFIED' mode.");
		}

		// Child order fixes the roles: the left panel comes first and main last, and with three
		// children the right panel sits in the middle.
		int childCount = getChildCount();
		if (childCount == 2) {
			left = getChildAt(0);
			right = null;
			main = getChildAt(1);
		} else if (childCount == 3) {
			left = getChildAt(0);
			right = getChildAt(1);
			main = getChildAt(2);
		} else {
			throw new IllegalStateException(
					"LeftRightSlidingLayout can only has only 2 or 3 children.");
		}
		// Sets this layout's size from the specs, and the ranges below need that width, so this
		// must come before them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		rangeLeft = (int) (getMeasuredWidth() * ratioLeft);
		rangeRight = (int) (getMeasuredWidth() * ratioRight);

		// Main gets the full parent specs, while each panel is exactly as wide as its range.
		main.measure(widthMeasureSpec, heightMeasureSpec);
		left.measure(MeasureSpec.makeMeasureSpec(rangeLeft,MeasureSpec.EXACTLY), heightMeasureSpec);
		if (right != null) // 右侧栏可选
			right.measure(MeasureSpec.makeMeasureSpec(rangeRight,MeasureSpec.EXACTLY), heightMeasureSpec);
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// ViewDragHelper moves children with offsetLeftAndRight, so an unchanged layout re-applies
		// their current bounds to keep a drag or settle in place.
		if (changed) { // 尺寸或位置发生了变化，按当前状态重新布局
			if (status == 0) {
				// Closed: the left panel ends just off the left edge and the right panel starts
				// just off the right edge.
				left.layout(-left.getMeasuredWidth(), 0, 0, left.getMeasuredHeight());
				main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
				if (right != null)
					right.layout(main.getMeasuredWidth(), 0, main.getMeasuredWidth() + right.getMeasuredWidth(), right.getMeasuredHeight());
			} else if (status == 1) {
				left.layout(0, 0, left.getMeasuredWidth(), left.getMeasuredHeight());
				main.layout(left.getMeasuredWidth(), 0, left.getMeasuredWidth() + main.getMeasuredWidth(), main.getMeasuredHeight());
				if (right != null)
					right.layout(main.getRight(), 0, main.getRight() + right.getMeasuredWidth(), right.getMeasuredHeight());
			} else if (status == 2) {
				// Right open: everything shifts left by rangeRight, so the right panel fills the
				// last rangeRight pixels of the width.
				left.layout(- left.getMeasuredWidth() - rangeRight, 0, -rangeRight, left.getMeasuredHeight());
				main.layout(-rangeRight, 0, -rangeRight + main.getMeasuredWidth(), main.getMeasuredHeight());
				if (right != null)
					right.layout(main.getRight(), 0, main.getRight() + right.getMeasuredWidth(), right.getMeasuredHeight());
			}
			// The scales, alphas and translations are not part of layout, so they are set again
			// for the new resting position.
			initShapes();
		} else { // 保持当前位置
			left.layout(left.getLeft(), left.getTop(), left.getRight(), left.getBottom());
			main.layout(main.getLeft(), main.getTop(), main.getRight(), main.getBottom());
			if (right != null)
				right.layout(right.getLeft(), right.getTop(), right.getRight(), right.getBottom());
		}
		// Status 2 with no right panel has no valid position, so main and the left panel go back
		// to closed and the listener hears onClosed.
		if (right == null && status == 2) { // 没有右侧栏却处于右侧打开状态，强制关闭
			left.layout(-left.getMeasuredWidth(), 0, 0, left.getMeasuredHeight());
			main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
			status = 0;
			initShapes();
			if (dragListener != null)
				dragListener.onClosed();
		}
	}

	/**
	 * Sets each view's transforms to what onViewPositionChanged yields at fraction 0 (closed) or 1
	 * (panel open), so a fresh layout looks like a finished drag.
	 */
	private void initShapes() {
		if (status == 0) { // 抽屉关闭
			ViewCompat.setScaleX(main, 1f);
			ViewCompat.setScaleY(main, 1f);
			int mainLayoutWidth = main.getWidth();
			ViewCompat.setTranslationX(main, 0);

			// Equals rangeLeft * 0.5: a hidden left panel sits shifted 378px right at half scale
			// when rangeLeft is 756.
			ViewCompat.setTranslationX(left, rangeLeft * lrScaleRatio / 2 * 2);
			ViewCompat.setScaleX(left, lrScaleRatio);
			ViewCompat.setScaleY(left, lrScaleRatio);
			ViewCompat.setAlpha(left, 0f);
			if (right != null) {
				ViewCompat.setTranslationX(right, -(rangeRight * lrScaleRatio / 2 * 2));
				ViewCompat.setScaleX(right, lrScaleRatio);
				ViewCompat.setScaleY(right, lrScaleRatio);
				ViewCompat.setAlpha(right, 0f);
			}

			// 设置阴影
			if (shadowDrawable != null) {
				int mainLayoutHeight = main.getHeight();
				float curMainLayoutWidth = mainLayoutWidth;
				float curMainLayoutHeight = mainLayoutHeight;
				float shadowLeft = - shadowOverRange;
				float shadowTop = - shadowOverRange;
				float shadowWidth = curMainLayoutWidth + shadowOverRange * 2;
				float shadowHeight = curMainLayoutHeight + shadowOverRange * 2;
				// Closed: the shadow is main's own rectangle grown by shadowOverRange on every
				// side.
				shadowDrawable.setBounds((int) shadowLeft, (int) shadowTop,(int) (shadowLeft + shadowWidth), (int) (shadowTop + shadowHeight));
			} 
		} else if (status == 1) { // 左侧栏打开
			ViewCompat.setScaleX(main, 1f - mainScaleRatio);
			ViewCompat.setScaleY(main, 1f - mainScaleRatio);
			int mainLayoutWidth = main.getWidth();
			float transX = mainLayoutWidth * mainScaleRatio / 2;
			// With the default centre pivot, scaling by 0.8 pulls each edge in by width * 0.1. At
			// a width of 1080 that is 108, and this -108 shift brings main's visible left edge
			// back to rangeLeft, beside the left panel.
			ViewCompat.setTranslationX(main, -transX);
			
			ViewCompat.setTranslationX(left, 0);
			ViewCompat.setScaleX(left, 1f);
			ViewCompat.setScaleY(left, 1f);
			ViewCompat.setAlpha(left, 1f);
			if (right != null) {
				ViewCompat.setTranslationX(right, -(rangeRight * lrScaleRatio / 2 * 2));
				ViewCompat.setScaleX(right, lrScaleRatio);
				ViewCompat.setScaleY(right, lrScaleRatio);
				ViewCompat.setAlpha(right, 0f);
			}

			// 设置阴影
			if (shadowDrawable != null) {
				int mainLayoutHeight = main.getHeight();
				// 由于main大小为原来的0.8,因此两边要各小出10%
				float curMainLayoutWidth = mainLayoutWidth * (1 - mainScaleRatio);
				float curMainLayoutHeight = mainLayoutHeight * (1 - mainScaleRatio);
				// Main's visible left edge is rangeLeft here, as traced above, so the shadow
				// starts shadowOverRange before it.
				float shadowLeft = rangeLeft - shadowOverRange;
				float shadowTop = (mainLayoutHeight - curMainLayoutHeight) / 2 - shadowOverRange;
				float shadowWidth = curMainLayoutWidth + shadowOverRange * 2;
				float shadowHeight = curMainLayoutHeight + shadowOverRange * 2;
				shadowDrawable.setBounds((int) shadowLeft, (int) shadowTop,(int) (shadowLeft + shadowWidth), (int) (shadowTop + shadowHeight));
			} 
		} else if (status == 2) { // 右侧栏打开
			ViewCompat.setScaleX(main, 1f - mainScaleRatio);
			ViewCompat.setScaleY(main, 1f - mainScaleRatio);
			int mainLayoutWidth = main.getWidth();
			float transX = mainLayoutWidth * mainScaleRatio / 2;
			// Main is laid out at -rangeRight, and the +108 shift at a width of 1080 puts its
			// visible right edge at -324 + 108 + 108 + 864 = 756, the right panel's left edge.
			ViewCompat.setTranslationX(main, transX);
			
			ViewCompat.setTranslationX(left, rangeLeft * lrScaleRatio / 2 * 2);
			ViewCompat.setScaleX(left, lrScaleRatio);
			ViewCompat.setScaleY(left, lrScaleRatio);
			ViewCompat.setAlpha(left, 0f);
			if (right != null) {
				ViewCompat.setTranslationX(right, 0);
				ViewCompat.setScaleX(right, 1f);
				ViewCompat.setScaleY(right, 1f);
				ViewCompat.setAlpha(right, 1f);
			}
			// 设置阴影
			if (shadowDrawable != null) {
				int mainLayoutHeight = main.getHeight();
				// 由于main大小为原来的0.8,因此两边要各小出10%
				float curMainLayoutWidth = mainLayoutWidth * (1 - mainScaleRatio);
				float curMainLayoutHeight = mainLayoutHeight * (1 - mainScaleRatio);
				// Visible left edge of the scaled main: -rangeRight plus the shift plus the inset;
				// -324 + 108 + 108 = -108 at a width of 1080.
				float shadowLeft = -rangeRight + transX + (mainLayoutWidth - curMainLayoutWidth) / 2 - shadowOverRange;
				float shadowTop = (mainLayoutHeight - curMainLayoutHeight) / 2 - shadowOverRange;
				float shadowWidth = curMainLayoutWidth + shadowOverRange * 2;
				float shadowHeight = curMainLayoutHeight + shadowOverRange * 2;
				shadowDrawable.setBounds((int) shadowLeft, (int) shadowTop,(int) (shadowLeft + shadowWidth), (int) (shadowTop + shadowHeight));
			} 
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		boolean interceptTap = false; // 事件拦截标识
		final int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();
			mInitialMotionX = x;
			mInitialMotionY = y;
			// Each gesture starts a new tap-or-drag measurement.
			maxDragRange = 0.0f;
			// 抽屉打开时,按住了内容区,那么拦截down事件
			if (dragHelper.isViewUnder(main, (int) ev.getX(), (int) ev.getY())) {
				// A touch on main while a panel is open is taken even without a drag, so its
				// release reaches onViewReleased and a tap closes the panel.
				if (status == 0)
					interceptTap = false;
				else
					interceptTap = true ;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float x = ev.getX();
			final float y = ev.getY();
			final float adx = Math.abs(x - mInitialMotionX);
			final float ady = Math.abs(y - mInitialMotionY);
			final int slop = dragHelper.getTouchSlop();
			// 纵向滑动明显时不拦截touch事件
			if (adx > slop && ady > adx * 0.5f) {
				return false;
			}
			break;
		}
		}
		boolean interceptForDrag = false ;
		try{
			interceptForDrag = dragHelper.shouldInterceptTouchEvent(ev);
		}catch(ArrayIndexOutOfBoundsException e){
			LogManager.logE(LeftRightSlidingLayout.class,"internal bug in ViewDragHelper,this bug can be ignored in most cases.",e);
		}
		
		if(interceptForDrag && action==MotionEvent.ACTION_MOVE){
			// After a drag is claimed, tap distance in onTouchEvent is measured from the point
			// where the drag began.
			mInitialMotionX = ev.getX();
			mInitialMotionY = ev.getY() ;
		}
		
		return interceptForDrag || interceptTap ;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		final int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on a down outside main means this view gets no further events from
			// that gesture.
			if (!dragHelper.isViewUnder(main, (int) event.getX(), (int) event.getY()))
				return false; // 放过不属于主界面内容区的事件
			break;
		case MotionEvent.ACTION_MOVE:
			final float adx = Math.abs(event.getX() - mInitialMotionX);
			final float ady = Math.abs(event.getY() - mInitialMotionY);
			// The larger axis is used, so a tap that moves in either direction counts toward
			// maxDragRange.
			final float dragRange = (adx > ady ? adx : ady);
			if (dragRange > maxDragRange)
				maxDragRange = dragRange;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Pushes the range past clickIgnoreRange so a cancelled gesture is never read as a tap
			// on release.
			maxDragRange = clickIgnoreRange + 1;
			break;
		default:
			break;
		}
		try{
			dragHelper.processTouchEvent(event);
		}catch(ArrayIndexOutOfBoundsException e){
			LogManager.logE(LeftRightSlidingLayout.class,"internal bug in ViewDragHelper,this bug can be ignored in most cases.",e);
		}catch(IllegalArgumentException e){
			LogManager.logE(LeftRightSlidingLayout.class,"internal bug in ViewDragHelper,this bug can be ignored in most cases.",e);
		}
		// Every event that gets past the down check is consumed, so the helper sees the whole
		// gesture.
		return true;
	}

	public void draw(Canvas canvas) {
		// super.draw draws every child but main, because drawChild skips it. The shadow is then
		// drawn over the panels and main last, on top of both.
		super.draw(canvas);
		if (shadowDrawable != null)
			shadowDrawable.draw(canvas);
		super.drawChild(canvas, main, getDrawingTime());
	}

	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// main在draw中绘制于阴影之上，这里跳过
		if (child == main)
			return false;
		return super.drawChild(canvas, child, drawingTime);
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	@Override
	public void computeScroll() {
		// Advances a smoothSlideViewTo animation by one frame; each step moves main and so runs
		// onViewPositionChanged.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/** 关闭抽屉 */
	public void close() {
		// 1.拖拽View移动到目标位置
		if(main != null && dragHelper.smoothSlideViewTo(main, 0, 0)){
			// The slide also runs when status is already 0, which puts a partly dragged main back.
			ViewCompat.postInvalidateOnAnimation(this); // 请求拖拽刷新
		}
		// 2.更新状态
		if(status == 0)return ;
		// Status and the callback change when the slide starts, not when it ends, and nothing
		// fires if already closed.
		status = 0 ;
		// 3.抽屉的状态监听
		if (dragListener != null)dragListener.onClosed();
	}

	/** 开启左边的抽屉 */
	public void openLeft() {
		// 1.拖拽View移动到目标位置
		if(main != null && dragHelper.smoothSlideViewTo(main, rangeLeft, 0) ){
			// Slides main's left edge to rangeLeft, the resting position that onLayout uses for
			// status 1.
			ViewCompat.postInvalidateOnAnimation(this); // 请求拖拽刷新
		}
		// 2.更新状态
		if(status==1)return ;
		status = 1 ;
		// 3.抽屉的状态监听
		if (dragListener != null) dragListener.onOpenLeft();
	}

	/** 开启右边的抽屉 */
	public void openRight() {
		// Before the first measure main is null, and two children mean there is no right panel.
		if(main == null && getChildCount() == 2)return ;
		// 1.拖拽View移动到目标位置
		if(main != null){
			// Without a right panel there is nowhere to slide, so status stays as it is.
			if(right == null)return ;
			if(dragHelper.smoothSlideViewTo(main, -rangeRight,0)){
				ViewCompat.postInvalidateOnAnimation(this); // 请求拖拽刷新
			}
		}
		// 2.更新状态
		if(status==2)return ;
		// Before the first measure with three children, no slide runs; the status alone makes the
		// first layout place the right panel open.
		status = 2 ;
		// 3.抽屉的状态监听
		if (dragListener != null)dragListener.onOpenRight();
	}
	/* 拖拽抽屉的状态监听 */
	public interface DragListener {

		/**
		 * The left drawer was opened.
		 */
		void onOpenLeft();
		
		void  onOpenRight();

		/**
		 * The drawer was closed.
		 */
		void onClosed();
	}

	/**
	 * These reflect the target status, which is set as soon as an open or close begins.
	 */
	public boolean isClosed(){
		return status==0 ;
	}
	public boolean isOpenLeft(){
		return status==1 ;
	}
	public boolean isOpenRight(){
		return status==2 ;
	}
	

	private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {

		// 决定哪个View能被拖动：只有main
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only main is dragged; the panels follow it through onViewPositionChanged.
			return child == main;
		}
		
		// 返回水平方向的最大拖动范围
		@Override
		public int getViewHorizontalDragRange(View child) {
			// A non-zero horizontal range lets the helper treat horizontal moves as drags; the
			// larger range covers both directions.
			return rangeLeft > rangeRight ? rangeLeft : rangeRight ;
		}
		
		// 限制main在水平方向上的拖动位置
		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// 向右拖拽主层不超过左侧栏宽度
			if(left > rangeLeft)return rangeLeft;
			// 向左拖拽主层:如果右层没有,那么不能向左拖拽
			if(right == null){
				// With no right panel, main cannot move left of 0, so only the left panel can be
				// revealed.
				if(left < 0){
					return 0 ;
				}
			}else{
				if (left < -rangeRight){
					return -rangeRight ;
				}
			}
			// The allowed range is [-rangeRight, rangeLeft], or [0, rangeLeft] without a right
			// panel.
			return left;
		}
		
		
		/**
		 * 此方法在main的位置发生变化时调用,用于同步更新侧栏的位置、缩放、透明度以及阴影。
		 */
		@Override
		public void onViewPositionChanged(View changedView, int leftNum, int top,int dx, int dy) {
			// 侧栏随main同步移动
			left.offsetLeftAndRight(dx);
			// The panels move with main by the same dx, keeping their layout side by side with it.
			if (right != null) right.offsetLeftAndRight(dx);
			
			float fraction;
			boolean left_in = true; // true为左侧栏 ,false为右侧栏
			if (leftNum < 0) { // 右侧栏拖出
				// fraction runs from 0 (closed) to 1 (fully open) on whichever side main has moved
				// toward; leftNum 0 counts as the left side at fraction 0.
				fraction = -leftNum / (float)rangeRight; 
				left_in = false;
			} else {        // 左侧栏拖出
				fraction = leftNum / (float)rangeLeft;
			}
			// 开始缩小中心view
			final float scaleRatio = 1 - fraction * mainScaleRatio;
			ViewCompat.setScaleX(main, scaleRatio);
			ViewCompat.setScaleY(main, scaleRatio);
			int mainLayoutWidth = main.getWidth();
			float l_totalTrans  = (mainLayoutWidth * mainScaleRatio) / 2;
			// (w - w * scale) / 2 equals l_trans, so moving by it keeps main's visible near edge
			// exactly at leftNum while it shrinks; at a width of 1080 and fraction 0.5 that is 54.
			float l_trans = l_totalTrans * fraction;
			
			if(left_in){
				ViewCompat.setTranslationX(main, -l_trans);
				float totalTransX = rangeLeft * lrScaleRatio / 2 * 2;
				// At fraction 0.5 the left panel is shifted 189px, at scale 0.75 and alpha 0.5,
				// and it reaches 0px, 1.0 and 1.0 when fully open.
				float trans = totalTransX * (1 - fraction);
				ViewCompat.setTranslationX(left, trans);
				ViewCompat.setScaleX(left, lrScaleRatio + fraction * lrScaleRatio);
				ViewCompat.setScaleY(left, lrScaleRatio + fraction * lrScaleRatio);
				ViewCompat.setAlpha(left, fraction);
				// 设置阴影
				if (shadowDrawable != null) {
					int mainLayoutHeight = main.getHeight();
					float curMainLayoutWidth = mainLayoutWidth * scaleRatio;
					float curMainLayoutHeight = mainLayoutHeight * scaleRatio;
					// Simplifies to leftNum - shadowOverRange, because the inset and l_trans
					// cancel out.
					float shadowLeft = leftNum - l_trans + (mainLayoutWidth - curMainLayoutWidth) / 2 - shadowOverRange;
					float shadowTop = (mainLayoutHeight - curMainLayoutHeight) / 2 - shadowOverRange;
					float shadowWidth = curMainLayoutWidth + shadowOverRange * 2;
					float shadowHeight = curMainLayoutHeight + shadowOverRange * 2;
					shadowDrawable.setBounds((int) shadowLeft, (int) shadowTop,(int) (shadowLeft + shadowWidth), (int) (shadowTop + shadowHeight));
				} 
				
			}else{
				ViewCompat.setTranslationX(main, l_trans);
				float totalTransX = rangeRight * lrScaleRatio / 2 * 2;
				float trans = totalTransX * (1 - fraction);
				ViewCompat.setTranslationX(right, -trans);
				ViewCompat.setScaleX(right, lrScaleRatio + fraction * lrScaleRatio);
				ViewCompat.setScaleY(right, lrScaleRatio + fraction * lrScaleRatio);
				ViewCompat.setAlpha(right, fraction);
				
				// 设置阴影
				if (shadowDrawable != null) {
					int mainLayoutHeight = main.getHeight();
					float curMainLayoutWidth = mainLayoutWidth * scaleRatio;
					float curMainLayoutHeight = mainLayoutHeight * scaleRatio;
					float shadowLeft = leftNum + l_trans + (mainLayoutWidth - curMainLayoutWidth) / 2 - shadowOverRange;
					float shadowTop = (mainLayoutHeight - curMainLayoutHeight) / 2 - shadowOverRange;
					float shadowWidth = curMainLayoutWidth + shadowOverRange * 2;
					float shadowHeight = curMainLayoutHeight + shadowOverRange * 2;
					shadowDrawable.setBounds((int) shadowLeft, (int) shadowTop,(int) (shadowLeft + shadowWidth), (int) (shadowTop + shadowHeight));
				} 
			}
			// Moving the bounds alone does not redraw the shadow, because it is drawn in draw.
			invalidate(); // 重绘阴影
		}

		/**
		 * 松手时根据速度和main的位置决定打开哪个侧栏或关闭抽屉。
		 */
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Main's left edge after the drag: positive means the left panel shows, and zero or
			// negative means closed or the right panel shows.
			int left = main.getLeft();
			if (xvel > 0) { //向右快速扫动
				// A rightward fling from the right side or the closed position closes the drawer
				// rather than opening the left panel.
				if(left <= 0){ //右侧栏打开或关闭中，关闭
					close() ;
				}else{ //左侧栏露出，打开左侧栏
				   openLeft() ;
				}
			} else if (xvel < 0) { //向左快速扫动
				if(left <= 0){  //打开右侧栏
					openRight() ;
				}else{  //左侧栏露出，关闭
				    close() ;
				}
			} else { //缓慢滑动
				if(left> 0){  //左侧栏露出
					/** 1.检测是否为点击事件*/
					if(maxDragRange<=clickIgnoreRange){
						close() ;//点击时关闭
					}else{
						/** 2. 超过左侧栏宽度一半则打开 */
						if(left >= (rangeLeft/2)){  //打开左侧栏
					       openLeft() ;
						}else{  //关闭
						   close() ;
						}  
					}
				}else{ //右侧栏露出或关闭
					if(maxDragRange<=clickIgnoreRange){
					   close() ;//点击时关闭
					}else{
					   /** 超过右侧栏宽度一半则打开 */
					   if(-left >= (rangeRight/2 )){  
						   openRight() ;
					   }else{  //关闭
						   close() ;
					   }
					}
				}
			}
		}
	};
}
