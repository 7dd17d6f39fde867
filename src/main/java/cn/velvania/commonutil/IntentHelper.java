/*
 * A process-wide hand-off map: one screen stores an object under a key and a later screen takes
 * it; a second read of the same key gives null.
 */
package cn.velvania.commonutil;

import java.util.HashMap;

/**
 * 界面之间传递对象：放入的对象被读取一次后即移除
 */
public class IntentHelper {
	private static final HashMap<String, Object> mObjectMap = new HashMap<String, Object>();

	public static synchronized void addObjectForKey(String key, Object object) {
		mObjectMap.put(key, object);
	}

	public static synchronized Object getObjectForKey(String key) {
		return mObjectMap.remove(key);
	}
}
