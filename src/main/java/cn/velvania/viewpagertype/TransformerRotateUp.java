/*
 * Tilts a page within its plane about its top centre by -15 degrees per unit of position, so
 * position 1 gives -15 degrees.
 */
package cn.velvania.viewpagertype;

import android.view.View;

public class TransformerRotateUp extends TransformerABase {
	private static final float ROT_MOD = -15f;

	@Override
	protected void onTransform(View view, float position) {
		final float width = view.getWidth();
		final float rotation = ROT_MOD * position;

		view.setPivotX(width * 0.5f);
		view.setPivotY(0.0f);
		// Clears any horizontal shift, so the page turns in place.
		view.setTranslationX(0.0f);
		view.setRotation(rotation);

	}

	@Override
	protected boolean isPagingEnabled() {
		return true;
	}

}
