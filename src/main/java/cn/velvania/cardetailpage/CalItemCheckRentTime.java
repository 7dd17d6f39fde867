/*
 * Holds one month's grid adapter with a row type that AdapterLvCheckRentTime switches on;
 * TYPE_CALENDAR is the default and only defined type.
 */
package cn.velvania.cardetailpage;

public class CalItemCheckRentTime {
	public static final int TYPE_CALENDAR = 0;
	private AdapterCheckRentTime mAdapter;
	private int mItemType = TYPE_CALENDAR;

	public CalItemCheckRentTime(AdapterCheckRentTime adapter) {
		this.mAdapter = adapter;
	}

	public void setItemType(int type) {
		this.mItemType = type;		
	}
	
	public int getItemType() {
		return this.mItemType;
	}
	
	public AdapterCheckRentTime getAdapter() {
		return this.mAdapter;
	}

}
