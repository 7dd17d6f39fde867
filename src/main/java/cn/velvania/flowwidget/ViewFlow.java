/*
 * Child i is laid out from i*width to (i+1)*width, and scrollX alone decides what is visible, so
 * page p shows at scrollX = p*width. onInterceptTouchEvent decides when a horizontal drag starts.
 * onTouchEvent then scrolls directly while dragging and, on release, calls snapToScreen, which
 * starts a Scroller animation that computeScroll plays frame by frame. mCurrentScreen holds the
 * selected page. mNextScreen is set only while a snap animation is pending. Every adapter item is
 * inflated once in setAdapter and kept as a child; views are never recycled.
 */
package cn.velvania.flowwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * A horizontally paged view over an Adapter: every item is one page as wide as this view. A swipe
 * moves one page, a slow drag snaps to the page most in view, and setSelection jumps to a page.
 * The page is switched, and the listeners told, as soon as the finger lifts.
 */
public class ViewFlow extends AdapterView<Adapter> {
	/**
	 * Measured in pixels per second, because the velocity is computed in units of 1000 ms; the
	 * value is not scaled for density.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;

	private Adapter mAdapter;
	private int mCurrentScreen = 0;
	/**
	 * snapToScreen sets this, and computeScroll clears it once the animation ends. setAdapter and
	 * setSelection also clear it when they cut an animation short.
	 */
	private int mNextScreen = INVALID_SCREEN;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * This is the minimum horizontal finger travel before a move counts as a drag.
	 */
	private int mTouchSlop;
	private int mMaximumVelocity;
	/**
	 * During a drag this is updated on every move, so each move scrolls only by the distance since
	 * the previous event.
	 */
	private float mLastMotionX;
	/**
	 * This flag is shared by onInterceptTouchEvent and onTouchEvent, so a drag detected in either
	 * one carries over to the other.
	 */
	private boolean mIsBeingDragged = false;
	private ViewSwitchListener mViewSwitchListener;
	private FlowIndicator mIndicator;

	/**
	 * Told the page that became current and its position in the adapter.
	 */
	public static interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		ViewConfiguration t_configuration = ViewConfiguration.get(context);
		mTouchSlop = t_configuration.getScaledTouchSlop();
		mMaximumVelocity = t_configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Builds one page per item and shows the first.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout();
		// Stopping any running animation keeps computeScroll from moving the freshly reset view.
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		mCurrentScreen = 0;
		scrollTo(0, 0);
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Passing null as convertView means every page is built now and held in memory for
				// the view's lifetime.
				View t_page = mAdapter.getView(i, null, this);
				// addViewInLayout with preventRequestLayout avoids one layout pass per child; the
				// single requestLayout below lays them all out.
				addViewInLayout(t_page, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		requestLayout();
		invalidate();
		// Only the indicator hears about page 0 here. switchTo is skipped when the position equals
		// mCurrentScreen, so the ViewSwitchListener is not called for the first page.
		if (mIndicator != null && getChildCount() > 0) {
			mIndicator.onSwitched(getSelectedView(), mCurrentScreen);
		}
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mCurrentScreen);
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentScreen;
	}

	/**
	 * Jumps to the page at position without animation.
	 */
	@Override
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		// Out-of-range positions are clamped. With 3 pages, 7 becomes 2 and -1 becomes 0.
		position = Math.max(0, Math.min(position, getChildCount() - 1));
		// Before the first layout getWidth is 0, so this scrolls to 0. onLayout then scrolls to
		// mCurrentScreen*width, so the jump still lands on the right page.
		scrollTo(position * getWidth(), 0);
		switchTo(position);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		// The indicator gets its back reference at once, so a null argument fails here.
		mIndicator.setViewFlow(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is forced to exactly this view's measured size, whatever its own layout
		// params say, so each page fills the view.
		int t_widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int t_heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(t_widthSpec, t_heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int t_width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			View t_child = getChildAt(i);
			t_child.layout(i * t_width, 0, (i + 1) * t_width, t_child.getMeasuredHeight());
		}
		// The scroll position is reset to the page only when no snap is animating, so a relayout
		// does not cut an animation short. This also keeps the same page in view after a width
		// change: on page 2, going from 720 to 1280 wide moves scrollX from 1440 to 2560.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * t_width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				// A finger landing while a snap is still animating counts as a drag at once, so
				// the gesture goes to this view instead of to a child.
				mIsBeingDragged = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Returning true once travel passes the slop takes the rest of the gesture from
				// the children. The start point is reset there, so the page does not jump by the
				// slop distance.
				if (!mIsBeingDragged && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mIsBeingDragged = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
			default:
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no pages, returning false means no further events of this gesture arrive.
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// Every event, including the down event, feeds the tracker, so the release velocity covers
		// the whole gesture.
		mVelocityTracker.addMovement(ev);
		float t_x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastMotionX = t_x;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && Math.abs(t_x - mLastMotionX) > mTouchSlop) {
					mIsBeingDragged = true;
					mLastMotionX = t_x;
				}
				if (mIsBeingDragged) {
					// Once dragging, the parent is asked not to intercept, so an enclosing
					// scroller cannot take over mid-swipe.
					getParent().requestDisallowInterceptTouchEvent(true);
					// Scrolling is clamped to the first and last pages with no overscroll. With 3
					// pages 720 wide, the maximum scrollX is 1440.
					int t_maxScrollX = (getChildCount() - 1) * getWidth();
					// A finger moving left makes t_x smaller, which raises scrollX and brings the
					// next page into view.
					int t_scrollX = (int) (getScrollX() + mLastMotionX - t_x);
					mLastMotionX = t_x;
					scrollTo(Math.max(0, Math.min(t_maxScrollX, t_scrollX)), 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					// This gives pixels per second, capped at the system's maximum fling velocity.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int t_velocityX = (int) mVelocityTracker.getXVelocity();
					// A positive velocity means the finger moved right, toward the previous page.
					// At 1500 px/s on page 2 this goes to page 1; on page 0 it falls through to
					// snapToDestination.
					if (t_velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
						snapToScreen(mCurrentScreen - 1);
					} else if (t_velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
						snapToScreen(mCurrentScreen + 1);
					} else {
						snapToDestination();
					}
				}
				// This also runs after a plain tap, so the tracker is always released when a
				// gesture ends.
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					snapToDestination();
				}
				endDrag();
				break;
			default:
				break;
		}
		// All events are consumed while pages exist, so this view keeps receiving the gesture.
		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToDestination() {
		int t_width = getWidth();
		// This rounds scrollX to the nearest page. At width 720, scrollX 1000 gives
		// (1000+360)/720=1 and scrollX 1100 gives 2.
		snapToScreen((getScrollX() + t_width / 2) / t_width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		int t_delta = whichScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel, so a full 720 px page takes 1440 ms and a zero delta
		// ends at once.
		mScroller.startScroll(getScrollX(), 0, t_delta, 0, Math.abs(t_delta) * 2);
		invalidate();
		// Switching before the animation runs means getSelectedItemPosition already reports the
		// target page while it slides in.
		switchTo(whichScreen);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame applies the Scroller position and requests another frame until
			// computeScrollOffset reports the animation done.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			mNextScreen = INVALID_SCREEN;
			// One final scroll to the exact page offset lands precisely on the selected page, even
			// if the width changed during the animation.
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
	}

	private void switchTo(int position) {
		// Listeners fire only when the page actually changes.
		if (position == mCurrentScreen) {
			return;
		}
		mCurrentScreen = position;
		View t_page = getChildAt(position);
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(t_page, position);
		}
		if (mIndicator != null) {
			mIndicator.onSwitched(t_page, position);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Every scroll change, including each drag step and animation frame, reaches the
			// indicator as raw pixel offsets.
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
