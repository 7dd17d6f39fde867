/*
 * A static registry, separate from ActivityPayLine1, for closing a second group of flow activities
 * together: callers add or remove activities, and finishAll finishes each one not already
 * finishing, then empties the list.
 */
package cn.velvania.commonutil.activitylist;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 租车流程中的界面，付款成功后一起关闭
 */
public class ActivityPayLine2 {
	private static List<Activity> mActivityList = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		// The contains check keeps each activity in the list at most once.
		if (!mActivityList.contains(activity))
			mActivityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	public static void finishAll() {
		for (Activity t_activity : mActivityList) {
			if (!t_activity.isFinishing())
				t_activity.finish();
		}
		mActivityList.clear();
	}
}
