package org.dmfs.tasks;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.dmfs.sync.ActionDispatcher;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.Synchronator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TasksProvider;


/**
 * The tasks of one list of the task provider are synced into another list through the sync engine, with {@link TaskListSource} on both sides;
 * the lists of the account are read and written through {@link TaskListStore} as the task sync adapter does.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListSyncTest
{
	private final static String AUTHORITY = "org.dmfs.tasks";
	private final static String ACCOUNT = "test";
	private final static String TYPE = "org.dmfs.caldav.account";

	private ContentResolver mResolver;
	private long mSourceList;
	private long mDestinationList;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(TasksProvider.class, AUTHORITY);
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		mSourceList = insert("tasklists", values("list_name", "source", "_sync_id", "source.ics", "account_name", ACCOUNT, "account_type", TYPE));
		mDestinationList = insert("tasklists", values("list_name", "destination", "_sync_id", "destination.ics", "account_name", ACCOUNT,
			"account_type", TYPE));
		// written by the task app: both tasks are dirty
		insert("tasks", values("list_id", mSourceList, "_sync_id", "a.ics", "sync_version", "1", "title", "pay rent", "due", 1800000000000L, "tz",
			"UTC", "rrule", "FREQ=MONTHLY"));
		// a moved instance of the recurring task
		insert("tasks", values("list_id", mSourceList, "original_instance_sync_id", "a.ics", "original_instance_time", 1802592000000L, "sync_version",
			"1", "title", "pay rent late", "due", 1802678400000L, "tz", "UTC"));
		insert("tasks", values("list_id", mSourceList, "_sync_id", "b.ics", "sync_version", "1", "title", "call bob"));
	}


	@Test
	public void testTasksAndChangesReachOtherList() throws Exception
	{
		sync();
		assertEquals("call bob|null|null|null\npay rent|1800000000000|FREQ=MONTHLY|null\npay rent late|1802678400000|null|null\n",
			tasks(mDestinationList));

		// a task completed in the source list (by the task app) reaches the other list on the next sync
		ContentValues done = values("status", 2, "completed", 1700000000000L);
		mResolver.update(Uri.parse("content://" + AUTHORITY + "/tasks"), done, "_sync_id=?", new String[] { "b.ics" });
		sync();
		assertEquals("call bob|null|null|1700000000000\npay rent|1800000000000|FREQ=MONTHLY|null\npay rent late|1802678400000|null|null\n",
			tasks(mDestinationList));

		// a recurring task removed by the task app is removed from the other list
		mResolver.delete(Uri.parse("content://" + AUTHORITY + "/tasks"), "_sync_id=? OR original_instance_sync_id=?", new String[] { "a.ics", "a.ics" });
		sync();
		assertEquals("call bob|null|null|1700000000000\n", tasks(mDestinationList));
	}


	@Test
	public void testListsOfTheAccount() throws Exception
	{
		// a list found on the server is inserted
		TaskListStore store = new TaskListStore(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE, AUTHORITY);
		store.insertList("work", "work.ics", 0xff00ff00, true);
		store.commitChanges();
		TaskListStore.TaskListRecord[] lists = store.getAllLists();
		assertEquals(3, lists.length);
		TaskListStore.TaskListRecord work = lists[2];
		assertEquals("work.ics|work|true|false", work.syncId + "|" + work.name + "|" + work.enabled + "|" + work.dirty);

		// renamed on the phone: the list is dirty until its new version is stored
		ContentValues name = values("list_name", "job");
		mResolver.update(ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/tasklists"), work.id), name, null, null);
		work = store.getAllLists()[2];
		assertEquals("job|true", work.name + "|" + work.dirty);
		store.updateSyncVersion(work.id, "2", true);
		store.commitChanges();
		work = store.getAllLists()[2];
		assertEquals("2|false", work.syncVersion + "|" + work.dirty);

		// gone on the server: the list is removed
		store.deleteList(mSourceList);
		store.commitChanges();
		assertEquals(2, store.getAllLists().length);
	}


	private void sync() throws Exception
	{
		TaskListStore source = new TaskListStore(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE, AUTHORITY);
		TaskListStore destination = new TaskListStore(RuntimeEnvironment.getApplication(), ACCOUNT, TYPE, AUTHORITY);
		Synchronator synchronator = new Synchronator(new TaskListSource(source, mSourceList), new TaskListSource(destination, mDestinationList),
			false, true, new Cancellation());
		synchronator.run(new ActionDispatcher(1), 0);
		synchronator.sync();
	}


	private String tasks(long listId)
	{
		StringBuilder result = new StringBuilder();
		Cursor cursor = mResolver.query(Uri.parse("content://" + AUTHORITY + "/tasks"), new String[] { "title", "due", "rrule", "completed" },
			"list_id=" + listId, null, "title");
		while (cursor.moveToNext())
		{
			result.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('|').append(cursor.getString(2)).append('|')
				.append(cursor.getString(3)).append('\n');
		}
		cursor.close();
		return result.toString();
	}


	private long insert(String table, ContentValues values)
	{
		return ContentUris.parseId(mResolver.insert(Uri.parse("content://" + AUTHORITY + "/" + table).buildUpon()
			.appendQueryParameter("caller_is_syncadapter", String.valueOf("tasklists".equals(table))).build(), values));
	}


	private static ContentValues values(Object... keyValues)
	{
		ContentValues values = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			Object value = keyValues[i + 1];
			if (value instanceof Long)
			{
				values.put((String) keyValues[i], (Long) value);
			}
			else if (value instanceof Integer)
			{
				values.put((String) keyValues[i], (Integer) value);
			}
			else
			{
				values.put((String) keyValues[i], (String) value);
			}
		}
		return values;
	}
}
