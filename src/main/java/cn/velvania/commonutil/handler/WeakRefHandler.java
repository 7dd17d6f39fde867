/*
 * A main-thread Handler that holds its target only through a WeakReference, so queued messages do
 * not keep the target reachable. Subclasses handle messages in the two-argument handleMessage,
 * which runs only while the target still exists.
 */
package cn.velvania.commonutil.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有目标的Handler：目标被回收后不再处理消息
 */
public abstract class WeakRefHandler<T> extends Handler {
	private WeakReference<T> mTargetRef;

	public WeakRefHandler(T waitingTarget) {
		// The handler binds to the main looper whatever thread creates it, so handleMessage always
		// runs on the UI thread.
		super(Looper.getMainLooper());
		mTargetRef = new WeakReference<T>(waitingTarget);
	}

	@Override
	public void handleMessage(Message msg) {
		T t_target = mTargetRef.get();
		if (t_target != null)
			handleMessage(t_target, msg);
	}

	protected abstract void handleMessage(T target, Message msg);
}
