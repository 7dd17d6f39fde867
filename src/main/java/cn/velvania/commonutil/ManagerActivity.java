/*
 * Keeps one app-wide list of activities so they can all be closed at once. Callers register each
 * activity with addActivityToList and drop it with removeActivityFromList. finishAllActivities
 * then finishes any entry still running and kills this app's own process.
 */
package cn.velvania.commonutil;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class ManagerActivity extends Application {
	private List<Activity> mActivityList = new LinkedList<Activity>();
	private static volatile ManagerActivity mSingleInstance;
	
	private ManagerActivity() {}

	public static ManagerActivity getSingleInstance() {
		// Double-checked locking: the volatile field and the second null check under the class
		// lock make sure only one instance is ever created.
		if(mSingleInstance == null) {
			synchronized(ManagerActivity.class) {
				if(mSingleInstance == null)
					mSingleInstance = new ManagerActivity();
			}
		}

		return mSingleInstance;
	}
	
	public void addActivityToList(Activity pActivity) {
		mActivityList.add(pActivity);
	}

	public void removeActivityFromList(Activity pActivity) {
		mActivityList.remove(pActivity);
	}

	public void finishAllActivities() {
		for(Activity tmpActivity : mActivityList) {
			if(!tmpActivity.isFinishing()) {
				tmpActivity.finish();
			}
		}

		int t_pid = android.os.Process.myPid();
		if(t_pid != 0) {
			android.os.Process.killProcess(t_pid);
		}
	}
}
