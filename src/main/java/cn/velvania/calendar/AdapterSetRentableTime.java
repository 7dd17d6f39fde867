/*
 * Backs one month's 42-cell grid in which days can be shown as marked for renting. The
 * constructors capture today's date, create 42 unselected ItemDayInfo slots and work out the
 * target year and month. getAllDaysOfOneMonth then fills each slot with a "day.lunar" string and a
 * Date, covering the previous month's tail, this month and the next month's head. getView paints
 * gray outside the month or before today, red for in-month days after today whose "year-month-day"
 * string is in mRentableDayArrList, and green for today, and it writes each cell's state back into
 * the slot's selected flag. The click listener in AdapterLvSetRentableTime reads and flips those
 * flags through getIsSelected and setIsSelected, within the range that getStartPositon and
 * getEndPosition give.
 */
package cn.velvania.calendar;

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

import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.CompareUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterSetRentableTime extends BaseAdapter {
	private static final String LOG_TAG = "AdapterSetRentableTime";	
	/**
	 * Six weeks of seven days; getCount returns this, so every month uses six rows.
	 */
	private static final int GRIDVIEW_ITEM_COUNT = 42;	
	/**
	 * Strings in unpadded year-month-day form; getView highlights days found here. The field holds
	 * the list it was given, not a copy.
	 */
	private ArrayList<String> mRentableDayArrList;
	private Context mContext;
	/**
	 * One slot per cell, holding the displayed day string, its Date and its selected flag.
	 */
	private ItemDayInfo[] mDayItemArr;
	private int mCurrentYear, mCurrentMonth;
	private int mDaysCountOfMonth = 0;                                                                     //某月的天数  
    private int mDayOfWeek = 0;                                                                           //某月第一天是星期几  
    private int mDaysCountOfPreMonth = 0;                                                                  //上一个月的总天数
	private CalendarUtil mCalendarUtil = null;														    //日历计算的工具类
	private CalendarLunar mLunarCalendar = null;	                                                  //中国农历计算
	
	/**
	 * Index of today's cell, or -1 when the shown month is not the current one.
	 */
	private int mCurrentDayFlag = -1;  //用于标记当天     标记当天的标志
	private String mShowYear = "";  //用于在头部显示的年份
	private String mShowMonth = "";  	//用于在头部显示的月份
	private String mAnimalsYear = ""; //生肖年
	private String mLeapMonth = "";  //闰哪一个月
	private String mCyclical = "";  //天干地支
	  //系统当期日期：yyyy-M-d 
	private String mSysDate = "";  
	private String mSys_year = "";  
	private String mSys_month = "";  
	private String mSys_day = "";  
	/**
	 * Set before any constructor body runs, so the no-argument constructor can format it. It is
	 * never reassigned, and it serves as today in every date comparison.
	 */
	private Date mCurrentDate = CalendarUtil.getCurrentDate();
	
	public AdapterSetRentableTime() {
		// The pattern is unpadded so that the split parts match String.valueOf of year, month and
		// day in setEveryDayToArray.
		SimpleDateFormat t_dateFormat = new SimpleDateFormat("yyyy-M-d");
		mSysDate = t_dateFormat.format(mCurrentDate);
		mSys_year = mSysDate.split("-")[0];
		mSys_month = mSysDate.split("-")[1];
		mSys_day = mSysDate.split("-")[2];
		mDayItemArr = new ItemDayInfo[GRIDVIEW_ITEM_COUNT];
		// Every slot exists and starts unselected before any month data is written, so getView and
		// the click handlers do not meet a null slot.
		for (int temp = 0; temp < mDayItemArr.length; temp++) {
			mDayItemArr[temp] = new ItemDayInfo();
			mDayItemArr[temp].setIsSelected(false);
		}
	}
	
	/**
	 * jumpMonth is a month offset from month_c; the target year comes from year_c and that total.
	 */
	public AdapterSetRentableTime(Context context, Resources rs, ArrayList<String> dayArrList,
			                                    int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
		this();
		mContext = context;
		mRentableDayArrList = dayArrList;
		
		mCalendarUtil= new CalendarUtil();
		mLunarCalendar = new CalendarLunar();
        
		int stepYear = year_c + jumpYear;
        int t_stepMonth = month_c + jumpMonth ;
        // Maps the month total to 1..12 using Java's truncating division: with year_c Y, 13 gives
        // Y+1 and month 1, 12 gives Y and 12, 0 gives Y-1 and 12, and -1 gives Y-1 and 11.
        if(t_stepMonth > 0){
            //往下一个月滑动
            if(t_stepMonth%12 == 0){
                stepYear = year_c + t_stepMonth/12 -1;
                t_stepMonth = 12;
            }else{
                stepYear = year_c + t_stepMonth/12;
                t_stepMonth = t_stepMonth%12;
            }      
        }else{
            //往上一个月滑动
            stepYear = year_c -1 + t_stepMonth/12;
            t_stepMonth = t_stepMonth%12 + 12;
            if(t_stepMonth%12 == 0){
                
            }
        }
		// Kept as ints because getView builds each cell's lookup string from them.
		mCurrentYear = stepYear;
		mCurrentMonth = t_stepMonth;
		String t_currentYear = String.valueOf(stepYear);  // 得到跳转到的年份
		String t_currentMonth = String.valueOf(t_stepMonth);  // 得到跳转到的月份 （jumpMonth为滑动的次数，每滑动一次就增加一月或减一月）
		String t_day_str = String.valueOf(day_c);  // 得到当前日期是哪天
       
       // Fills all 42 slots for the target month, before the grid ever asks for a cell.
       getAllDaysOfOneMonth(Integer.parseInt(t_currentYear), Integer.parseInt(t_currentMonth));  
	}
	
	
	@Override
	public int getCount() {
		return mDayItemArr.length;
	}

	@Override
	public Object getItem(int position) {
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
    	TextView t_textView = (TextView)convertView.findViewById(R.id.tvtext);	
    	
		// Only the solar day number is shown; the lunar part after the dot is stored but not
		// displayed here.
		String t_str0 = mDayItemArr[position].getDayStr().split("\\.")[0]; // 获取日
		// Built from the shown month for every cell, padding cells included; for example, month 3
		// and cell "5" give "<year>-3-5".
		String t_current_date_str = mCurrentYear + "-" + mCurrentMonth + "-" + t_str0;
		
		SpannableString t_spanStr = new SpannableString(t_str0);
		t_spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, t_str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//加粗
		t_spanStr.setSpan(new RelativeSizeSpan(1.2f), 0, t_str0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字体大小
		t_textView.setText(t_spanStr);    	
		t_textView.setTextColor(Color.GRAY);
		
	    // In-month cells turn black, while padding cells from neighbouring months keep the gray.
	    if (position < mDaysCountOfMonth + mDayOfWeek&& position >= mDayOfWeek) {                      //当前月信息显示  
            t_textView.setTextColor(Color.BLACK);                                                                //当月字体设黑  
	        if (position % 7 == 0 || position % 7 == 6) {
			}
        } 
	    // 控制日期 小于 现在时间的不会被选中;
	    if(CompareUtil.isDate1BeforeDate2(mDayItemArr[position].getDate(),mCurrentDate)){ 
	    	// Days that CompareUtil reports as before today go back to gray, whether they are in
	    	// the month or not.
	    	t_textView.setTextColor(Color.GRAY); 
	    }
	    // Red needs all four conditions: a non-empty list, the cell's string in it, the cell's
	    // date after today according to CompareUtil, and an in-month position. The test position >
	    // mDayOfWeek-1 is the same as position >= mDayOfWeek.
	    if(mRentableDayArrList.size()>0 &&
	       mRentableDayArrList.contains(t_current_date_str) && 
	       CompareUtil.isDate1BeforeDate2(mCurrentDate,mDayItemArr[position].getDate())&&
	       position < mDaysCountOfMonth + mDayOfWeek && position > mDayOfWeek-1){
	    	
	    	Drawable t_drawable = new ColorDrawable(Color.rgb(0xff, 0x00, 0x33));
			convertView.setBackgroundDrawable(t_drawable);
			t_textView.setTextColor(Color.BLACK); 
			//记录某一天 被选中;
			mDayItemArr[position].setIsSelected(true);
	    } else {
	    	// A recycled cell loses the red of the day it showed; the flag follows the list.
	    	convertView.setBackgroundDrawable(null);
	    	// Here the flag is taken from list membership alone, without the date and position
	    	// checks above.
	    	mDayItemArr[position].setIsSelected(mRentableDayArrList.contains(t_current_date_str));
	    }
        // Today's cell is checked last, so its green background and white text override the red
        // and gray set above.
        if (mCurrentDayFlag == position) {                                    //标记当前天  
        	Drawable t_drawable = new ColorDrawable(Color.rgb(0x33, 0xcc, 0x99));
			convertView.setBackgroundDrawable(t_drawable);
        	t_textView.setTextColor(Color.WHITE);  
        }
		return convertView;
	}

	   /**
	    * Must run before setEveryDayToArray, which reads the three counts stored here; the
	    * leap-year flag is only passed on to CalendarUtil.
	    */
	   public void getAllDaysOfOneMonth(int year, int month) {
	        boolean t_isLeapyear = mCalendarUtil.isLeapYear(year);                 //是否为闰年  
	        mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, month);  //某月的总天数  
	        mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(year, month);      //某月第一天为星期几  
	        mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, month - 1); //上一个月的总天数
			Log.d("DAY", t_isLeapyear + " ======  " + mDaysCountOfMonth + "  ============  "  
	        + mDayOfWeek + "  =========   " + mDaysCountOfPreMonth); 
			setEveryDayToArray(year, month);  
	    }  
	    
	    //将一个月中的每一天的值添加入数组mDayItemArr中
	    private void setEveryDayToArray(int year, int month) {  
	        int j = 1;
	        String lunarDate = "";
	        // Slot layout example: with mDayOfWeek 3, 31 days and 30 days in the previous month,
	        // slots 0 to 2 hold 28 to 30 of month - 1, slots 3 to 33 hold 1 to 31, and slots 34 to
	        // 41 hold 1 to 8 of month + 1.
	        for (int arrIndex = 0; arrIndex < mDayItemArr.length; arrIndex++) {	// 这一天的阳历 开始位置不是0，前一个月的结束 下一个月的开始
	        	if(arrIndex < mDayOfWeek){
					// 这一个月中没有的进行补位操作
					int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;  
					lunarDate = mLunarCalendar.getLunarDate(year, month - 1, temp + arrIndex, false);  
					mDayItemArr[arrIndex].setDayStr((temp + arrIndex) + "."+lunarDate);
					// Each slot also gets a Date so that getView and the click handler can compare
					// it with today.
					Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month-1, temp + arrIndex);
					mDayItemArr[arrIndex].setDate(t_date);
				} else if (arrIndex < mDaysCountOfMonth + mDayOfWeek) {// 这个月中的内容进行填充    
					String day = String.valueOf(arrIndex - mDayOfWeek + 1); // 得到的日期  
					lunarDate = mLunarCalendar.getLunarDate(year, month, arrIndex - mDayOfWeek + 1, false); 
					mDayItemArr[arrIndex].setDayStr((arrIndex - mDayOfWeek + 1) + "."+lunarDate);
					Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month, arrIndex - mDayOfWeek + 1);
					mDayItemArr[arrIndex].setDate(t_date);
					
					// 对于当前月才去标记当前日期
					if (mSys_year.equals(String.valueOf(year))  
							&& mSys_month.equals(String.valueOf(month))  
							&& mSys_day.equals(day)) {  
	                    // 标记当前日期
						mCurrentDayFlag = arrIndex;
						
					}
					// The header values are rewritten on each in-month pass with the same year and
					// month; leapMonth is read from the lunar object after this pass's
					// getLunarDate call.
					setShowYear(String.valueOf(year));  
					setShowMonth(String.valueOf(month));
					setAnimalsYear(mLunarCalendar.animalsYear(year));  
					setLeapMonth(mLunarCalendar.leapMonth == 0 ? "" : String.valueOf(mLunarCalendar.leapMonth));  
					setCyclical(mLunarCalendar.cyclical(year)); 
				} else { //  剩下的天数
					lunarDate = mLunarCalendar.getLunarDate(year, month + 1, j, false);  
					mDayItemArr[arrIndex].setDayStr(j + "."+lunarDate);
					Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month+1, j);
					mDayItemArr[arrIndex].setDate(t_date);
					// j counts next-month days from 1 and advances only in this branch.
					j++;
	            }  
	        }
	    }
	 
	/**
	 * GridView的Item点击事件用到的接口函数
	 * @param position
	 * @return
	 */	
    public String getDateByClickItem(int position) {
        // Returns the stored "day.lunar" string, not only the solar day number.
        return mDayItemArr[position].getDayStr();//这一天的阳历  
    }
    
    /**
	 * GridView的Item点击事件用到的接口函数
	 * @param position
	 * @return
	 */	
    public Date getClickDate(int position) {
        // Returns the Date stored by setEveryDayToArray; the list adapter formats it as yyyy-M-d
        // for its selected list.
        return mDayItemArr[position].getDate();//这一天的阳历  
    }
    /**
	 * GridView的Item点击事件用到的接口函数
	 * @param position
	 * @return
	 */	
    public boolean getIsSelected(int position) {
        // Reflects whichever came later: the last getView for this cell or the last setIsSelected
        // call.
        return mDayItemArr[position].getIsSelected();//这一天 是否被选中  
    }
    
    /**
	 * GridView的Item点击事件用到的接口函数
	 * @param position
	 * @param t_bool
	 */	
    public void setIsSelected(int position, boolean t_bool) {
    	mDayItemArr[position].setIsSelected(t_bool);//设置这一天是否被选中  
    }
    
    /**
     * 在点击gridView时，得到这个月中第一天的位置
     * 
     * @return
     */  
    public int getStartPositon() {//返回int值 该月第一天的索引值
        // First in-month index; a weekday value of 7 maps to 0.
        return  7 == mDayOfWeek ? 0 : mDayOfWeek ;  
    }  
  
    /**
     * 在点击gridView时，得到这个月结束的位置
     * 
     * @return
     */  
    public int getEndPosition() {  
        // Exclusive end: the click handler accepts start <= position < end, so a start of 3 and 31
        // days give positions 3 to 33.
        return  7 == mDayOfWeek ? mDaysCountOfMonth : mDayOfWeek + mDaysCountOfMonth ;  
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
