/*
 * Turns lists of adapters into lists of calendar items, one item per adapter in input order. There
 * is a separate static method for the check-rent-time kind and for the set-rentable-time kind.
 */
package cn.velvania.calendar;

import cn.velvania.cardetailpage.AdapterCheckRentTime;
import cn.velvania.cardetailpage.CalItemCheckRentTime;

import java.util.ArrayList;

public class DecodeCalData {

    public static ArrayList<CalItemCheckRentTime> getCalendarItemListCheckRentable(
            ArrayList<AdapterCheckRentTime> adapterlist) {

        ArrayList<CalItemCheckRentTime> resultsList = new ArrayList<CalItemCheckRentTime>();
        for (AdapterCheckRentTime listItem : adapterlist) {

            CalItemCheckRentTime t_item = new CalItemCheckRentTime(listItem);
            resultsList.add(t_item);
        }

        return resultsList;
    }

    /**
     * Same mapping for the rentable-time kind: an empty input list gives an empty result, and the
     * result size always equals the input size.
     */
    public static ArrayList<CalendarItemRentableTime> getCalendarItemListRentable
            (ArrayList<AdapterSetRentableTime> adapterlist) {

        ArrayList<CalendarItemRentableTime> resultsList = new ArrayList<CalendarItemRentableTime>();
        for (AdapterSetRentableTime listItem : adapterlist) {

            CalendarItemRentableTime t_item = new CalendarItemRentableTime(listItem);
            resultsList.add(t_item);
        }

        return resultsList;
    }
}
