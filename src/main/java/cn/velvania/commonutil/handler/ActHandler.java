/*
 * Binds a handler to an Activity given to the superclass; its typed message callback does nothing.
 */
package cn.velvania.commonutil.handler;

import android.app.Activity;
import android.os.Message;

public class ActHandler extends WeakRefHandler<Activity> {

    public ActHandler(Activity waitingTarget) {
        super(waitingTarget);
    }

    @Override
    protected void handleMessage(Activity targetAct, Message msg) {
    }

}
