/*
 * Shows the current and next month as calendar grids that highlight the days found in a list of
 * day strings. onCreate reads that list from IntentHelper or, when the activity is recreated, from
 * the saved Bundle. It gives the same list to two AdapterCheckRentTime grids, and DecodeCalData
 * wraps them into rows for AdapterLvCheckRentTime. onSaveInstanceState stores the list again.
 */
package cn.velvania.cardetailpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import appceo.base2.R;

import cn.velvania.calendar.DecodeCalData;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.IntentHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ActivityCheckRentTime extends Activity {

	private static final String LOG_TAG = "SetRentableTimeActivity";
	private ListView mListView = null;

	private AdapterCheckRentTime mCalendarAdapterCurrentMonth = null;
	private AdapterCheckRentTime mCalendarAdapterNextMonth = null;
	/**
	 * Static and left at 0 here, so both adapters get no offset and the month they show comes from
	 * the month argument alone.
	 */
	private static int mJumpMonth = 0; // 每次滑动，增加或减去一个月,默认为0（即显示当前月）
	private static int mJumpYear = 0; // 滑动跨越一年，则增加或者减去一年,默认为0(即当前年)
	private int mCurrentYear = 0;
	private int mCurrentMonth = 0;
	private int mCurrentDay = 0;
	private String mCurrentDate = "";

	private ArrayList<String> mSelectedDaysList = new ArrayList<String>();
	ArrayList<String> mUnRentDayList;

	public ActivityCheckRentTime() {
		// Runs before onCreate, so today's year, month and day are ready when the adapters are
		// built there.
		Date date = CalendarUtil.getCurrentDate();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		mCurrentDate = sdf.format(date); // 当前日期

		mCurrentYear = Integer.parseInt(mCurrentDate.split("-")[0]); // 得到当前的年份
		mCurrentMonth = Integer.parseInt(mCurrentDate.split("-")[1]); // 得到本月
		mCurrentDay = Integer.parseInt(mCurrentDate.split("-")[2]); // 得到当前日期是哪天

	}

	/**
	 * 设置当前月份的显示view
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_check_rentabletime);

		mUnRentDayList = (ArrayList<String>) IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");
		// Must follow the IntentHelper read so that a saved list, when present, replaces it.
		tryToRecoverData(savedInstanceState);

		mCalendarAdapterCurrentMonth = new AdapterCheckRentTime(this, getResources(), mUnRentDayList, 
				mJumpMonth, mJumpYear, mCurrentYear, mCurrentMonth, mCurrentDay);
		// In December mCurrentMonth + 1 is 13, which the adapter's constructor wraps to month 1 of
		// mCurrentYear + 1.
		mCalendarAdapterNextMonth = new AdapterCheckRentTime(this, getResources(), mUnRentDayList, 
				mJumpMonth, mJumpYear, mCurrentYear, mCurrentMonth + 1, mCurrentDay);

		ArrayList<AdapterCheckRentTime> t_adapterlist = new ArrayList<AdapterCheckRentTime>();
		t_adapterlist.add(mCalendarAdapterCurrentMonth);
		t_adapterlist.add(mCalendarAdapterNextMonth);

		// 这里用自定义的adapter显示listview
		mListView = (ListView) findViewById(R.id.listview_outer_rentabletime);
		mListView.setAdapter(new AdapterLvCheckRentTime(this, DecodeCalData.getCalendarItemListCheckRentable(t_adapterlist), mSelectedDaysList));

		Button btn_cancel = (Button) findViewById(R.id.car_detail_close_rentable);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mUnRentDayList = savedInstanceState.getStringArrayList(UNRENT_DAYLIST);
		}
	}

	private static final String UNRENT_DAYLIST = "unrent_daylist";

	/**
	 * Pairs with tryToRecoverData under the same key so a recreated activity marks the same days.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putStringArrayList(UNRENT_DAYLIST, mUnRentDayList);
	}

}
