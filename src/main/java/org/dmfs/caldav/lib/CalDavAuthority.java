package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authorityservices.CursorServiceBinder;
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

import data.provider.contract.AttachmentsContract;

/**
 * Maps the calendars of an account in the android calendar content provider to sync properties.
 * 
 */
public class CalDavAuthority extends CursorServiceBinder
{

	/**
	 * The {@link Encoding}->{@link Field} map.
	 */
	private final static Map<Encoding<?>, Field<?>> propertyMap = createPropertyMap();


	public CalDavAuthority(Service service, Uri baseUri)
	{
		super(service, baseUri);
	}


	/**
	 * Creates the {@link Encoding}->{@link Field} map.
	 * 
	 * @return The map.
	 */
	private final static Map<Encoding<?>, Field<?>> createPropertyMap()
	{
		// Six entries are added to a map with initial capacity 16.
		Map<Encoding<?>, Field<?>> fieldMap = new HashMap<Encoding<?>, Field<?>>(16);
		// The account property is assembled from two columns, account name and account type.
		fieldMap.put(SyncProperties.account, new AccountField(new StringColumn(AttachmentsContract.CalendarColumns.ACCOUNT_NAME), new StringColumn(
			AttachmentsContract.CalendarColumns.ACCOUNT_TYPE)));
		// Display name and colour map straight to their calendar columns.
		fieldMap.put(DavProperties.PropertyAliases.DISPLAY_NAME,
			new StringField(DavProperties.PropertyAliases.DISPLAY_NAME, new StringColumn(AttachmentsContract.CalendarColumns.CALENDAR_DISPLAY_NAME)));
		fieldMap.put(CalendarExtensions.Properties.color,
			new IntegerField(CalendarExtensions.Properties.color, new IntegerColumn(AttachmentsContract.CalendarColumns.CALENDAR_COLOR)));
		// map the calendars SYNC_EVENTS state to the synchronization property
		fieldMap.put(SyncProperties.synchronization, new BooleanField(SyncProperties.synchronization, new BooleanColumn("sync_events")));
		// map the VISIBLE flag the same way
		fieldMap.put(SyncProperties.visibility, new BooleanField(SyncProperties.visibility, new BooleanColumn(AttachmentsContract.CalendarColumns.VISIBLE)));
		// map the pending operations to the emulated column cal_sync10
		fieldMap.put(SyncProperties.pendingOperations, new DavPropertiesField(SyncProperties.pendingOperations, new ParcelColumn(
			"cal_sync10", false), DavProperties.PropertyAliases.DISPLAY_NAME, CalendarExtensions.Properties.color));
		// Built once into the static propertyMap, and getFieldMappings returns that same map, so
		// all instances share it.
		return fieldMap;
	}


	/**
	 * Get the icon for the calendar.
	 * 
	 * @param context
	 *            The {@link Context} to be used to get the drawable.
	 * 
	 * @return The drawable.
	 */
	@SuppressLint("NewApi")
	@Override
	public Drawable getIcon(final Context context)
	{
		// Resources.getDrawable(int) is used below API 21 because Context.getDrawable(int) exists
		// only from 21 on. That is why NewApi is suppressed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(AppResources.DrawableResources.ic_32_caldav_sync_white) :
			context.getDrawable(AppResources.DrawableResources.ic_32_caldav_sync_white);
	}


	/**
	 * A row counts as a sync entry when the cal_sync10 key is present, even if its value is null.
	 */
	@Override
	protected boolean isSyncRequired(ContentValues values)
	{
		// sync entries carry the cal_sync10 column
		return values.containsKey("cal_sync10");
	}


	@Override
	protected Map<Encoding<?>, Field<?>> getFieldMappings()
	{
		return propertyMap;
	}


	@Override
	protected Uri buildUri()
	{
		// Writes go through the sync-adapter form of the base URI, so the account property must be
		// set before this is called.
		Account account = getValue(SyncProperties.account);
		return baseUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
			.appendQueryParameter("account_name", account.name).build();
	}

}
