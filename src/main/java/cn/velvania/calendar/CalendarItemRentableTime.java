/*
 * Wraps one AdapterSetRentableTime for a calendar list entry, with an item type that starts as
 * TYPE_CALENDAR and can be changed afterwards.
 */
package cn.velvania.calendar;

public class CalendarItemRentableTime {

    public static final int TYPE_CALENDAR = 0;
    private AdapterSetRentableTime mAdapter;

    private int mItemType = TYPE_CALENDAR;

    public CalendarItemRentableTime(AdapterSetRentableTime adapter) {

        mAdapter = adapter;
    }

    public void setItemType(int type) {
        mItemType = type;
    }

    public int getItemType() {
        return mItemType;
    }

    public AdapterSetRentableTime getAdapter() {
        return mAdapter;
    }
}
