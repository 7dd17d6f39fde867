/*
 * Holds the state of one calendar day cell: its date, the text shown for it and whether it is
 * selected. Until the setters are called these are null, null and false.
 */
package cn.velvania.calendar;

import java.util.Date;

public class ItemDayInfo {

    private boolean mIsSelected;
    private Date mDate;
    private String mDayStr;

    public void DayItem() {

    }

    public void setDayStr(String s) {

        mDayStr = s;
    }

    public String getDayStr() {

        return mDayStr;
    }

    public void setDate(Date d) {

        mDate = d;
    }

    public Date getDate() {

        return mDate;
    }

    public void setIsSelected(boolean bool) {

        mIsSelected = bool;
    }

    public boolean getIsSelected() {

        return mIsSelected;
    }
}
