package org.dmfs.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import org.dmfs.tasks.R;

/**
 * A CheckBox that uses a color to paint the checkbox shape. It picks a light or a dark checkmark depending on the brightness of the color.
 */
public class ColoredShapeCheckBox extends AppCompatCheckBox
{

	private int color;
	private GradientDrawable shape;
	private Drawable lightCheckmark;
	private Drawable darkCheckmark;
	private ColorStateList colorStateList;


	/**
	 * @see CheckBox#CheckBox(Context)
	 */
	public ColoredShapeCheckBox(Context context)
	{
		super(context);

		Resources resources = context.getResources();
		shape = (GradientDrawable) resources.getDrawable(R.drawable.oval_shape);
		lightCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_selector_dark);
		darkCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_selector_light);

		setColor(0xFFFFFF);
	}


	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet)
	 */
	public ColoredShapeCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Shape and checkmarks come from the attributes here, with the same defaults as the
		// one-argument constructor.
		readAttributes(attrs);
	}


	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet, int)
	 */
	public ColoredShapeCheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}


	/**
	 * Apply a color.
	 * 
	 * @param color
	 */
	private void applyColor(int color)
	{
		// Stored so drawableStateChanged can tell whether the state color actually changed.
		this.color = color;

		/*
		 * choose the checkmark based on the background brightness, using a simplified luminosity formula
		 */
		int brightness = (Color.red(color) * 3 + Color.green(color) * 4 + Color.blue(color)) >> 3;
		shape.setColor(color);
		// The shape sits below the checkmark, and a new LayerDrawable is built on each call.
		setButtonDrawable(new LayerDrawable(new Drawable[] { shape, brightness > 190 ? darkCheckmark : lightCheckmark }));
	}


	/**
	 * Read view specific attributes from the given {@link AttributeSet}.
	 * 
	 * @param attrs
	 *            A {@link AttributeSet} that contains the attributes.
	 */
	private void readAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredShapeCheckBox);
		Resources resources = getResources();

		Drawable shapeDrawable = a.getDrawable(R.styleable.ColoredShapeCheckBox_backgroundShape);
		// Only a GradientDrawable is accepted because applyColor calls setColor on it; anything
		// else falls back to oval_shape.
		shape = (GradientDrawable) (shapeDrawable instanceof GradientDrawable ? shapeDrawable : resources.getDrawable(R.drawable.oval_shape));

		Drawable darkCheckmarkDrawable = a.getDrawable(R.styleable.ColoredShapeCheckBox_darkCheckmark);
		darkCheckmark = darkCheckmarkDrawable == null ? resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_selector_light) : darkCheckmarkDrawable;

		Drawable lightCheckmarkDrawable = a.getDrawable(R.styleable.ColoredShapeCheckBox_lightCheckmark);
		if (lightCheckmarkDrawable != null)
		{
			lightCheckmark = lightCheckmarkDrawable;
		}
		else
		{
			lightCheckmark = resources.getDrawable(R.drawable.org_dmfs_colorshape_checkbox_selector_dark);
		}

		ColorStateList colorStateList = a.getColorStateList(R.styleable.ColoredShapeCheckBox_shapeColor);
		setColorStateList(colorStateList);

		// Called after all reads, since the TypedArray must not be used once recycled.
		a.recycle();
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
			// When no entry matches the state, the current color is kept, and the drawable is
			// rebuilt only when the color differs.
			int color = colorStateList.getColorForState(getDrawableState(), this.color);
			if (color != this.color)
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
		// 0xFFFFFF has no alpha bits, so it is fully transparent white; it is used when there is
		// no list or no state matches.
		applyColor(colorStateList == null ? 0xFFFFFF : colorStateList.getColorForState(getDrawableState(), 0xFFFFFF));
	}

}
