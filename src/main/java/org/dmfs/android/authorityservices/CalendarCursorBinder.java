/*
 * Maps sync property encodings to CalendarContract calendar columns so that CursorServiceBinder
 * can load one calendar row and write edits back. One static field table is shared by every
 * instance. Writes go to a sync-adapter Uri built from the loaded account. A sync is requested
 * whenever the CAL_SYNC10 pending-operations column is written.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import org.dmfs.android.authorityservices.settings.SyncProperties;
import org.dmfs.android.columns.BooleanColumn;
import org.dmfs.android.columns.IntegerColumn;
import org.dmfs.android.columns.ParcelColumn;
import org.dmfs.android.columns.StringColumn;
import org.dmfs.android.fields.AccountField;
import org.dmfs.android.fields.BooleanField;
import org.dmfs.android.fields.DavPropertiesField;
import org.dmfs.android.fields.Field;
import org.dmfs.android.fields.IntegerField;
import org.dmfs.android.fields.StringField;
import org.dmfs.dav.extensions.CalendarExtensions;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.xml.Encoding;

import java.util.HashMap;
import java.util.Map;

public class CalendarCursorBinder extends CursorServiceBinder
{
	/**
	 * Built once when the class loads and returned by getFieldMappings, so every instance reads
	 * and writes through the same map.
	 */
	private final static Map<Encoding<?>, Field<?>> fieldMappings = createFieldMappings();
	private static Map<Encoding<?>, Field<?>> createFieldMappings()
	{
		Map<Encoding<?>, Field<?>> fields = new HashMap<Encoding<?>, Field<?>>(16);

		fields.put(SyncProperties.account, new AccountField(new StringColumn(Calendars.ACCOUNT_NAME), new StringColumn(Calendars.ACCOUNT_TYPE)));
		fields.put(DavProperties.PropertyAliases.DISPLAY_NAME, new StringField(DavProperties.PropertyAliases.DISPLAY_NAME, new StringColumn(Calendars.CALENDAR_DISPLAY_NAME)));
		fields.put(CalendarExtensions.Properties.color, new IntegerField(CalendarExtensions.Properties.color, new IntegerColumn(Calendars.CALENDAR_COLOR)));
		fields.put(SyncProperties.synchronization, new BooleanField(SyncProperties.synchronization, new BooleanColumn(Calendars.SYNC_EVENTS)));
		fields.put(SyncProperties.visibility, new BooleanField(SyncProperties.visibility, new BooleanColumn(Calendars.VISIBLE)));
		// Pending operations are stored as a parcel in CAL_SYNC10, and this field is given the
		// display name and color encodings. In reset it is written once more after the loop over
		// the pending values.
		fields.put(SyncProperties.pendingOperations, new DavPropertiesField(SyncProperties.pendingOperations, new ParcelColumn(
			Calendars.CAL_SYNC10, false), DavProperties.PropertyAliases.DISPLAY_NAME, CalendarExtensions.Properties.color));

		return fields;
	}

	/**
	 * Create a {@link CalendarCursorBinder} for the given uri.
	 * 
	 * @param service
	 * @param uri
	 */
	public CalendarCursorBinder(Service service, Uri uri)
	{
		super(service, uri);
	}

	@Override
	protected boolean isSyncRequired(ContentValues contentValues)
	{
		// A write to CAL_SYNC10 means the pending operations changed. That makes reset request a
		// manual sync for the account and authority.
		return contentValues.containsKey(Calendars.CAL_SYNC10);
	}

	@Override
	protected Map<Encoding<?>, Field<?>> getFieldMappings()
	{
		return fieldMappings;
	}

	@Override
	protected Uri buildUri()
	{
		// Only valid after the row has loaded, because getValue throws IllegalStateException
		// before that. The account comes from the pending values if one is set, otherwise from the
		// loaded ones.
		Account account = getValue(SyncProperties.account);
		// Marks the caller as the sync adapter and adds the matching account name and type, which
		// CalendarContract requires for writes to sync columns such as CAL_SYNC10.
		return baseUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).build();
	}
}
