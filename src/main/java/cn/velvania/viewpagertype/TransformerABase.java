package cn.velvania.viewpagertype;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers: resets what a subclass may have changed on the page, then lets
 * onTransform apply its effect. position is -1 for the page on the left, 0 for the centred one and
 * 1 for the page on the right.
 */
public abstract class TransformerABase implements ViewPager.PageTransformer {

	protected abstract void onTransform(View view, float position);

	/**
	 * True when the pages slide with the swipe as in a plain ViewPager. False keeps every page in
	 * place over the centred one, so only onTransform moves them.
	 */
	protected boolean isPagingEnabled() {
		return false;
	}

	@Override
	public void transformPage(View view, float position) {
		view.setRotation(0);
		view.setRotationX(0);
		view.setRotationY(0);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setPivotX(0);
		view.setPivotY(0);
		view.setTranslationY(0);
		view.setTranslationX(isPagingEnabled() ? 0 : -view.getWidth() * position);
		view.setAlpha(position <= -1 || position >= 1 ? 0 : 1);
		onTransform(view, position);
	}
}
