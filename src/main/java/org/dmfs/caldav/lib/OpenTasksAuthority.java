/*
 * Connects the OpenTasks task-list provider to the sync settings framework of CursorServiceBinder.
 * A static table maps each setting encoding (account, list name, color, sync and visibility flags,
 * pending operations) to the provider column that stores it. The class marks a row change as
 * needing sync only when the pending-operations column is written. It builds the provider URI with
 * sync-adapter query parameters for the current account.
 */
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

public class OpenTasksAuthority extends CursorServiceBinder
{
	public OpenTasksAuthority(Service service, Uri uri)
	{
		super(service, uri);
	}


	/**
	 * Built once when the class loads and shared by every instance; getFieldMappings hands out
	 * this same map.
	 */
	private final static Map<Encoding<?>, Field<?>> mappings = createMappings();


	private static Map<Encoding<?>, Field<?>> createMappings()
	{
		// Six entries are added, so a capacity of 16 leaves room and avoids rehashing.
		Map<Encoding<?>, Field<?>> map = new HashMap<Encoding<?>, Field<?>>(16);

		// The account encoding spans two columns, name and type, which buildUri reads back as an
		// Account.
		map.put(SyncProperties.account, new AccountField(new StringColumn("account_name"), new StringColumn("account_type")));
		map.put(DavProperties.PropertyAliases.DISPLAY_NAME, new StringField(DavProperties.PropertyAliases.DISPLAY_NAME, new StringColumn("list_name")));
		map.put(CalendarExtensions.Properties.color, new IntegerField(CalendarExtensions.Properties.color, new IntegerColumn("list_color")));
		map.put(SyncProperties.synchronization, new BooleanField(SyncProperties.synchronization, new BooleanColumn("sync_enabled")));
		map.put(SyncProperties.visibility, new BooleanField(SyncProperties.visibility, new BooleanColumn("visible")));
		// Pending operations are stored as a parcel in the "sync8" column and cover display name
		// and color. isSyncRequired checks the same column name, so the two must change together.
		map.put(SyncProperties.pendingOperations, new DavPropertiesField(SyncProperties.pendingOperations, new ParcelColumn("sync8", false),
			DavProperties.PropertyAliases.DISPLAY_NAME, CalendarExtensions.Properties.color));

		return map;
	}


	@SuppressLint("NewApi")
	@Override
	public Drawable getIcon(Context context)
	{
		// Context.getDrawable only exists from API 21, so older devices use the deprecated
		// Resources call; SuppressLint keeps lint from flagging the newer call.
		if (Build.VERSION.SDK_INT < 21)
		{
			return context.getResources().getDrawable(AppResources.DrawableResources.ic_32_opentasks_white);
		}
		else
		{
			return context.getDrawable(AppResources.DrawableResources.ic_32_opentasks_white);
		}
	}


	@Override
	protected boolean isSyncRequired(ContentValues value)
	{
		// Only the presence of the key matters, not its value; changes limited to other columns,
		// such as visibility, return false.
		return value.containsKey("sync8");
	}


	@Override
	protected Map<Encoding<?>, Field<?>> getFieldMappings()
	{
		return mappings;
	}


	@Override
	protected Uri buildUri()
	{
		// The account value must already be set, because its type and name are dereferenced. The
		// result looks like base?caller_is_syncadapter=true&account_type=T&account_name=N.
		Account account = getValue(SyncProperties.account);
		return baseUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
			.appendQueryParameter("account_name", account.name).build();

	}

}
