/*
 * A static registry of activities in one flow. Without a remove method, an activity stays listed
 * until finishAll finishes every one not already finishing and clears the list; isContainAct
 * reports whether it is listed.
 */
package cn.velvania.commonutil.activitylist;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 注册流程中的界面，注册登录成功后一起关闭
 */
public class ActivityRegLine {
	private static List<Activity> mActivityList = new LinkedList<Activity>();

	public static boolean isContainAct(Activity activity) {
		return mActivityList.contains(activity);
	}

	public static void addActivity(Activity activity) {
		// The contains check keeps each activity in the list at most once.
		if (!mActivityList.contains(activity))
			mActivityList.add(activity);
	}

	public static void finishAll() {
		for (Activity t_activity : mActivityList) {
			if (!t_activity.isFinishing())
				t_activity.finish();
		}
		mActivityList.clear();
	}
}
