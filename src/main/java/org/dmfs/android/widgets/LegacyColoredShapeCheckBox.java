package org.dmfs.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import org.dmfs.android.authorityservices.utils.ColorShader;
import org.dmfs.carddav.lib.R;

/**
 * A {@link CheckBox} that uses a color to paint the checkbox shape. It picks a light or a dark checkmark depending on the brightness of the color.
 */
public class LegacyColoredShapeCheckBox extends CheckBox
{

	private ColorShader colorInfo;
	private GradientDrawable shape;
	private Drawable lightCheckmark;
	private Drawable darkCheckmark;
	private ColorStateList colorStateList;


	/**
	 * @see CheckBox#CheckBox(Context)
	 */
	public LegacyColoredShapeCheckBox(Context context)
	{
		super(context);

		Resources resources = context.getResources();
		shape = (GradientDrawable) resources.getDrawable(R.drawable.rect_shape_corners);
		lightCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);
		// Both checkmarks use the same drawable, so the brightness test does not change which
		// image is shown.
		darkCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);

		setColor(0xFFFFFF);
	}


	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet)
	 */
	public LegacyColoredShapeCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// readAttributes does nothing and no color is applied here, so the button drawable stays
		// the CheckBox default until setColor or setColorStateList is called.
		readAttributes(attrs);

		Resources resources = context.getResources();
		shape = (GradientDrawable) resources.getDrawable(R.drawable.rect_shape_corners);
		lightCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);
		darkCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);
	}


	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet, int)
	 */
	public LegacyColoredShapeCheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);

		Resources resources = context.getResources();
		shape = (GradientDrawable) resources.getDrawable(R.drawable.rect_shape_corners);
		lightCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);
		darkCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_white_shape_selector);

	}


	/**
	 * Apply a color.
	 * 
	 * @param color
	 */
	private void applyColor(int color)
	{
		// colorInfo is set only here; the drawn color is its getColor(), which
		// drawableStateChanged compares against.
		colorInfo = new ColorShader(color);

		/*
		 * choose the checkmark based on the background brightness, using a simplified luminosity formula
		 */
		int c = colorInfo.getColor();
		// Uses the same 3/8, 4/8, 1/8 weighting as ColoredShapeCheckBox, with brightness above 190
		// picking the dark checkmark.
		int brightness = (Color.red(c) * 3 + Color.green(c) * 4 + Color.blue(c)) >> 3;
		((GradientDrawable) shape.mutate()).setColor(c);
		setButtonDrawable(new LayerDrawable(new Drawable[] { shape, brightness > 190 ? darkCheckmark : lightCheckmark }));
	}


	/**
	 * Reads no attributes.
	 * 
	 * @param attrs
	 *            A {@link AttributeSet} that contains the attributes.
	 */
	private void readAttributes(AttributeSet attrs)
	{
	}


	/*
	 * (non-Javadoc)
	 * @see android.view.View#drawableStateChanged()
	 */
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		if (colorStateList != null)
		{
			// colorStateList is non-null only after setColorStateList, which always applies a
			// color first, so colorInfo is set here.
			int color = colorStateList.getColorForState(getDrawableState(), colorInfo.getColor());
			if (color != colorInfo.getColor())
			{
				applyColor(color);
			}
		}
	}


	/**
	 * Sets a new color.
	 * 
	 * @param color
	 *            The new color.
	 */
	public void setColor(int color)
	{
		// Dropping the list keeps drawableStateChanged from overriding the fixed color.
		colorStateList = null;
		applyColor(color);
	}


	/**
	 * Sets a new color state list.
	 * 
	 * @param colorStateListId
	 *            The new color state list id.
	 */
	public void setColorStateList(int colorStateListId)
	{
		setColorStateList(getResources().getColorStateList(colorStateListId));
	}


	/**
	 * Sets a new color state list.
	 * 
	 * @param colorStateList
	 *            The new color state list.
	 */
	public void setColorStateList(ColorStateList colorStateList)
	{
		this.colorStateList = colorStateList;
		// 0xFFFFFF has no alpha bits; it is used when there is no list or no state matches.
		applyColor(colorStateList == null ? 0xFFFFFF : colorStateList.getColorForState(getDrawableState(), 0xFFFFFF));
	}

}
