/*
 * This screen hosts a ViewFlow over ViewFlowAdapter pages, with a row of dots in a TextView as its
 * indicator. The adapter's button callback opens ActivityMain and finishes this screen. The
 * indicator is attached before the adapter because setAdapter reports page 0 only to an indicator
 * that is already set; in the other order the dots would stay empty until the first swipe.
 */
package cn.velvania.intercloudcars.firstexe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.velvania.flowwidget.FlowIndicator;
import cn.velvania.flowwidget.ViewFlow;
import cn.velvania.intercloudcars.R;
import cn.velvania.relativefunction.ActivityMain;

/**
 * 首次运行的引导页：三页图片，最后一页的按钮进入主界面
 */
public class ActivityFirstExe extends Activity {
	private ViewFlow mViewFlow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_first_exe);

		mViewFlow = (ViewFlow) findViewById(R.id.first_exe_viewflow);
		ViewFlowAdapter t_adapter = new ViewFlowAdapter(this);
		t_adapter.setBtnClickListener(new ViewFlowAdapter.OnBtnClickListener() {
			@Override
			public void onClick(ImageButton imageButton) {
				Intent t_intent = new Intent(ActivityFirstExe.this, ActivityMain.class);
				startActivity(t_intent);
				// Finishing here means Back from the main screen does not return to the guide.
				ActivityFirstExe.this.finish();
			}
		});
		// The dot count is read from the adapter once, here, and never updated.
		mViewFlow.setFlowIndicator(new PageIndicator((TextView) findViewById(R.id.first_exe_indicator), t_adapter.getCount()));
		mViewFlow.setAdapter(t_adapter);
	}

	/**
	 * 页码指示：当前页为实心圆点
	 */
	private static class PageIndicator implements FlowIndicator {
		private TextView mTextView;
		private int mCount;

		PageIndicator(TextView textView, int count) {
			mTextView = textView;
			mCount = count;
		}

		/**
		 * The indicator reacts only to page switches, so the back reference and scroll offsets are
		 * ignored.
		 */
		@Override
		public void setViewFlow(ViewFlow view) {
		}

		@Override
		public void onScrolled(int h, int v, int oldH, int oldV) {
		}

		@Override
		public void onSwitched(View view, int position) {
			StringBuilder t_builder = new StringBuilder();
			for (int i = 0; i < mCount; i++) {
				// For example, count 3 and position 1 give "○●○".
				t_builder.append(i == position ? "●" : "○");
			}
			mTextView.setText(t_builder);
		}
	}
}
