/*
 * Lists months as rows, each holding its own AdapterSetRentableTime for a day grid that the user
 * taps to mark days. getView fills a row by building a fresh CalendarGridView for the row's
 * adapter, placing it in the row's ViewFlipper and writing the year and month header. Tapping a
 * day toggles its selected flag in that adapter and adds or removes the day's "yyyy-M-d" string in
 * mSelectedDaysList. That is the list the constructor was given, so the caller sees the choices in
 * its own list.
 */
package cn.velvania.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import appceo.base2.R;

import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.CompareUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdapterLvSetRentableTime extends BaseAdapter {
	private String LOG_TAG = "CarsListAdapter";

	private LayoutInflater mLayoutInflater;
	private List<CalendarItemRentableTime> mCalendarItemList;
	/**
	 * Holds the caller's list object itself, not a copy; clicks in every month's grid write to it.
	 */
	private ArrayList<String> mSelectedDaysList;
	private Context mContext;
	
	public AdapterLvSetRentableTime(Context context, List<CalendarItemRentableTime> itemList, ArrayList<String> arrayList) {
		mLayoutInflater = LayoutInflater.from(context);
		mCalendarItemList = itemList;
		mSelectedDaysList = arrayList;
		mContext = context;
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
		CalendarItemRentableTime t_item = mCalendarItemList.get(position);
	    // Only rows of TYPE_CALENDAR are filled; any other type returns convertView unchanged.
	    switch (t_item.getItemType()) {
			case CalendarItemRentableTime.TYPE_CALENDAR:{
				// A recycled row is filled again with this position's month.
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(R.layout.item_rentable_list, null);
				}
				
				TextView t_textView;
				ViewFlipper t_viewFlipper;
				t_textView = (TextView) convertView.findViewById(R.id.tv_current_month_rentable);
				t_viewFlipper = (ViewFlipper)convertView.findViewById(R.id.flipper_month_rentable);
				
				AdapterSetRentableTime t_adapter = t_item.getAdapter();
				// A new grid is built on every call, so its click listener is bound to this row's
				// adapter even when the row view was recycled from another month.
				CalendarGridView t_gridView = getGridView(t_adapter);
				t_gridView.setAdapter(t_adapter);
		        //  创建你个CalendarGridView;
				t_viewFlipper.removeAllViews();
				// The flipper is cleared first so that a recycled row does not keep the previous
				// month's grid beside the new one.
				t_viewFlipper.addView(t_gridView);
		        //  将CalendarGridView加入到ViewFlipper中去;
			
				addTextToTopTextView(t_textView, t_adapter);
			}
			break;
		default:
			break;
		 }
		return convertView;
	}
	
	public void addTextToTopTextView(TextView view, AdapterSetRentableTime setAdapter){

		StringBuffer textDate = new StringBuffer();
		// The header reads the year, then 年, the month, then 月 and a tab, using the values the
		// adapter stored while filling its month.
		textDate.append(setAdapter.getShowYear()).append("年").append(  
		        setAdapter.getShowMonth()).append("月").append("\t");  
		view.setText(textDate);
	}
	
	private CalendarGridView getGridView(final AdapterSetRentableTime setAdapter) {  
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		CalendarGridView gridView= new CalendarGridView(mContext);
	    // Seven columns, one per weekday, to match the adapter's 42-cell layout; the column width
	    // is 40 pixels.
	    gridView.setNumColumns(7);  
	    gridView.setColumnWidth(40);
	    gridView.setGravity(Gravity.CENTER_VERTICAL);
	    //去除gridView点击效果
	    gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));  
	    gridView.setVerticalSpacing(1);
	    gridView.setHorizontalSpacing(1);
	    
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        @Override  
	        public void onItemClick(AdapterView<?> arg0, View arg1, int position,  
	                long arg3) {  
	            //在此得到每一个item的日期  
	        	int startPosition = setAdapter.getStartPositon();
	        	// Start and end bound the cells of the shown month, so padding days from
	        	// neighbouring months fall outside the range and ignore clicks.
	        	int endPosition = setAdapter.getEndPosition();
	        	Date t_date = setAdapter.getClickDate(position);
	        	
	        	// The pattern has no leading zeros on month and day, the same shape
	        	// AdapterSetRentableTime builds when it looks days up in its list.
	        	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d");
				String t_date_str = formatter.format(t_date);
	        	// 控制日期 小于 现在时间的不会被选中;
	        	if(startPosition <= position && position < endPosition&& 
	        			!CompareUtil.isDate1BeforeDate2(t_date, CalendarUtil.getCurrentDate())){
		        	// A selected day turns white, its flag clears and its string leaves the list;
		        	// an unselected day turns red, its flag is set and its string is added. add
		        	// runs only when the flag read false, and remove only when it read true.
		        	boolean t_bool = setAdapter.getIsSelected(position);
		    	
		    		Drawable t_drawable;
		        	if(true == t_bool){
		        		t_drawable = new ColorDrawable(Color.rgb(0xff, 0xff, 0xff));
		        		
		        		setAdapter.setIsSelected(position, false);
		        		mSelectedDaysList.remove(t_date_str);
		        	}else {
		        		t_drawable = new ColorDrawable(Color.rgb(0xff, 0x00, 0x33));
		        		setAdapter.setIsSelected(position, true);
		        		mSelectedDaysList.add(t_date_str);
					}
		        	// Only the tapped view is recoloured here; the adapter's getView sets the
		        	// backgrounds again on the next redraw.
		        	arg1.setBackgroundDrawable(t_drawable);
	        	}
	        }  
	    });  
	    gridView.setLayoutParams(params);
	    return gridView;  
	}

}
