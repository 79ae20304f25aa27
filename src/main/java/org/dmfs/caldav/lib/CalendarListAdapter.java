/*
 * Shows the calendars of one account as a checkable list and saves the user's choices back to the
 * calendar provider. isSelectable flips a row's pending state in checkedStates without touching
 * the provider. bindView draws each row from that pending state when there is one, else from the
 * cursor. refresh writes all pending states in one batch and then clears them. The column indexes
 * are read once from the constructor's cursor, so any cursor swapped in later must carry the same
 * columns.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.dmfs.android.authorityservices.DavEntitySettingsActivity;
import org.dmfs.android.authorityservices.SelectableListAdapter;
import org.dmfs.android.widgets.LegacyColoredShapeCheckBox;

import data.provider.contract.AttachmentsContract;

/**
 * {@link SelectableListAdapter} implementation based on a {@link CursorAdapter}.
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarListAdapter extends CursorAdapter implements SelectableListAdapter
{
	/**
	 * Used for the provider batch in refresh and for starting the settings screen; refresh does
	 * nothing while it is null.
	 */
	private final Context context;
	private final int idColumn;
	private final int nameColumn;
	private final int visibleColumn;
	private final int syncEventsColumn;
	private final int colorColumn;
	/**
	 * Supplies the account parameters of the sync adapter URI in refresh and is passed to the
	 * settings screen.
	 */
	private final Account account;

	// the changed checked states by row id, kept until they are saved
	private SparseBooleanArray checkedStates;


	/**
	 * The cursor must be non-null, because its column indexes are read here; a missing column
	 * gives index -1.
	 */
	public CalendarListAdapter(Context context, Cursor c, Account account)
	{
		super(context, c, false);
		this.context = context;
		this.account = account;
		idColumn = c.getColumnIndex("_id");
		nameColumn = c.getColumnIndex(AttachmentsContract.CalendarColumns.CALENDAR_DISPLAY_NAME);
		visibleColumn = c.getColumnIndex(AttachmentsContract.CalendarColumns.VISIBLE);
		syncEventsColumn = c.getColumnIndex("sync_events");
		colorColumn = c.getColumnIndex(AttachmentsContract.CalendarColumns.CALENDAR_COLOR);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return LayoutInflater.from(context).inflate(AppResources.LayoutResources.entity_list_item, parent, false);
	}


	@Override
	public void refresh()
	{
		synchronized (CalendarListAdapter.this)
		{
			// checkedStates stays null until isSelectable is first called, so before that there is
			// nothing to write.
			if (checkedStates != null && context != null)
			{
				// save all selected entries
				Uri syncAdapterUri = AttachmentsContract.CalendarColumns.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
					.appendQueryParameter("account_type", account.type).appendQueryParameter("account_name", account.name).build();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(checkedStates.size());
				for (int i = 0, count = checkedStates.size(); i < count; ++i)
				{
					// One update per toggled row, with visible and sync_events set to the same
					// value: 1 for a checked row and 0 for an unchecked one. The URI carries
					// caller_is_syncadapter and the account, so the update is made as the sync
					// adapter of that account.
					operations.add(ContentProviderOperation
						.newUpdate(ContentUris.withAppendedId(syncAdapterUri, checkedStates.keyAt(i)))
						.withValue(AttachmentsContract.CalendarColumns.VISIBLE,
							checkedStates.valueAt(i) ? 1 : 0).withValue("sync_events", checkedStates.valueAt(i) ? 1 : 0).build());
				}
				try
				{
					context.getContentResolver().applyBatch("com.android.calendar", operations);
					// Cleared only after the batch succeeds. On either exception the toggles stay
					// in checkedStates, keep showing in bindView and are sent again on the next
					// refresh.
					checkedStates.clear();
				}
				catch (RemoteException e)
				{
					// TODO: show a dialogue for failed attempt
					Log.e("CalendarListAdapter", "could not save calendar selection", e);
				}
				catch (OperationApplicationException e)
				{
					// TODO: show a dialogue for failed attempt
					Log.e("CalendarListAdapter", "could not save calendar selection", e);
				}
			}
		}
	}


	@Override
	public void bindView(View view, Context context, final Cursor cursor)
	{
		final long id = cursor.getLong(idColumn);
		final String name = cursor.getString(nameColumn);
		final int color = cursor.getInt(colorColumn);

		// initialize the checked state
		boolean isChecked;

		// A pending toggle overrides the stored flags, so a row keeps its new state until refresh
		// saves it.
		if (checkedStates != null && checkedStates.indexOfKey((int) id) >= 0)
		{
			isChecked = checkedStates.get((int) id);
		}
		else
		{
			// An untouched row counts as checked only when both flags are positive; for example,
			// visible 1 with sync_events 0 shows as unchecked.
			isChecked = cursor.getInt(visibleColumn) > 0 && cursor.getInt(syncEventsColumn) > 0;
		}

		((TextView) view.findViewById(android.R.id.text1)).setText(name);

		final LegacyColoredShapeCheckBox checkbox = ((LegacyColoredShapeCheckBox) view.findViewById(android.R.id.checkbox));
		checkbox.setColor(cursor.getInt(cursor.getColumnIndex(AttachmentsContract.CalendarColumns.CALENDAR_COLOR)));
		checkbox.setChecked(isChecked);

		// bind click listener for the settings button
		view.findViewById(AppResources.IdResources.btn_settings).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Opens the settings with the plain calendar URI of this row, plus the name and
				// color captured when the row was bound.
				DavEntitySettingsActivity.start(CalendarListAdapter.this.context, account, ContentUris.withAppendedId(
					AttachmentsContract.CalendarColumns.CONTENT_URI, id), name, color);
			}
		});
	}


	/**
	 * Flips the row's pending state and returns the new one. For example, an untouched row with
	 * visible 1 and sync_events 1 reads true from the cursor, stores false and returns false. A
	 * second call reads false from checkedStates, stores true and returns true.
	 */
	@Override
	public boolean isSelectable(int position)
	{
		if (checkedStates == null)
		{
			checkedStates = new SparseBooleanArray(10);
		}

		boolean checked = false;
		int id = (int) getItemId(position);
		int index = checkedStates.indexOfKey(id);
		if (index < 0)
		{
			// the entry has not been modified, yet.
			Cursor c = getCursor();
			// CursorAdapter repositions the cursor before each bindView, so moving it here does
			// not change how rows are drawn.
			c.moveToPosition(position);
			checked = c.getInt(visibleColumn) > 0 && c.getInt(syncEventsColumn) > 0;
		}
		else
		{
			checked = checkedStates.get(id);
		}

		checkedStates.put(id, !checked);

		// Rebinds the visible rows so the checkbox shows the new pending state.
		notifyDataSetChanged();
		// return the *new* state
		return !checked;
	}
}
