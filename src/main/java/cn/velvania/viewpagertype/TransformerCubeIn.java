/*
 * Turns a page about a vertical axis by -90° per unit of position, pivoting at its left edge when
 * position is positive; 0.5 gives -45°.
 */
package cn.velvania.viewpagertype;

import android.view.View;

public class TransformerCubeIn extends TransformerABase {
	@Override
	protected void onTransform(View view, float position) {
		view.setPivotX(position > 0 ? 0 : view.getWidth());
		view.setPivotY(0);
		view.setRotationY(-90f * position);
	}

	@Override
	public boolean isPagingEnabled() {
		return true;
	}

}
