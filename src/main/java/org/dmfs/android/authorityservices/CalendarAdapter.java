package org.dmfs.android.authorityservices;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.dmfs.carddav.lib.R;

/**
 * A {@link android.widget.ListAdapter} that is able to fetch every calendar for an Account.
 */
@TargetApi(14)
public class CalendarAdapter extends CursorAdapter implements SelectableListAdapter
{
	/**
	 * The {@link Context} to use.
	 */
	final private Context context;

	/**
	 * The column position of the id.
	 */
	final private int idColumn;

	/**
	 * The column position of the title.
	 */
	final private int nameColumn;

	/**
	 * The column position of the visible.
	 */
	final private int visibleColumn;

	/**
	 * The column position of the color.
	 */
	final private int colorColumn;

	/**
	 * The column position of the account type.
	 */
	final private int accountTypeColumn;

	/**
	 * Instantiate a new {@link CalendarAdapter}.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param data
	 *            The table to read. Expected columns: {@link Calendars#_ID}, {@link Calendars#CALENDAR_DISPLAY_NAME}, {@link Calendars#CALENDAR_COLOR},
	 *            {@link Calendars#VISIBLE}, {@link Calendars#ACCOUNT_TYPE}
	 */
	public CalendarAdapter(Context context, Cursor data)
	{
		// false turns off auto-requery on content changes.
		super(context, data, false);
		this.context = context;

		// Indices are resolved once from this cursor, so any later cursor must have the same
		// column layout. A missing column yields -1.
		idColumn = data.getColumnIndex(Calendars._ID);
		nameColumn = data.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME);
		visibleColumn = data.getColumnIndex(Calendars.VISIBLE);
		colorColumn = data.getColumnIndex(Calendars.CALENDAR_COLOR);
		accountTypeColumn = data.getColumnIndex(Calendars.ACCOUNT_TYPE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// inflate a new layout
		return LayoutInflater.from(context).inflate(R.layout.entity_list_item, parent, false);
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		final long id = cursor.getLong(idColumn);
		final String name = cursor.getString(nameColumn);
		@SuppressWarnings("unused")
		final int color = cursor.getInt(colorColumn);
		// Any positive VISIBLE value counts as visible.
		final boolean isVisible = cursor.getInt(visibleColumn) > 0;
		final String accountType = cursor.getString(accountTypeColumn);

		// A missing or differently typed label or checkbox view is skipped instead of failing the
		// bind.
		try
		{
			TextView labelView = (TextView) view.findViewById(android.R.id.text1);
			labelView.setText(name);
			Checkable isVisibleCheckbox = (Checkable) view.findViewById(android.R.id.checkbox);
			isVisibleCheckbox.setChecked(isVisible);
		}
		catch (Exception e)
		{
			// just ignore it
		}

		// The settings button, unlike the views above, is required: a missing one throws here.
		View details = view.findViewById(R.id.btn_settings);

		details.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Update the entity

				Intent serviceIntent = new Intent(Intent.ACTION_EDIT);

				// add the category to filter per account-type
				serviceIntent.addCategory("org.dmfs.intent.category." + accountType);
				// Id and account type are captured per bound row, so each button opens the editor
				// for its own calendar. The category filters by account type, as
				// DavEntitySettingsActivity.start() does.
				serviceIntent.setData(ContentUris.withAppendedId(Calendars.CONTENT_URI, id));

				// Required when the stored context is not an Activity.
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				CalendarAdapter.this.context.startActivity(serviceIntent);
			}
		});

	}

	@Override
	public boolean isSelectable(int position)
	{
		// No row is selectable; editing goes through the settings button.
		return false;
	}
}
