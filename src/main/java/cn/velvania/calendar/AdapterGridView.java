/*
 * Feeds a 42-cell month grid. A constructor works out the target year and month. getCalendar asks
 * CalendarUtil for the month's length, its first weekday and the previous month's length. getweek
 * then fills mDisDaysArr with "day.lunar" strings for the previous month's tail, every day of this
 * month and the next month's head. getView splits each string back into its two parts, shows them
 * as two lines and colours the cell by whether it lies inside the month, in a weekend column or on
 * today. The system date is captured first by the no-argument constructor, which both other
 * constructors call through this(), so getweek can compare against it while filling.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdapterGridView extends BaseAdapter {
	private boolean mIsLeapyear = false;                                                               //是否为闰年  
    private int mDaysCountOfMonth = 0;                                                                     //某月的天数  
    private int mDayOfWeek = 0;                                                                           //某月第一天是星期几  
    private int mDaysCountOfPreMonth = 0;                                                                  //上一个月的总天数
	/**
	 * Always 42 entries, six weeks of seven days, each of the form "day.lunarText"; getCount
	 * reports this length, so the grid always shows six rows.
	 */
	private String[] mDisDaysArr = new String[42];                 									//得到42数字
    private CalendarUtil mCalendarUtil = null;														    //日历计算的工具类
	private CalendarLunar mLunarCalendar = null;	                                                  //中国农历计算
	private Resources mResources = null;  
	private Drawable mDrawable = null;  
	private String mCurrentYear = "";  
	private String mCurrentMonth = "";  
	private String mCurrentDay = "";    
	private Context mContext; 
	/**
	 * The pattern has no zero padding, so the parts split from mSysDate read like "3" and match
	 * String.valueOf(month) and String.valueOf(day) in getweek.
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-M-d");     // 日期格式
	/**
	 * Index in mDisDaysArr of today's cell, or -1 while the shown month is not the system month;
	 * only getweek sets it.
	 */
	private int mCurrentDayFlag = -1;  //用于标记当天     标记当天的标志
	private int[] schDateTagFlag = null;  //存储当月所有的日程日期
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
	  * Formats the moment of construction and splits it on "-" into year, month and day strings,
	  * which getweek later uses to find today's cell.
	  */
	 public AdapterGridView() {
	        Date date = new Date();
	        mSysDate = mSimpleDateFormat.format(date);
	        mSys_year = mSysDate.split("-")[0];
	        mSys_month = mSysDate.split("-")[1];
	        mSys_day = mSysDate.split("-")[2];
	    }
	
	/**
	 * jumpMonth is an offset in months from month_c, and the year is recomputed from year_c and
	 * that month total.
	 */
	public AdapterGridView(Context context, Resources rs, int jumpMonth, int jumpYear,
            int year_c, int month_c, int day_c) {
		this();
        mContext = context;
        mCalendarUtil = new CalendarUtil();
        mLunarCalendar = new CalendarLunar();
        mResources = rs;
        int stepYear = year_c + jumpYear;
        int stepMonth = month_c + jumpMonth ;
        // Maps the month total to 1..12 using Java's division, which truncates toward zero, and
        // remainder, which keeps the sign. With year_c Y: total 13 gives Y+1 and month 1; total 0
        // takes the else branch and gives Y-1 and 0%12+12 = 12; total -1 gives Y-1+0 and -1%12+12
        // = 11; total -13 gives Y-2 and 11.
        if(stepMonth > 0){
            //往下一个月滑动
            if(stepMonth%12 == 0){
                // A multiple of 12 means December of the year before the one the division implies,
                // hence the -1; for example, total 24 gives Y+1 and month 12.
                stepYear = year_c + stepMonth/12 -1;
                stepMonth = 12;
            }else{
                stepYear = year_c + stepMonth/12;
                stepMonth = stepMonth%12;
            }      
        }else{
            //往上一个月滑动
            stepYear = year_c -1 + stepMonth/12;
            stepMonth = stepMonth%12 + 12;
            if(stepMonth%12 == 0){
                
            }
        }

        mCurrentYear = String.valueOf(stepYear);  // 得到跳转到的年份
        mCurrentMonth = String.valueOf(stepMonth);  // 得到跳转到的月份
        mCurrentDay = String.valueOf(day_c);  // 得到当前的日期
        // The strings are parsed back to ints here, and getCalendar then fills the grid for the
        // target month.
        getCalendar(Integer.parseInt(mCurrentYear), Integer.parseInt(mCurrentMonth));
    }  
	 
    /**
     * Shows the given month directly, with no offset arithmetic; today's cell is still found from
     * the system date, not from day.
     */
    public AdapterGridView(Context context, Resources rs, int year, int month, int day) {
    	this();
    	mContext= context;
        this.mCalendarUtil= new CalendarUtil();
        this.mLunarCalendar = new CalendarLunar();
        this.mResources = rs; 
        this.mCurrentYear = String.valueOf(year);  // 得到当前的年份
        this.mCurrentMonth = String.valueOf(month);  // 得到本月
        this.mCurrentDay = String.valueOf(day);  // 得到当前日期是哪天
        getCalendar(Integer.parseInt(mCurrentYear), Integer.parseInt(mCurrentMonth));
    }

    @Override  
    public int getCount() {  
		// Always 42, whatever the month's length; cells outside the month are padding taken from
		// the neighbouring months.
		return mDisDaysArr.length; 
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
    	// Reuses a recycled cell view when one is given; otherwise it inflates item_calendar_grid
    	// without a parent.
    	if (convertView == null) {
    		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_grid, null);
    	}	
    	TextView textView = (TextView)convertView.findViewById(R.id.tvtext);	
    	
		// Splits the stored "day.lunar" entry on its dot: index 0 is the solar day number and
		// index 1 is the lunar text, so the lunar text must itself contain no dot.
		String str = mDisDaysArr[position].split("\\.")[0]; // 获取日
		String lunarStr = mDisDaysArr[position].split("\\.")[1]; // 获取农历
		SpannableString sp = new SpannableString(str + "\n" +lunarStr);
        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//加粗
        sp.setSpan(new RelativeSizeSpan(1.2f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字体大小
        if(lunarStr != null || lunarStr != ""){
        	// The end index is the stored entry's length. That works because its dot is replaced
        	// by exactly one newline, so both strings are the same length and the span covers only
        	// the lunar text. For example, entry "12.ab" has length 5 and the span runs from 3 to
        	// 5.
        	sp.setSpan(new RelativeSizeSpan(0.75f), str.length() + 1, mDisDaysArr[position].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		textView.setText(sp);    	
		// Gray is the default for padding cells from the previous and next month; the checks below
		// override it.
		textView.setTextColor(Color.GRAY);  
        
        // In-month cells fill the half-open range [mDayOfWeek, mDayOfWeek + mDaysCountOfMonth);
        // with mDayOfWeek 3 and 31 days, that is positions 3 to 33.
        if (position < mDaysCountOfMonth + mDayOfWeek&& position >= mDayOfWeek) {                      //当前月信息显示  
            textView.setTextColor(Color.BLACK);                                                                //当月字体设黑  
			mDrawable = new ColorDrawable(Color.rgb(0x17, 0x7e, 0xd6));
            
	        // Columns 0 and 6 of the seven-column grid get blue text; this check is reached only
	        // for in-month cells, so padding days stay gray.
	        if (position % 7 == 0 || position % 7 == 6) {                     //周末字体设蓝  
	            textView.setTextColor(Color.rgb(0x17, 0x7e, 0xd6));  
	            mDrawable = new ColorDrawable(Color.rgb(0x17, 0x7e, 0xd6));
			}
        } 
        // Today's cell gets the selected background and white text; this runs last, so it
        // overrides the colours set above.
        if (mCurrentDayFlag == position) {                                    //标记当前天  
            textView.setBackgroundResource(R.drawable.calendar_item_selected_bg); 
            textView.setTextColor(Color.WHITE);  
        }
        return convertView;  
    }  
    
	public void matchScheduleDate(int year, int month, int day) {  
	    
	}  
  
    /**
     * 点击每一个item时返回item中的日期
     * 
     * @param position
     * @return
     */  
    public String getDateByClickItem(int position) {  
        // Returns the whole "day.lunar" entry, not only the solar day number.
        return mDisDaysArr[position];//这一天的阳历  
    }  

    /**
     * Must run before getweek, which reads the four counts computed here; the leap-year flag is
     * passed to getDaysOfMonth for both this month and the previous one.
     */
    public void getCalendar(int year, int month) {
        mIsLeapyear = mCalendarUtil.isLeapYear(year);                 //是否为闰年  
        mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(mIsLeapyear, month);  //某月的总天数  
        mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(year, month);      //某月第一天为星期几  
        // Used only to number the leading padding cells.
        mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(mIsLeapyear, month - 1); //上一个月的总天数
		Log.d("DAY", mIsLeapyear + " ======  " + mDaysCountOfMonth + "  ============  "  
        + mDayOfWeek + "  =========   " + mDaysCountOfPreMonth); 
		getweek(year, month);  
    }  
    
    //将一个月中的每一天的值添加入数组mDisDaysArr中   
    private void getweek(int year, int month) {  
        int j = 1;
        String lunarDate = "";
        for (int i = 0; i < mDisDaysArr.length; i++) {
			// 这一天的阳历 开始位置不是0，前一个月的结束 下一个月的开始
			if(i < mDayOfWeek){
				// 这一个月中没有的进行补位操作
				int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;  
				// Leading cells count back from the previous month's end. With 30 days there and
				// mDayOfWeek 3, temp is 28, so cells 0, 1 and 2 hold 28, 29 and 30, each paired
				// with the lunar date for month - 1.
				lunarDate = mLunarCalendar.getLunarDate(year, month - 1, temp + i, false);  
				mDisDaysArr[i] = (temp + i) + "."+lunarDate;  
			} else if (i < mDaysCountOfMonth + mDayOfWeek) {// 这个月中的内容进行填充    
				// The day number is the offset from the first in-month cell plus one, so cell
				// mDayOfWeek is day 1.
				String day = String.valueOf(i - mDayOfWeek + 1); // 得到的日期  
				lunarDate = mLunarCalendar.getLunarDate(year, month, i - mDayOfWeek + 1, false); 
				mDisDaysArr[i] = i - mDayOfWeek + 1 + "."+lunarDate;
				
				// 对于当前月才去标记当前日期
				if (mSys_year.equals(String.valueOf(year))  
						&& mSys_month.equals(String.valueOf(month))  
						&& mSys_day.equals(day)) {  
                    // 标记当前日期
					mCurrentDayFlag = i;
					
				}
				// The header values are rewritten on every in-month pass with the same year and
				// month, so they are settled once the loop ends. leapMonth is read from the lunar
				// object after this pass's getLunarDate call.
				setShowYear(String.valueOf(year));  
				setShowMonth(String.valueOf(month));
				setAnimalsYear(mLunarCalendar.animalsYear(year));  
				setLeapMonth(mLunarCalendar.leapMonth == 0 ? "" : String.valueOf(mLunarCalendar.leapMonth));  
				setCyclical(mLunarCalendar.cyclical(year)); 
			} else { //  剩下的天数
				// Trailing cells restart at day 1 of the next month and count up with j until all
				// 42 slots are filled; with 31 days starting at position 3, positions 34 to 41
				// hold 1 to 8.
				lunarDate = mLunarCalendar.getLunarDate(year, month + 1, j, false);  
				mDisDaysArr[i] = j + "."+lunarDate;
				j++;
            }  
        }
        // Joins every entry with ":" only to log the whole grid under the DAYNUMBER tag.
        String daysStr = "";  
        for (int i = 0; i < mDisDaysArr.length; i++) {  
            daysStr = daysStr + mDisDaysArr[i] + ":";  
        }  
        Log.d("DAYNUMBER", daysStr); 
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

	public int getStartPositon() {
		   // Index of the first in-month cell; a weekday value of 7 is treated as column 0.
		   return  7 == mDayOfWeek ? 0 : mDayOfWeek ;  
	}  
		  
	public int getEndPosition() {  
	    // Exclusive end of the in-month range, so start <= position < end picks the real days of
	    // this month; for example, a start of 3 and 31 days give 34.
	    return  7 == mDayOfWeek ? mDaysCountOfMonth : mDayOfWeek + mDaysCountOfMonth ;  
	}



}
