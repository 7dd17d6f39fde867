/*
 * Serves the four tabs of a fragment pager. getItem creates each tab's fragment on its first
 * request and keeps it in a static field, so every adapter in the process hands out the same four
 * instances. Positions 0 to 3 map to the select-cars, renter, owner and center fragments, and
 * getCount reports TAB_COUNT.
 */
package cn.velvania.intercloudcars;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

    public static final int TAB_COUNT = 4;

    /**
     * Static, so these fragments outlive any one adapter and are created at most once per process.
     */
    private static FragmentSelectCars mFragmentSelectCars = null;
    private static FragmentRenter mFragmentRenter = null;
    private static FragmentOwner mFragmentOwner = null;
    private static FragmentCenter mFragmentCenter = null;

    public FragmentAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment tabFragment = null;

        // Any position outside 0 to 3 matches no case and returns null.
        switch (position) {
        case 0:
            if (null == mFragmentSelectCars) {
                mFragmentSelectCars = new FragmentSelectCars();
            }
            tabFragment = mFragmentSelectCars;
            break;
        case 1:
            if (null == mFragmentRenter) {
                mFragmentRenter = new FragmentRenter();
            }
            tabFragment = mFragmentRenter;
            break;
        case 2:
            if (null == mFragmentOwner) {
                mFragmentOwner = new FragmentOwner();
            }
            tabFragment = mFragmentOwner;
            break;
        case 3:
            if (null == mFragmentCenter) {
                mFragmentCenter = new FragmentCenter();
            }
            tabFragment = mFragmentCenter;
            break;
        }

        return tabFragment;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in getItem.
        return TAB_COUNT;
    }

}
