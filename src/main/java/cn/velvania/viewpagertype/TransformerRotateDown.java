/*
 * Tilts a page within its own plane about its bottom centre.
 */
package cn.velvania.viewpagertype;

import android.view.View;

public class TransformerRotateDown extends TransformerABase
{
	private static final float ROT_MOD = -15f;

	@Override
	protected void onTransform(View view, float position)
	{
		final float width = view.getWidth();
		final float height = view.getHeight();
		// -15 × position × -1.25 reduces to 18.75 × position, so position 1 gives 18.75 degrees.
		final float rotation = ROT_MOD * position * -1.25f;

		view.setPivotX(width * 0.5f);
		view.setPivotY(height);
		view.setRotation(rotation);
	}

	@Override
	protected boolean isPagingEnabled()
	{
		return true;
	}
}
