/*
 * Draws a horizontal bar with evenly spaced numbered ticks and one round thumb, and turns touches
 * into a chosen tick index. A touch down starts a drag, moves update the free thumb position, and
 * lifting snaps it to the nearest tick and stores that index, which getRightIndex returns. Drawing
 * reads the free position while dragging and the stored tick otherwise, so the thumb slides
 * smoothly and then jumps to its tick.
 */
package cn.velvania.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of discrete ticks with one thumb, used for marks: tick i stands for the mark i + 1. The
 * thumb follows a drag or a tap and snaps to the nearest tick when the finger lifts.
 */
public class RangeBar extends View {
	private static final int TICK_COUNT = 5;
	private static final float DEFAULT_WIDTH_DP = 250;
	private static final float DEFAULT_HEIGHT_DP = 56;
	private static final float THUMB_RADIUS_DP = 10;

	/**
	 * Starts on the last tick, so before any touch the bar reports index 4, shown as mark 5.
	 */
	private int mRightIndex = TICK_COUNT - 1;
	private boolean mIsDragging = false;
	/**
	 * Valid only while mIsDragging is true; outside a drag the thumb is drawn at the stored tick
	 * instead.
	 */
	private float mThumbX;
	private float mDensity;
	private Paint mBarPaint;
	private Paint mActivePaint;
	private Paint mThumbPaint;
	private Paint mTextPaint;

	public RangeBar(Context context) {
		super(context);
		init(context);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBarPaint.setColor(Color.LTGRAY);
		mBarPaint.setStrokeWidth(3 * mDensity);
		mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mActivePaint.setColor(Color.rgb(0x17, 0x7e, 0xd6));
		mActivePaint.setStrokeWidth(3 * mDensity);
		mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mThumbPaint.setColor(Color.rgb(0x17, 0x7e, 0xd6));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextSize(12 * mDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The index of the tick the thumb rests on, from 0 to the tick count - 1.
	 */
	public int getRightIndex() {
		return mRightIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int t_width;
		int t_height;
		int t_defaultHeight = (int) (DEFAULT_HEIGHT_DP * mDensity);
		// Width uses the 250 dp default only when the parent sets no limit; otherwise it takes the
		// whole offered size, so AT_MOST fills the space it is given.
		switch (MeasureSpecMode.getMode(widthMeasureSpec)) {
			case UNSPECIFIED:
				t_width = (int) (DEFAULT_WIDTH_DP * mDensity);
				break;
			default:
				t_width = MeasureSpec.getSize(widthMeasureSpec);
				break;
		}
		switch (MeasureSpecMode.getMode(heightMeasureSpec)) {
			case EXACTLY:
				t_height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			// Height is capped by the default: at density 2, a 200 px limit gives min(112, 200) =
			// 112 px.
			case AT_MOST:
				t_height = Math.min(t_defaultHeight, MeasureSpec.getSize(heightMeasureSpec));
				break;
			default:
				t_height = t_defaultHeight;
				break;
		}
		setMeasuredDimension(t_width, t_height);
	}

	private float getBarLeft() {
		// Bar ends are inset by the thumb radius so the thumb drawn at either end stays inside the
		// view.
		return getPaddingLeft() + THUMB_RADIUS_DP * mDensity;
	}

	private float getBarRight() {
		return getWidth() - getPaddingRight() - THUMB_RADIUS_DP * mDensity;
	}

	private float getTickX(int index) {
		// Example: width 500 px, density 2 and no padding give bar ends 20 and 480, a spacing of
		// 115, and tick 2 at 250.
		return getBarLeft() + index * (getBarRight() - getBarLeft()) / (TICK_COUNT - 1);
	}

	private float clampX(float x) {
		return Math.max(getBarLeft(), Math.min(getBarRight(), x));
	}

	private int getNearestIndex(float x) {
		float t_tickDistance = (getBarRight() - getBarLeft()) / (TICK_COUNT - 1);
		// Clamps first, so a touch beyond an end picks that end's tick. With the numbers above, x
		// = 300 gives 280 / 115 = 2.43, rounded to index 2, and a point exactly midway rounds up.
		return Math.round((clampX(x) - getBarLeft()) / t_tickDistance);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float t_barY = getPaddingTop() + THUMB_RADIUS_DP * mDensity * 1.5f;
		float t_thumbX = mIsDragging ? mThumbX : getTickX(mRightIndex);
		float t_tickHalf = 4 * mDensity;

		canvas.drawLine(getBarLeft(), t_barY, getBarRight(), t_barY, mBarPaint);
		canvas.drawLine(getBarLeft(), t_barY, t_thumbX, t_barY, mActivePaint);
		for (int i = 0; i < TICK_COUNT; i++) {
			float t_x = getTickX(i);
			// Ticks at or left of the thumb take the active colour, matching the active stretch
			// drawn from the left end.
			canvas.drawLine(t_x, t_barY - t_tickHalf, t_x, t_barY + t_tickHalf, t_x <= t_thumbX ? mActivePaint : mBarPaint);
			canvas.drawText(String.valueOf(i + 1), t_x, t_barY + THUMB_RADIUS_DP * mDensity + mTextPaint.getTextSize() + 2 * mDensity, mTextPaint);
		}
		canvas.drawCircle(t_thumbX, t_barY, THUMB_RADIUS_DP * mDensity, mThumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a surrounding ScrollView from taking the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				mIsDragging = true;
				mThumbX = clampX(event.getX());
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mIsDragging) {
					mThumbX = clampX(event.getX());
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsDragging) {
					// On cancel the event's x is ignored and the last moved position is snapped
					// instead.
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						mThumbX = clampX(event.getX());
					}
					mRightIndex = getNearestIndex(mThumbX);
					mIsDragging = false;
					// Hands interception back to the parent once the drag ends.
					getParent().requestDisallowInterceptTouchEvent(false);
					invalidate();
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
