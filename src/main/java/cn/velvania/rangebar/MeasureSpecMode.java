/*
 * Wraps the three Android View.MeasureSpec modes in an enum so measurement code can switch on a
 * type instead of raw ints.
 */
package cn.velvania.rangebar;

import android.view.View;

public enum MeasureSpecMode {
	
	AT_MOST(View.MeasureSpec.AT_MOST),
	EXACTLY(View.MeasureSpec.EXACTLY),
	UNSPECIFIED(View.MeasureSpec.UNSPECIFIED);
	
	private final int mModeValue;
	
	private MeasureSpecMode(int modeValue){
		mModeValue = modeValue;
	}

	public int getModeValue() {
		return mModeValue;
	}
	
	public static MeasureSpecMode getMode(int measureSpec) {
		
		final int modeValue = View.MeasureSpec.getMode(measureSpec);
		// Stays null only if the spec's mode bits match none of the three constants.
		MeasureSpecMode mode = null;
		for (MeasureSpecMode candidate : values()) {
			if (candidate.getModeValue() == modeValue) {
				mode = candidate;
				break;
			}
		}
		
		return mode;
	}
}
