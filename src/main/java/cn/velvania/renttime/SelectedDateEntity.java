/*
 * Carries the result of one time pick: the constructor stores the kind, date and hour strings as
 * given, and the three getters return them unchanged. There are no setters, so a value is fixed
 * once built.
 */
package cn.velvania.renttime;

/**
 * 租车时间选择的结果
 * entityType为"type_set_start_time"或"type_set_end_time"，
 * selectedDate为"yyyy-MM-dd"，selectedHour为"HH"（与CalendarUtil.getCurrentTimeStr()的两段相同），未选时为""
 */
public class SelectedDateEntity {
	private String mEntityType;
	private String mSelectedDate;
	private String mSelectedHour;

	public SelectedDateEntity(String entityType, String selectedDate, String selectedHour) {
		mEntityType = entityType;
		mSelectedDate = selectedDate;
		mSelectedHour = selectedHour;
	}

	public String getEntityType() {
		return mEntityType;
	}

	public String getSelectedDate() {
		return mSelectedDate;
	}

	public String getSelectedHour() {
		return mSelectedHour;
	}
}
