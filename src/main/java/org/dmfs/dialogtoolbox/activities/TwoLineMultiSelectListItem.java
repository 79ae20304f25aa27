/*
 * A row view whose checked state is that of its child checkbox, so a ListView in a choice mode can
 * check and uncheck the row through Checkable. The checkbox is looked up in onFinishInflate, so
 * isChecked, setChecked and toggle rely on it being present after inflation.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

import org.dmfs.carddav.lib.R;

/**
 * A simple list item that shows two lines of text and a checkbox.
 * 
 * 
 */
public class TwoLineMultiSelectListItem extends TwoLineListItem implements Checkable
{

	private CheckBox checkBox;


	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public TwoLineMultiSelectListItem(Context context)
	{
		super(context);
	}


	/**
	 * Returns the same checkbox row layout that MultiselectActivity inflates for checkable lists.
	 */
	public static int getResoucreId()
	{
		return R.layout.multiselect_activity_checkbox_item;
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		checkBox = (CheckBox) findViewById(android.R.id.checkbox);
	}


	@Override
	public boolean isChecked()
	{
		return checkBox.isChecked();
	}


	@Override
	public void setChecked(boolean checked)
	{
		checkBox.setChecked(checked);
	}


	@Override
	public void toggle()
	{
		checkBox.toggle();
	}

}
