package org.dmfs.android.authorityservices.utils;

import android.graphics.Color;


/**
 * A colour and a shade of it that white toolbar text stays readable on.
 */
public final class ColorShader
{
	private final int mColor;


	public ColorShader(int color)
	{
		mColor = color;
	}


	/**
	 * Returns the colour itself.
	 */
	public int getColor()
	{
		return mColor;
	}


	/**
	 * Returns the colour for a toolbar: the colour itself, or a darker shade of it if it is so bright that white text would not be readable.
	 */
	public int getShadedColor()
	{
		int brightness = (Color.red(mColor) * 3 + Color.green(mColor) * 4 + Color.blue(mColor)) >> 3;
		if (brightness <= 160)
		{
			return mColor;
		}
		float[] hsv = new float[3];
		Color.colorToHSV(mColor, hsv);
		hsv[2] = hsv[2] * 160 / brightness;
		return Color.HSVToColor(Color.alpha(mColor), hsv);
	}
}
