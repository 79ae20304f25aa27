package org.dmfs.dialogtoolbox.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientDrawableFactory
{

	/**
	 * Four corners in x/y pairs, top-left first, so only the right-hand corners are rounded.
	 */
	private final static float[] CORNER_RADII = new float[] { 0f, 0f, 5f, 5f, 5f, 5f, 0f, 0f };


	/**
	 * Creates a horizontal gradient from the opaque color to a partly transparent version of it.
	 */
	public static Drawable createDrawable(int color)
	{
		// Drop any alpha from the caller so it can't leak into the three stops.
		color = color & 0x00ffffff;
		// For 0xff0000 the stops are 0xffff0000, 0xb4ff0000 and 0x96ff0000.
		int[] colors = new int[] { 0xff000000 | color, 0xb4000000 | color, 0x96000000 | color };

		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		drawable.setCornerRadii(CORNER_RADII);
		return drawable;
	}

}
