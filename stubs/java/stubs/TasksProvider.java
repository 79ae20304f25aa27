/*
 * Stand-in for the tasks provider of the task app the tasks code syncs with (OpenTasks, authority org.dmfs.tasks; the second task app
 * of MirakelSyncService registers the same class under its own authority), which Robolectric does not have. A plain SQLite store with
 * the task-list and task tables, columns and sync-adapter rules that org.dmfs.tasks and org.dmfs.caldav use: tasklists, tasks and
 * instances (one instance per task, recurring tasks are not expanded). Tests and the start register it with
 * Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Tasks provider stand-in. URIs content://&lt;authority&gt;/tasklists, /tasks and /instances, each with /&lt;id&gt;. Rules as the task
 * provider has them: a caller is a sync adapter when the URI has caller_is_syncadapter=true; then account_name and account_type query
 * parameters restrict every access to the lists of that account and their tasks. Other callers don't see deleted tasks; their writes set
 * _dirty=1 on the list or task, their task deletes only mark the task _deleted=1 and _dirty=1. Sync adapters remove tasks for good;
 * deleting a list removes its tasks. A list that holds dirty tasks is dirty too. original_instance_id follows original_instance_sync_id (the task of
 * that _sync_id in the same list).
 */
public class TasksProvider extends ContentProvider
{
	private final static String TASK_OF_ACCOUNT = "list_id IN (SELECT _id FROM tasklists WHERE account_name=? AND account_type=?)";

	private SQLiteOpenHelper mHelper;
	private String mAuthority;


	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		// each authority keeps its own tasks
		mAuthority = info == null ? "tasks" : info.authority;
		super.attachInfo(context, info);
	}


	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "tasks-standin-" + mAuthority + ".db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				String sync = ", sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, sync5 TEXT, sync6 TEXT, sync7 TEXT, sync8 BLOB";
				db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, list_name TEXT, "
					+ "list_color INTEGER, visible INTEGER NOT NULL DEFAULT 1, sync_enabled INTEGER NOT NULL DEFAULT 1, list_owner TEXT, "
					+ "list_access_level INTEGER DEFAULT 0, _sync_id TEXT, sync_version TEXT, _dirty INTEGER NOT NULL DEFAULT 0" + sync + ")");
				db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER NOT NULL, _sync_id TEXT, sync_version TEXT, "
					+ "_dirty INTEGER NOT NULL DEFAULT 0, _deleted INTEGER NOT NULL DEFAULT 0, title TEXT, location TEXT, description TEXT, url TEXT, "
					+ "organizer TEXT, priority INTEGER, class INTEGER, completed INTEGER, completed_is_allday INTEGER, percent_complete INTEGER, "
					+ "status INTEGER, task_color INTEGER, dtstart INTEGER, is_allday INTEGER NOT NULL DEFAULT 0, created INTEGER, last_modified INTEGER, "
					+ "tz TEXT, due INTEGER, duration TEXT, rdate TEXT, exdate TEXT, rrule TEXT, original_instance_sync_id TEXT, "
					+ "original_instance_id INTEGER, original_instance_time INTEGER, original_instance_allday INTEGER, parent_id INTEGER, "
					+ "pinned INTEGER NOT NULL DEFAULT 0" + sync + ")");
				// the tasks view joins the list columns the way the task provider does
				db.execSQL("CREATE VIEW view_tasks AS SELECT tasks.*, list_name, list_color, visible, list_access_level, account_name, account_type "
					+ "FROM tasks JOIN tasklists ON tasks.list_id=tasklists._id");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return Boolean.parseBoolean(uri.getQueryParameter("caller_is_syncadapter"));
	}


	/**
	 * The table a URI addresses: tasklists, or tasks for both tasks and instances.
	 */
	private static String table(Uri uri)
	{
		String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (!Arrays.asList("tasklists", "tasks", "instances").contains(path))
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return "tasklists".equals(path) ? path : "tasks";
	}


	/**
	 * Adds the row id of an item URI, the account of a sync adapter and the deleted tasks rule to a selection.
	 */
	private static String where(Uri uri, String table, String selection, String[] selectionArgs, List<String> args)
	{
		if (selectionArgs != null)
		{
			args.addAll(Arrays.asList(selectionArgs));
		}
		StringBuilder where = new StringBuilder("(").append(selection == null ? "1" : selection).append(")");
		if (uri.getPathSegments().size() == 2)
		{
			where.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		String accountName = uri.getQueryParameter("account_name");
		String accountType = uri.getQueryParameter("account_type");
		if (isSyncAdapter(uri) && accountName != null && accountType != null)
		{
			where.append(" AND ").append("tasklists".equals(table) ? "account_name=? AND account_type=?" : TASK_OF_ACCOUNT);
			args.add(accountName);
			args.add(accountType);
		}
		else if (!isSyncAdapter(uri) && "tasks".equals(table))
		{
			where.append(" AND _deleted=0");
		}
		return where.toString();
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		List<String> args = new ArrayList<>();
		String where = where(uri, table, selection, selectionArgs, args);
		Cursor cursor = mHelper.getReadableDatabase().query("tasks".equals(table) ? "view_tasks" : table, projection, where, args.toArray(
			new String[0]), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().path("").clearQuery().build());
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		if (!syncAdapter)
		{
			values.put("_dirty", 1);
		}
		long id = db.insertOrThrow(table, null, values);
		linkInstances(db, table);
		markLists(db, table, syncAdapter);
		notifyChange(uri, syncAdapter);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		if (!syncAdapter)
		{
			values.put("_dirty", 1);
		}
		List<String> args = new ArrayList<>();
		int count = db.update(table, values, where(uri, table, selection, selectionArgs, args), args.toArray(new String[0]));
		linkInstances(db, table);
		markLists(db, table, syncAdapter);
		notifyChange(uri, syncAdapter);
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		boolean syncAdapter = isSyncAdapter(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> args = new ArrayList<>();
		String where = where(uri, table, selection, selectionArgs, args);
		String[] whereArgs = args.toArray(new String[0]);
		int count;
		if ("tasklists".equals(table))
		{
			db.delete("tasks", "list_id IN (SELECT _id FROM tasklists WHERE " + where + ")", whereArgs);
			count = db.delete(table, where, whereArgs);
		}
		else if (syncAdapter)
		{
			count = db.delete(table, where, whereArgs);
		}
		else
		{
			ContentValues deleted = new ContentValues();
			deleted.put("_deleted", 1);
			deleted.put("_dirty", 1);
			count = db.update(table, deleted, where, whereArgs);
			markLists(db, table, false);
		}
		notifyChange(uri, syncAdapter);
		return count;
	}


	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		}
		finally
		{
			db.endTransaction();
		}
	}


	/**
	 * Points original_instance_id of each exception at the task that has its original_instance_sync_id in the same list.
	 */
	private static void linkInstances(SQLiteDatabase db, String table)
	{
		if ("tasks".equals(table))
		{
			db.execSQL("UPDATE tasks SET original_instance_id=(SELECT o._id FROM tasks o WHERE o._sync_id=tasks.original_instance_sync_id AND "
				+ "o.list_id=tasks.list_id) WHERE original_instance_sync_id IS NOT NULL");
		}
	}


	/**
	 * Marks the lists that hold dirty tasks dirty after a task write of another caller than a sync adapter.
	 */
	private static void markLists(SQLiteDatabase db, String table, boolean syncAdapter)
	{
		if ("tasks".equals(table) && !syncAdapter)
		{
			db.execSQL("UPDATE tasklists SET _dirty=1 WHERE _id IN (SELECT list_id FROM tasks WHERE _dirty=1)");
		}
	}


	private void notifyChange(Uri uri, boolean syncAdapter)
	{
		getContext().getContentResolver().notifyChange(uri.buildUpon().path("").clearQuery().build(), null, !syncAdapter);
	}
}
