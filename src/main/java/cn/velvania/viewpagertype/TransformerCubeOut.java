/*
 * Turns a page by 90° per unit of position about a vertical axis, pivoting on its right edge when
 * position is negative; -0.5 gives -45°.
 */
package cn.velvania.viewpagertype;

import android.view.View;

public class TransformerCubeOut extends TransformerABase{
	@Override
	protected void onTransform(View view, float position) {
		view.setPivotX(position < 0 ? view.getWidth() : 0);
		view.setPivotY(view.getHeight() *0.5f);
		view.setRotationY(90f * position);
	}

	@Override
	public boolean isPagingEnabled() {
		return true;
	}
}
