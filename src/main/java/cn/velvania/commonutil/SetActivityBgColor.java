/*
 * Sets the given activity's window background to the shared activity_bgcolor drawable, so every
 * screen that calls it gets the same background.
 */
package cn.velvania.commonutil;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Window;

import appceo.base2.R;

//整个应用的颜色
public class SetActivityBgColor
{
    public static void setBackgoundColor(Activity activity)
    {
        Drawable appBackground = activity.getResources().getDrawable(R.drawable.activity_bgcolor);

        Window window = activity.getWindow();
        window.setBackgroundDrawable(appBackground);
    }
}
