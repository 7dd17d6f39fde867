/*
 * Shows this month and next month as day grids, lets the renter tap one day and pick an hour from
 * a spinner, and hands back the choice. The kind of time to set and the list of rented days come
 * in through IntentHelper. On confirm, a SelectedDateEntity replaces the "select_time" entry and
 * the activity finishes with RESULT_OK. Both grids share one click rule set and one highlighted
 * cell, so picking a day in either month clears the mark in the other. The kind, the rented days
 * and the chosen date survive recreation through the saved-instance bundle.
 */
package cn.velvania.renttime;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.calendar.CalendarGridView;
import cn.velvania.cardetailpage.AdapterCheckRentTime;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.IntentHelper;

import info.hoang8f.widget.FButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 租客设置取车或还车时间：在本月和下月的日历中选一天（已被租的日期不能选），再选一个整点
 * 结果以SelectedDateEntity放入IntentHelper的"select_time"
 */
public class ActivitySetRentTime extends Activity {
	private static final String LOG_TAG = "ActivitySetRentTime";
	private static final String TYPE_SET_START_TIME = "type_set_start_time";
	private static final String SELECT_TYPE = "select_type";
	private static final String UNRENT_DAYLIST = "unrent_daylist";
	private static final String SELECTED_DATE = "selected_date";

	private String mSelectType;
	private ArrayList<String> mUnRentDayList;
	private String mSelectedDate = "";
	private String mCurrentDate;
	private int mCurrentYear;
	private int mCurrentMonth;
	private int mCurrentDay;

	private TextView mSelectedDateView;
	private Spinner mHourSpinner;
	private View mSelectedCell;
	private Drawable mSelectedCellBg;

	/**
	 * Today's date is read once, when the activity object is built. The "yyyy-M-d" form has no
	 * leading zeros, and splitting on "-" gives year, month and day as integers.
	 */
	public ActivitySetRentTime() {
		Date date = CalendarUtil.getCurrentDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		mCurrentDate = sdf.format(date);
		mCurrentYear = Integer.parseInt(mCurrentDate.split("-")[0]);
		mCurrentMonth = Integer.parseInt(mCurrentDate.split("-")[1]);
		mCurrentDay = Integer.parseInt(mCurrentDate.split("-")[2]);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_renttime);

		// The same "select_time" key carries the requested kind in and, on confirm, the result
		// out, so the caller must read the result after this activity finishes.
		mSelectType = (String) IntentHelper.getObjectForKey("select_time");
		mUnRentDayList = (ArrayList<String>) IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");
		// Saved state overrides the IntentHelper values on recreation. The null check below runs
		// afterwards, so a missing list from either source becomes empty.
		tryToRecoverData(savedInstanceState);
		if (null == mUnRentDayList) {
			mUnRentDayList = new ArrayList<String>();
		}
		initAll();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mSelectType = savedInstanceState.getString(SELECT_TYPE);
			mUnRentDayList = savedInstanceState.getStringArrayList(UNRENT_DAYLIST);
			// After recreation the date label is restored from this value, but no grid cell is
			// highlighted until a new tap.
			mSelectedDate = savedInstanceState.getString(SELECTED_DATE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SELECT_TYPE, mSelectType);
		outState.putStringArrayList(UNRENT_DAYLIST, mUnRentDayList);
		outState.putString(SELECTED_DATE, mSelectedDate);
	}

	private void initAll() {
		TextView t_title = (TextView) findViewById(R.id.settime_title);
		// Any type other than the start type, null included, is treated as setting the return
		// time.
		if (TYPE_SET_START_TIME.equals(mSelectType)) {
			t_title.setText("设置取车时间");
		} else {
			t_title.setText("设置还车时间");
		}

		// 本月和下月（12月的下月由适配器换算为下一年1月）
		AdapterCheckRentTime t_adapterCurrent = new AdapterCheckRentTime(this, getResources(), mUnRentDayList,
				0, 0, mCurrentYear, mCurrentMonth, mCurrentDay);
		AdapterCheckRentTime t_adapterNext = new AdapterCheckRentTime(this, getResources(), mUnRentDayList,
				0, 0, mCurrentYear, mCurrentMonth + 1, mCurrentDay);
		addMonthView((TextView) findViewById(R.id.settime_month_current),
				(LinearLayout) findViewById(R.id.settime_grid_current), t_adapterCurrent);
		addMonthView((TextView) findViewById(R.id.settime_month_next),
				(LinearLayout) findViewById(R.id.settime_grid_next), t_adapterNext);

		mSelectedDateView = (TextView) findViewById(R.id.settime_selected_date);
		// An empty string means no day was tapped; confirm still sends it as "", and the label
		// tells the user today is then assumed.
		if (mSelectedDate.equals("")) {
			mSelectedDateView.setText("已选日期: 未选择（默认今天）");
		} else {
			mSelectedDateView.setText("已选日期: " + mSelectedDate);
		}

		ArrayList<String> t_hourList = new ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			t_hourList.add(String.format("%02d", i));
		}
		ArrayAdapter<String> t_hourAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, t_hourList);
		t_hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mHourSpinner = (Spinner) findViewById(R.id.settime_hour);
		mHourSpinner.setAdapter(t_hourAdapter);
		// Takes the second space-separated part of the current time string; the spinner starts on
		// the current hour only when that part matches one of "00" to "23".
		String t_currentHour = CalendarUtil.getCurrentTimeStr().split(" ")[1];
		mHourSpinner.setSelection(t_hourList.indexOf(t_currentHour));

		FButton t_btnConfirm = (FButton) findViewById(R.id.settime_confirm);
		t_btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hour is read at confirm time, so the spinner's shown choice is sent even if
				// it was never touched.
				String t_hour = (String) mHourSpinner.getSelectedItem();
				IntentHelper.addObjectForKey("select_time", new SelectedDateEntity(mSelectType, mSelectedDate, t_hour));
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void addMonthView(TextView monthView, LinearLayout gridBody, final AdapterCheckRentTime adapter) {
		monthView.setText(adapter.getShowYear() + "年" + adapter.getShowMonth() + "月");

		CalendarGridView t_gridView = new CalendarGridView(this);
		t_gridView.setNumColumns(7);
		t_gridView.setGravity(Gravity.CENTER_VERTICAL);
		t_gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		t_gridView.setVerticalSpacing(1);
		t_gridView.setHorizontalSpacing(1);
		t_gridView.setAdapter(adapter);
		t_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 只能选本月格子里的日期
				if (position < adapter.getStartPositon() || position >= adapter.getEndPosition()) {
					return;
				}
				Date t_date = adapter.getClickDate(position);
				if (CompareUtil.isDate1BeforeDate2(t_date, CalendarUtil.getCurrentDate())) {
					Toast.makeText(ActivitySetRentTime.this, "不能选择已经过去的日期", Toast.LENGTH_SHORT).show();
					return;
				}
				// Rented days are matched in the unpadded "yyyy-M-d" form, so the list must use
				// that same form; the stored choice below uses padded "yyyy-MM-dd" instead.
				String t_src_day = new SimpleDateFormat("yyyy-M-d").format(t_date);
				if (mUnRentDayList.contains(t_src_day)) {
					Toast.makeText(ActivitySetRentTime.this, "该日期已被租用，请选择其他日期", Toast.LENGTH_SHORT).show();
					return;
				}
				mSelectedDate = new SimpleDateFormat("yyyy-MM-dd").format(t_date);
				mSelectedDateView.setText("已选日期: " + mSelectedDate);

				// Puts back the background saved from the previously marked cell, then saves this
				// cell's background before painting it. Each cell therefore regains its own look
				// when the mark moves.
				if (mSelectedCell != null) {
					mSelectedCell.setBackgroundDrawable(mSelectedCellBg);
				}
				mSelectedCell = view;
				mSelectedCellBg = view.getBackground();
				view.setBackgroundDrawable(new ColorDrawable(Color.rgb(0x17, 0x7e, 0xd6)));
			}
		});
		gridBody.addView(t_gridView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
