package cn.velvania.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A month grid placed inside a list row: it measures itself tall enough for all its rows, so the
 * row shows the whole month instead of a scrolling grid.
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
	}

	public CalendarGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int t_expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, t_expandSpec);
	}
}
