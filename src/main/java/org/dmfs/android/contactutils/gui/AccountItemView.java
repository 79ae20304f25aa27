package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * View for account items within the {@link AccountSelectionFragment}. This view is intended to be used by layouts used with list or grid views.
 * <p>
 * This view is {@link Checkable} so it is intended to be used with {@link Checkable#setChecked(boolean)}.
 * </p>
 * 
 */
public class AccountItemView extends RelativeLayout implements Checkable
{
	boolean checked = false;
	CheckBox checkBox;


	public AccountItemView(Context context)
	{
		super(context);
	}


	public AccountItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public AccountItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	public boolean isChecked()
	{
		return checked;
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The layout must hold a CheckBox with android.R.id.checkbox, because setChecked() uses it
		// without a null check.
		checkBox = (CheckBox) findViewById(android.R.id.checkbox);
	}


	@Override
	public void setChecked(boolean checked)
	{
		// Only a real change updates the check box and redraws, so repeated calls with the same
		// value are cheap.
		if (isChecked() != checked)
		{
			this.checked = checked;
			checkBox.setChecked(checked);
			this.refreshDrawableState();
		}
	}


	@Override
	public void toggle()
	{
		this.checked = !this.checked;
	}

}
