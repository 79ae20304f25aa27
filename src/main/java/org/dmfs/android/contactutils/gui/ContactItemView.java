package org.dmfs.android.contactutils.gui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;

/**
 * View for contact items within the {@link ContactSelectionFragment}. This view is intended to be used by layouts used with list or grid views.
 * <p>
 * This view is {@link Checkable} so it is intended to be used with {@link Checkable#setChecked(boolean)}.
 * </p>
 * 
 */
public class ContactItemView extends RelativeLayout implements Checkable
{
	private CheckBox mCheckBox;
	private ImageView mImageView;
	private TextView mTextView;

	boolean checked = false;


	public ContactItemView(Context context)
	{
		// Both shorter constructors chain to the three-argument one with null attributes and style
		// 0.
		this(context, null);
	}


	public ContactItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public ContactItemView(Context context, AttributeSet attrs, int defStyle)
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
		// The layout must provide these three platform IDs; the setters below use the views
		// without null checks.
		mCheckBox = (CheckBox) findViewById(android.R.id.checkbox);
		mImageView = (ImageView) findViewById(android.R.id.icon1);
		mTextView = (TextView) findViewById(android.R.id.text1);
	}


	@Override
	public void setChecked(boolean checked)
	{
		if (checked != isChecked())
		{
			this.checked = checked;
			mCheckBox.setChecked(checked);
		}
	}


	public void setContactImageResource(String thumbnail)
	{
		// A null or empty thumbnail shows the generic person drawable; anything else is parsed as
		// an image URI.
		if (thumbnail == null || thumbnail.equals(""))
		{
			mImageView.setImageResource(R.drawable.social_person);
		}
		else
		{
			Uri thumbnailUri = Uri.parse(thumbnail);
			mImageView.setImageURI(thumbnailUri);
		}
	}


	public void setContactName(String name)
	{
		mTextView.setText(name);
	}


	@Override
	public void toggle()
	{
		// Goes through setChecked() so the check box stays in step with the flag.
		setChecked(!checked);
	}

}
