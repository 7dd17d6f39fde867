/*
 * Binds the outer ListView, whose rows each hold one month. A TYPE_CALENDAR row inflates
 * item_rentable_list once. On every bind it builds a fresh CalendarGridView for the item's
 * AdapterCheckRentTime, swaps it into the row's ViewFlipper and sets the header from that
 * adapter's show-year and show-month. For other item types convertView is returned untouched.
 */
package cn.velvania.cardetailpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import appceo.base2.R;

import cn.velvania.calendar.CalendarGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView的显示控制类
 */
public class AdapterLvCheckRentTime extends BaseAdapter {
	private String LOG_TAG = "CarsListAdapter";

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	private List<CalItemCheckRentTime> mCalendarItemList;
	private ArrayList<String> mSelectedDaysList;

	public AdapterLvCheckRentTime(Context context, List<CalItemCheckRentTime> calendarItemArrayList, ArrayList<String> selectedDateArrayList) {
		mLayoutInflater = LayoutInflater.from(context);
		this.mCalendarItemList = calendarItemArrayList;
		this.mSelectedDaysList = selectedDateArrayList;
		this.mContext = context;

	}

	@Override
	public int getCount() {
		return mCalendarItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCalendarItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated only once. A recycled view is bound again to this position.
		CalItemCheckRentTime t_item = mCalendarItemList.get(position);

		AdapterCheckRentTime t_adapter = null;

		// The item type decides how the row is bound; only TYPE_CALENDAR gets a layout here.
		switch (t_item.getItemType()) {
			case CalItemCheckRentTime.TYPE_CALENDAR:
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.item_rentable_list, null);
				}
				TextView t_textView = (TextView)
						convertView.findViewById(R.id.tv_current_month_rentable);

				// 显示出日历

				ViewFlipper t_viewFlipper = (ViewFlipper)
						convertView.findViewById(R.id.flipper_month_rentable);

				// The grid is recreated on each bind, so a recycled row always shows the month of
				// its current position.
				t_adapter = t_item.getAdapter();

				CalendarGridView t_gridView = getGridView(t_adapter);
				t_gridView.setAdapter(t_adapter);
				// Clearing first keeps the flipper at a single child, the grid for this position;
				// otherwise grids from earlier bindings would pile up.
				t_viewFlipper.removeAllViews(); // 清空原有的日历月份
				t_viewFlipper.addView(t_gridView); // 增加新的月份

				addTextToTopTextView(t_textView, t_adapter);

				break;
			default:
				break;
		}

		return convertView;

	}

	public void addTextToTopTextView(TextView view, AdapterCheckRentTime setAdapter) {

		StringBuffer textDate = new StringBuffer();

		// The title is the year, 年, the month, 月 and a tab, taken from the values the month
		// adapter recorded while filling its cells.
		textDate.append(setAdapter.getShowYear()).append("年").append(setAdapter.getShowMonth()).append("月").append("\t");

		view.setText(textDate);
	}

	private CalendarGridView getGridView(AdapterCheckRentTime setAdapter) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		CalendarGridView gridView = new CalendarGridView(mContext);
		// Seven columns hold one week per row, so the month adapter's 42 cells form six rows.
		gridView.setNumColumns(7);
		gridView.setColumnWidth(40);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		// A transparent selector hides the press highlight, so only the colours set in the month
		// adapter's getView show.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setLayoutParams(params);
		return gridView;
	}

}
