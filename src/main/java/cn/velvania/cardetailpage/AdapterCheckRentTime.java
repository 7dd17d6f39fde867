/*
 * Builds and renders one month as a 42-cell calendar grid. The constructor turns the requested
 * year and month into a valid month. getAllDaysOfOneMonth then fetches the month length, the
 * weekday of day 1 and the previous month's length. setEveryDayToArray fills mDayItemArr with
 * trailing days of the previous month, this month's days and leading days of the next, each
 * holding a Gregorian day, a lunar string and a Date. getView colours each cell from that array,
 * today's date and the shared list of marked day strings, while the show-year and show-month
 * values set during the fill give the list adapter its row title.
 */
package cn.velvania.cardetailpage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.calendar.CalendarLunar;
import cn.velvania.calendar.ItemDayInfo;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.CompareUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 出租时间查看界面的gridview按钮适配器
 *
 */

public class AdapterCheckRentTime extends BaseAdapter {

	private static final String LOG_TAG = "SetRentableTimeAdapter";

	private Context mContext;

	private int mDaysCountOfMonth = 0; // 一个月的总天数
	private int mDayOfWeek = 0; // 一月第一天的星期几
	private int mDaysCountOfPreMonth = 0; // 上一个月的总天数
	private CalendarUtil mCalendarUtil = null; // 日历util
	private CalendarLunar mLunarCalendar = null; // 农历util

	private ItemDayInfo[] mDayItemArr; // 存放日历中一个月42天的实体的数组

	// 列表中的按钮总数
	private static final int GRIDVIEW_ITEM_COUNT = 42;

	private int mCurrentYear;
	private int mCurrentMonth;
	private int mCurrentDay;
	/**
	 * Index of the cell holding the system's today; -1 means the shown month does not contain
	 * today, so no cell gets the green background.
	 */
	private int mCurrentDayFlag = -1;

	private String mShowYear = "";
	private String mShowMonth = "";
	private String mAnimalsYear = "";
	private String mLeapMonth = "";
	private String mCyclical = "";
	private String mSysDate = "";
	private String mSys_year = "";
	private String mSys_month = "";
	private String mSys_day = "";
	private Boolean mLastDayOfMonthFlag = true;

	private Date mCurrentDate;

	private ArrayList<String> mRentableDayArrList; // 被预约的日期存放路径

	/**
	 * 获得系统当前时间
	 */
	public AdapterCheckRentTime() {
		// Today serves two uses: mCurrentDate drives the before and after checks in getView, and
		// the split mSys_* strings let setEveryDayToArray find today's cell.
		mCurrentDate = CalendarUtil.getCurrentDate();

		SimpleDateFormat t_dateFormat = new SimpleDateFormat("yyyy-M-d");
		mSysDate = t_dateFormat.format(mCurrentDate);

		mSys_year = mSysDate.split("-")[0];
		mSys_month = mSysDate.split("-")[1];
		mSys_day = mSysDate.split("-")[2];

		// Every cell gets an ItemDayInfo up front, so setEveryDayToArray only has to fill them in
		// place.
		mDayItemArr = new ItemDayInfo[GRIDVIEW_ITEM_COUNT];
		for (int temp = 0; temp < mDayItemArr.length; temp++) {
			mDayItemArr[temp] = new ItemDayInfo();
			mDayItemArr[temp].setIsSelected(false);
		}
	}

	public AdapterCheckRentTime(Context context, Resources rs, ArrayList<String> selectedDateArrayList,
			int jumpMonth,
			int jumpYear, int currentYear, int currentMonth, int currentDay) {
		// this() must run first so mDayItemArr and the system-date fields exist before
		// getAllDaysOfOneMonth fills them.
		this();

		Log.e(LOG_TAG, "currentYear = " + currentYear + ", currentMonth = " + currentMonth + ", currentDay = " + currentDay
				+ ", jumpMonth = " + jumpMonth + ", jumpYear = " + jumpYear);

		this.mContext = context;
		this.mCurrentYear = currentYear;
		this.mCurrentMonth = currentMonth;
		this.mCurrentDay = currentDay;
		this.mRentableDayArrList = selectedDateArrayList; // 因为不同月的入口，这里指向的是同一个数组。。。

		mCalendarUtil = new CalendarUtil();
		mLunarCalendar = new CalendarLunar();

		int t_stepYear = currentYear + jumpYear; //
		int p_stepMonth = currentMonth + jumpMonth;

		// Turns the offset month into a month from 1 to 12 plus its year: 13 gives month 1 of
		// currentYear + 1, and 24 takes the multiple-of-12 branch, giving month 12 of currentYear
		// + 1.
		if (p_stepMonth > 0) {
			// 往下一个月滑动
			if (p_stepMonth % 12 == 0) {
				t_stepYear = currentYear - 1 + p_stepMonth / 12; // 月份刚好为12的倍数的时候
				p_stepMonth = 12;
			} else {
				t_stepYear = currentYear + p_stepMonth / 12; // 年份增加
				p_stepMonth = p_stepMonth % 12; // 月份在1-12之间
			}
		} else {
			// 往上一个月滑动
			t_stepYear = currentYear - 1 + p_stepMonth / 12;
			// For zero or negative values Java's division and remainder round toward zero: 0 gives
			// month 12 of currentYear - 1, and -1 gives month 11 of currentYear - 1.
			p_stepMonth = p_stepMonth % 12 + 12;
			if (p_stepMonth % 12 == 0) {

			}
		}

		String t_currentYear = String.valueOf(t_stepYear); // 得到跳转到的年份

		String t_currentMonth = String.valueOf(p_stepMonth); // 得到跳转到的月份

		String t_currentDay = String.valueOf(currentDay); // 得到当前的日期

		getAllDaysOfOneMonth(Integer.parseInt(t_currentYear), Integer.parseInt(t_currentMonth));

	}

	@Override
	public int getCount() {

		return mDayItemArr.length; // 始终是42个gridview
	}

	@Override
	public Object getItem(int position) {
		// Returns only the position; cell data is read through getDateByClickItem and getClickDate
		// instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_grid, null);
		}

		TextView t_textView = (TextView) convertView.findViewById(R.id.tvtext); // 显示日期
		// getDayStr holds "day.lunar", so splitting on the escaped dot keeps only the Gregorian
		// day number; joined with the unpadded show year and month, day 7 of month 3 yields a key
		// ending in "-3-7", and list entries must use that same form to match.
		String t_str0 = mDayItemArr[position].getDayStr().split("\\.")[0]; // 取"."前面的公历日期这一段
		// 用已换算好的年月拼接，跨年时（如12月的下一个月）也能对上
		String t_current_date_str = mShowYear + "-" + mShowMonth + "-" + t_str0;

		SpannableString t_spanStr = new SpannableString(t_str0);// 创建一个
		t_spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, t_str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 加粗
		t_spanStr.setSpan(new RelativeSizeSpan(1.2f), 0, t_str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置字体大小（相对值）
																												// 参数表示为默认字体大小的多少倍
		t_textView.setText(t_spanStr);
		// Colours follow the order of the checks below, each later one overriding the earlier:
		// gray by default, black inside this month, gray again for days before today, white on
		// green for today, and black on red for listed later days of this month.
		t_textView.setTextColor(Color.GRAY);

		// 当前月份内的日期颜色与其他月份不同
		if (position < mDaysCountOfMonth + mDayOfWeek && position >= mDayOfWeek) {
			t_textView.setTextColor(Color.BLACK);
		}

		if (CompareUtil.isDate1BeforeDate2(mDayItemArr[position].getDate(), mCurrentDate)) {
			t_textView.setTextColor(Color.GRAY);
		}

		// 标记当前的日期
		if (mCurrentDayFlag == position) {
			Drawable t_drawable = new ColorDrawable(Color.rgb(51, 204, 153));
			convertView.setBackgroundDrawable(t_drawable);
			t_textView.setTextColor(Color.WHITE);
		}

		// 被预约的日期颜色不同
		if (mRentableDayArrList.size() > 0 && mRentableDayArrList.contains(t_current_date_str) &&
				CompareUtil.isDate1BeforeDate2(mCurrentDate, mDayItemArr[position].getDate()) &&
				position < mDaysCountOfMonth + mDayOfWeek && position >= mDayOfWeek) {
			// Only days inside this month and strictly after today are marked. Cells borrowed from
			// other months are left out because their key would carry this month's year and month.
			Drawable t_drawable = new ColorDrawable(Color.rgb(255, 0, 51));
			convertView.setBackgroundDrawable(t_drawable);
			t_textView.setTextColor(Color.BLACK);
		}

		return convertView;
	}

	/**
	 * 传入 需要显示日历的 年份和月份
	 * 
	 * @param t_stepYear
	 * @param t_currentMonth
	 */
	public void getAllDaysOfOneMonth(int t_stepYear, int t_currentMonth) {

		boolean t_isLeapyear = mCalendarUtil.isLeapYear(t_stepYear);// 检查是否为闰年

		mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, t_currentMonth);// 某月的总天数
		mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(t_stepYear, t_currentMonth);// 某月第一天的星期几
		mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, t_currentMonth - 1);// 上一个月的总天数

		// setEveryDayToArray reads the three counts just set, so it must run after them.
		setEveryDayToArray(t_stepYear, t_currentMonth);

	}

	private void setEveryDayToArray(int t_stepYear, int t_currentMonth) {
		int t_nextMonthDayIndex = 1;// “下一个月”的日期计数

		for (int i = 0; i < mDayItemArr.length; i++) {// 将一个42的格子逐个填充
			String t_day = "";
			String t_lunarDay = "";

			if (i < mDayOfWeek) { // 填充上一个月所占用的格子
				// First visible day of the previous month: with a 30-day previous month and
				// mDayOfWeek 3, temp is 28 and cells 0, 1 and 2 show 28, 29 and 30.
				int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;
				t_lunarDay = mLunarCalendar.getLunarDate(t_stepYear, t_currentMonth - 1, temp + i, false);
				mDayItemArr[i].setDayStr(temp + i + "." + t_lunarDay);

				Date t_date = CalendarUtil.getDateFromYearMonthDay(t_stepYear, t_currentMonth - 1, temp + i);
				mDayItemArr[i].setDate(t_date);

			} else if (i < mDaysCountOfMonth + mDayOfWeek) { // 填充本月所占用的格子
				// The day number is offset by the leading cells: with mDayOfWeek 3, cell 3 is day
				// 1 and cell 33 is day 31.
				t_day = String.valueOf(i - mDayOfWeek + 1);
				t_lunarDay = mLunarCalendar.getLunarDate(t_stepYear, t_currentMonth, i - mDayOfWeek + 1, false);

				mDayItemArr[i].setDayStr((i - mDayOfWeek + 1) + "." + t_lunarDay);

				Date t_date = CalendarUtil.getDateFromYearMonthDay(t_stepYear, t_currentMonth, (i - mDayOfWeek + 1));
				mDayItemArr[i].setDate(t_date);

				// 如果是系统今天的日期，标记
				if (mSys_year.equals(String.valueOf(t_stepYear)) && mSys_month.equals(String.valueOf(t_currentMonth)) && mSys_day.equals(t_day)) {
					// The comparison is done on strings; the "yyyy-M-d" format gives unpadded
					// parts, which match String.valueOf of the ints.
					mCurrentDayFlag = i;
				}

				// 设置界面中的那个中括号内的时间
				setShowYear(String.valueOf(t_stepYear));
				setShowMonth(String.valueOf(t_currentMonth));
				setAnimalsYear(mLunarCalendar.animalsYear(t_stepYear));
				setLeapMonth(mLunarCalendar.leapMonth == 0 ? "" : String.valueOf(mLunarCalendar.leapMonth));
				setCyclical(mLunarCalendar.cyclical(t_stepYear));
			} else {

				// Cells after the month restart at 1 in the next month: with 3 leading cells and
				// 31 days, cells 34 to 41 show days 1 to 8.
				t_lunarDay = mLunarCalendar.getLunarDate(t_stepYear, t_currentMonth + 1, t_nextMonthDayIndex, false);
				mDayItemArr[i].setDayStr(t_nextMonthDayIndex + "." + t_lunarDay);

				Date t_date = CalendarUtil.getDateFromYearMonthDay(t_stepYear, t_currentMonth + 1, t_nextMonthDayIndex);
				mDayItemArr[i].setDate(t_date);

				t_nextMonthDayIndex++;
			}
		}

	}

	public String getDateByClickItem(int position) {
		return mDayItemArr[position].getDayStr();
	}

	public Date getClickDate(int position) {
		return mDayItemArr[position].getDate();
	}

	public boolean getIsSelected(int position) {
		return mDayItemArr[position].getIsSelected();
	}

	public void setIsSelected(int position, boolean t_bool) {
		mDayItemArr[position].setIsSelected(t_bool);
	}

	/**
	 * 得到当前月的那个格子是第一个日期摆放的位置
	 * 
	 * @return
	 */
	public int getStartPositon() {
		// Index of day 1; a weekday value of 7 is mapped to 0 so the month starts in the first
		// column.
		return (7 == mDayOfWeek) ? 0 : mDayOfWeek;
	}

	/**
	 * 得到当前月最后一个日期摆放的格子位置
	 * 
	 * @return
	 */
	public int getEndPosition() {
		// Exclusive end: with mDayOfWeek 3 and 31 days it returns 34, one past the last day's cell
		// 33; with a weekday value of 7 it returns mDaysCountOfMonth.
		return (7 == mDayOfWeek) ? mDaysCountOfMonth : (mDayOfWeek + mDaysCountOfMonth);
	}

	public String getShowYear() {
		return mShowYear;
	}

	public void setShowYear(String mShowYear) {
		this.mShowYear = mShowYear;
	}

	public String getShowMonth() {
		return mShowMonth;
	}

	public void setShowMonth(String mShowMonth) {
		this.mShowMonth = mShowMonth;
	}

	public String getAnimalsYear() {
		return mAnimalsYear;
	}

	public void setAnimalsYear(String mAnimalsYear) {
		this.mAnimalsYear = mAnimalsYear;
	}

	public String getLeapMonth() {
		return mLeapMonth;
	}

	public void setLeapMonth(String mLeapMonth) {
		this.mLeapMonth = mLeapMonth;
	}

	public String getCyclical() {
		return mCyclical;
	}

	public void setCyclical(String mCyclical) {
		this.mCyclical = mCyclical;
	}

}
