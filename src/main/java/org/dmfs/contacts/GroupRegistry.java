package org.dmfs.contacts;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.dmfs.contacts.providers.ContactsSyncProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of one contacts account. It reads groups and their members, hands out {@link GroupEditor}s whose operations {@link #flush()}
 * executes, finds or makes the groups of categories and turns pending memberships into membership rows once their contacts exist.
 */
public class GroupRegistry
{
	private static GroupRegistry instance;

	private final ContentResolver resolver;
	private final String accountName;
	private final String accountType;
	private final Uri groupsUri;
	private final Uri dataUri;
	private final ContactsSyncProvider provider;
	private final BatchOperations groupBatch;
	private final BatchOperations dataBatch;
	private final List<GroupEditor> editors = new ArrayList<GroupEditor>();


	public GroupRegistry(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		groupsUri = syncAdapterUri(Groups.CONTENT_URI, accountName, accountType);
		dataUri = syncAdapterUri(Data.CONTENT_URI, accountName, accountType);
		ContentProviderClient client = resolver.acquireContentProviderClient(ContactsSyncProvider.AUTHORITY);
		provider = (ContactsSyncProvider) client.getLocalContentProvider();
		client.release();
		groupBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		dataBatch = new BatchOperations(resolver, ContactsSyncProvider.AUTHORITY);
	}


	private static Uri syncAdapterUri(Uri uri, String accountName, String accountType)
	{
		return uri.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	/**
	 * Makes the registry of the given account the one {@link #getInstance()} returns.
	 */
	public static void initialize(Context context, String accountName, String accountType)
	{
		instance = new GroupRegistry(context, accountName, accountType);
	}


	public static GroupRegistry getInstance()
	{
		return instance;
	}


	/**
	 * Gives the groups of the account that have no group type yet the given type, so they are synced as groups of that type.
	 */
	public static void registerGroupType(ContentResolver resolver, String groupType, String accountType, String accountName)
	{
		ContentValues values = new ContentValues(1);
		values.put(Groups.SYNC3, groupType);
		resolver.update(syncAdapterUri(Groups.CONTENT_URI, accountName, accountType), values, Groups.ACCOUNT_NAME + "=? and " + Groups.ACCOUNT_TYPE
			+ "=? and (" + Groups.SYNC3 + " is null or " + Groups.SYNC3 + "='')", new String[] { accountName, accountType });
	}


	/**
	 * @return The title of the group with the given row id of the current registry if it has the given group type, else <code>null</code>.
	 */
	public static String getGroupName(long groupRowId, String groupType)
	{
		Cursor c = instance.resolver.query(ContentUris.withAppendedId(instance.groupsUri, groupRowId), new String[] { Groups.TITLE }, Groups.SYNC3 + "=?",
			new String[] { groupType }, null);
		try
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}


	/**
	 * @return The row id of the group with the given title and type, made if there is none.
	 * @throws IllegalStateException
	 *             if the group can not be made.
	 */
	public long getGroupId(String name, String type)
	{
		Cursor c = resolver.query(groupsUri, new String[] { Groups._ID }, Groups.ACCOUNT_NAME + "=? and " + Groups.ACCOUNT_TYPE + "=? and " + Groups.TITLE
			+ "=? and " + Groups.SYNC3 + "=? and " + Groups.DELETED + "=0", new String[] { accountName, accountType, name, type }, null);
		try
		{
			if (c != null && c.moveToFirst())
			{
				return c.getLong(0);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		ContentValues values = new ContentValues(5);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.ACCOUNT_TYPE, accountType);
		values.put(Groups.TITLE, name);
		values.put(Groups.SYNC3, type);
		values.put(Groups.GROUP_VISIBLE, 1);
		Uri group = resolver.insert(groupsUri, values);
		if (group == null)
		{
			throw new IllegalStateException("can not create group " + name);
		}
		return ContentUris.parseId(group);
	}


	/**
	 * Passes each group of the account, except the groups of categories, to {@link CursorLoadable#loadFromCursor(Cursor)}.
	 */
	public void readGroups(CursorLoadable target)
	{
		Cursor c = resolver.query(groupsUri, null, Groups.ACCOUNT_NAME + "=? and " + Groups.ACCOUNT_TYPE + "=? and (" + Groups.SYNC3 + " is null or "
			+ Groups.SYNC3 + "!='categories')", new String[] { accountName, accountType }, null);
		if (c == null)
		{
			return;
		}
		try
		{
			while (c.moveToNext())
			{
				target.loadFromCursor(c);
			}
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Passes each membership row and each pending membership of the given group to {@link CursorLoadable#addMemberFromCursor(Cursor)}.
	 * 
	 * @return <code>true</code> if the members could be read.
	 */
	public boolean loadMembers(long groupId, CursorLoadable target)
	{
		Cursor c = resolver.query(dataUri, new String[] { Data._ID, Data.MIMETYPE, Data.RAW_CONTACT_ID, GroupMembership.GROUP_ROW_ID, Data.SYNC3,
			Data.SYNC4 }, Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE,
			Long.toString(groupId) }, null);
		Cursor p = resolver.query(provider.getContentUri("pending_memberships"), null, "group_id=? and account_name=? and account_type=?", new String[] {
			Long.toString(groupId), accountName, accountType }, null);
		if (c == null || p == null)
		{
			if (c != null)
			{
				c.close();
			}
			if (p != null)
			{
				p.close();
			}
			return false;
		}
		try
		{
			while (c.moveToNext())
			{
				target.addMemberFromCursor(c);
			}
			while (p.moveToNext())
			{
				target.addMemberFromCursor(p);
			}
		}
		finally
		{
			c.close();
			p.close();
		}
		return true;
	}


	private GroupEditor register(GroupEditor editor)
	{
		editor.setProvider(provider);
		editors.add(editor);
		return editor;
	}


	public GroupEditor editorForId(long groupId)
	{
		return register(new GroupEditor(accountName, accountType, groupId, groupBatch, dataBatch));
	}


	public GroupEditor editorForSource(String sourceId)
	{
		return register(new GroupEditor(accountName, accountType, sourceId, groupBatch, dataBatch));
	}


	public GroupEditor newEditor()
	{
		return register(new GroupEditor(accountName, accountType, groupBatch, dataBatch));
	}


	/**
	 * Executes the group operations, then the membership operations, then turns the pending memberships whose contacts exist into membership rows.
	 */
	public void flush()
	{
		groupBatch.execute();
		for (GroupEditor editor : editors)
		{
			editor.commitMembers(dataBatch);
		}
		editors.clear();
		dataBatch.execute();

		Uri pendingUri = provider.getContentUri("pending_memberships");
		Cursor p = resolver.query(pendingUri, new String[] { "_id", "group_id", "contact_uid", "group_type" }, "account_name=? and account_type=?",
			new String[] { accountName, accountType }, null);
		if (p == null)
		{
			return;
		}
		try
		{
			while (p.moveToNext())
			{
				Cursor r = resolver.query(syncAdapterUri(RawContacts.CONTENT_URI, accountName, accountType), new String[] { RawContacts._ID },
					RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=? and " + RawContacts.SYNC2 + "=? and " + RawContacts.DELETED
						+ "=0", new String[] { accountName, accountType, p.getString(2) }, null);
				try
				{
					if (r == null || !r.moveToFirst())
					{
						// the contact is not here yet
						continue;
					}
					ContentValues values = new ContentValues(5);
					values.put(Data.RAW_CONTACT_ID, r.getLong(0));
					values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
					values.put(GroupMembership.GROUP_ROW_ID, p.getLong(1));
					values.put(Data.SYNC3, p.getString(3));
					values.put(Data.SYNC4, p.getString(2));
					resolver.insert(dataUri, values);
					resolver.delete(ContentUris.withAppendedId(pendingUri, p.getLong(0)), null, null);
				}
				finally
				{
					if (r != null)
					{
						r.close();
					}
				}
			}
		}
		finally
		{
			p.close();
		}
	}
}
