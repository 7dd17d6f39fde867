/*
 * Binds a handler to a support-library Fragment given to the superclass; its typed message
 * callback does nothing.
 */
package cn.velvania.commonutil.handler;

import android.os.Message;
import android.support.v4.app.Fragment;

public class FrgHandler extends WeakRefHandler<Fragment> {

    public FrgHandler(Fragment waitingTarget) {
        super(waitingTarget);
    }

    @Override
    protected void handleMessage(Fragment targetFrg, Message msg) {
    }

}
