/*
 * Builds an auto-advancing image slider. initView inflates the board, adds one page view and one
 * dot for each JSON array entry, attaches a SliderAdapter, and starts a Timer. Each tick runs on
 * the timer thread: it picks the next page from mCounter and posts it to mHandler, which moves the
 * dot and the ViewPager. As the pager's page-change listener, the class also resyncs the counter
 * and dot after a swipe. initView must run before releaseAllRes, which stops the timer and drops
 * the handler.
 */
package cn.velvania.imgslider.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import appceo.base2.R;

import cn.velvania.imgslider.adapter.SliderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class SliderPageListener implements ViewPager.OnPageChangeListener {
    /**
     * Count of timer ticks, which picks the next page. onPageSelected sets it to the page after the
     * shown one, so auto-advance goes on from a page the user swiped to.
     */
    volatile int mCounter = 0;
    Timer mTimer;
    TimerTask mTimerTask;
    private static final int MSG_WHAT = 0xFFFF;
    /**
     * One dot per page; the current page's dot is the only disabled one.
     */
    private ImageView[] mDotArray;
    List<View> mViewList;
    private ViewPager mViewPager;
    private LayoutInflater mInflater;
    private boolean mIsFitXY;
    private int mCurrentIndex;
    /**
     * Timer period in milliseconds; it must be positive, or Timer.schedule throws
     * IllegalArgumentException.
     */
    private int mIimeDuration;
    /**
     * Bound to the looper of the thread that constructs this listener, so UI updates run on that
     * thread rather than the timer thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_WHAT :
                    // The tick boxes the page index as an Integer in msg.obj.
                    int page = (Integer) msg.obj;
                    setCurrentDot(page);
                    mViewPager.setCurrentItem(page);
                    break;
                default :
                    break;
            }
        };

    };

    /**
     * rawScaleToFit picks the fitXY or the fitCenter item layout for every page.
     */
    public SliderPageListener(boolean rawScaleToFit,
            LayoutInflater inflater, int timeDratioin) {
        mIsFitXY = rawScaleToFit;
        mInflater = inflater;
        mIimeDuration = timeDratioin;
    }

    /**
     * Needs at least one array entry; with none, initDots indexes an empty dot array and throws.
     */
    public View initView(final JSONArray advertiseArray) {
        View sliderLoyout = mInflater
                .inflate(R.layout.slider_board, null);
        mViewPager = (ViewPager) sliderLoyout
                .findViewById(R.id.slider_viewpager);
        mViewPager.setOnPageChangeListener(this);
        mViewList = new ArrayList<View>();

        LinearLayout linearLayout = (LinearLayout) sliderLoyout
                .findViewById(R.id.slider_linear);
        // Pages and dots are added in the same order, so dot i belongs to page i.
        for (int i = 0; i < advertiseArray.length(); i++) {
            if (mIsFitXY) {
                mViewList.add(mInflater.inflate(R.layout.slider_item_fitxy, null));
            } else {
                mViewList.add(mInflater.inflate(R.layout.slider_item_fitcenter, null));
            }

            linearLayout.addView(mInflater.inflate(R.layout.slider_board_dot,
                    null));
        }

        initDots(sliderLoyout, linearLayout);

        SliderAdapter adapter = new SliderAdapter(mViewList, advertiseArray);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(adapter);
        mTimer = new Timer();
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                // The modulo wraps around: with 3 entries, counter values 0, 1, 2, 3 give pages 0,
                // 1, 2, 0.
                int page = mCounter % advertiseArray.length();
                mCounter++;
                Message msg = Message.obtain();
                msg.what = MSG_WHAT;
                msg.obj = page;
                // releaseAllRes may clear the handler while this tick runs
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        };
        // A zero delay makes the first tick post page 0 at once.
        mTimer.schedule(mTimerTask, 0, mIimeDuration);
        return sliderLoyout;
    }

    /**
     * Enables every dot, then disables dot 0 and sets mCurrentIndex to match.
     */
    private void initDots(View sliderLoyout, LinearLayout linearLayout) {
        mDotArray = new ImageView[mViewList.size()];
        for (int i = 0; i < mViewList.size(); i++) {
            mDotArray[i] = (ImageView) linearLayout.getChildAt(i);
            mDotArray[i].setEnabled(true);
        }
        mCurrentIndex = 0;
        mDotArray[mCurrentIndex].setEnabled(false);
    }

    private void setCurrentDot(int position) {
        // Skips out-of-range positions and the current one; going on for the current position
        // would re-enable its dot.
        if (position < 0 || position > mViewList.size() - 1
                || mCurrentIndex == position) {
            return;
        }
        mDotArray[position].setEnabled(false);
        mDotArray[mCurrentIndex].setEnabled(true);
        mCurrentIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A tick with counter 4 and 3 entries shows page 1 and leaves counter 5; the resulting
        // onPageSelected(1) sets it back to 2, so after a swipe to page 2, the next tick shows
        // page 0.
        mCounter = position + 1;
        setCurrentDot(position);
    }

    /**
     * Call once, after initView; it cancels and nulls the timer, task and handler.
     */
    public void releaseAllRes() {
        mTimer.cancel();
        mTimer = null;
        mTimerTask.cancel();
        mTimerTask = null;
        // Drops page messages already queued, so the ViewPager is not moved after release.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }
}
