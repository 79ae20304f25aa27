package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.taltevel.android.core.services.LegacyAccountService;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authorityservices.settings.OperationStore;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.dav.extensions.CalendarExtensions;
import org.dmfs.dav.properties.DavKeys;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.dav.properties.PropertyCollection;
import org.dmfs.tasks.TaskListStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.TasksProvider;


/**
 * Task sync between a VTODO calendar on the Radicale of stubs/radicale (system property radicale.url) and the tasks provider stand-in, through
 * {@link TaskSyncAdapter#doSync} as onPerformSync calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncAdapterTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");
	private final static String AUTHORITY = "org.dmfs.tasks";
	private final static Uri TASKS = Uri.parse("content://" + AUTHORITY + "/tasks");
	private final static Uri LISTS = Uri.parse("content://" + AUTHORITY + "/tasklists");

	private Context mContext;
	private ContentResolver mResolver;
	private Account mAccount;
	private ServerSettings mSettings;
	private String mCalendar;


	@Before
	public void setUp() throws Exception
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		Robolectric.setupContentProvider(TasksProvider.class, AUTHORITY);

		// a CalDAV account of user "test" as the setup stores it
		mAccount = new Account("test", mContext.getString(AppResources.StringResources.account_type));
		Bundle userData = new Bundle();
		userData.putString("HOST", BASE + "test/");
		userData.putString("URL", BASE + "test/");
		userData.putString("USER", "test");
		AccountManager.get(mContext).addAccountExplicitly(mAccount, new UserCredentialsSecret(mContext, "test", "test", null).toString(), userData);
		Intent accountService = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(mContext.getPackageName());
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(accountService,
			new ComponentName(mContext, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(accountService));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
		mSettings = SecretStore.forType(mContext, "password:").getLoader(mContext, mAccount).getServerSettings(mContext);

		// a task list on the server with a recurring task that has a due date and a plain one
		mCalendar = "test/tasks-" + UUID.randomUUID() + "/";
		http("MKCALENDAR", mCalendar, "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop>"
			+ "<D:displayname>Chores</D:displayname><I:calendar-color xmlns:I=\"http://apple.com/ns/ical/\">#FF0000FF</I:calendar-color>"
			+ "<C:supported-calendar-component-set><C:comp name=\"VTODO\"/></C:supported-calendar-component-set>"
			+ "</D:prop></D:set></C:mkcalendar>");
		http("PUT", mCalendar + "a.ics", todo("a", "pay rent", "DUE:20270101T090000Z\r\nRRULE:FREQ=MONTHLY\r\n"));
		http("PUT", mCalendar + "b.ics", todo("b", "call bob", ""));
	}


	@Test
	public void testTasksSyncBothWays() throws Exception
	{
		long list = syncLists();
		assertEquals("Chores", string(LISTS, "list_name", "_id=" + list));

		sync(new Bundle());
		assertEquals("call bob|null|null\npay rent|1798794000000|FREQ=MONTHLY\n", tasks(list));

		// completed on the phone: the server has it completed
		ContentValues done = new ContentValues();
		done.put("status", 2);
		done.put("completed", 1700000000000L);
		mResolver.update(TASKS, done, "title=?", new String[] { "call bob" });
		// deleted on the phone: gone on the server
		mResolver.delete(TASKS, "title=?", new String[] { "pay rent" });
		// made on the phone: on the server under the href the task got
		ContentValues task = new ContentValues();
		task.put("list_id", list);
		task.put("title", "buy milk");
		mResolver.insert(TASKS, task);
		sync(new Bundle());
		assertTrue(http("GET", mCalendar + "b.ics", null).contains("STATUS:COMPLETED"));
		assertTrue(http("GET", mCalendar + "a.ics", null).startsWith("404"));
		assertTrue(http("GET", URI.create(BASE).resolve(string(TASKS, "_sync_id", "title='buy milk'")).getPath().substring(1), null).contains(
			"SUMMARY:buy milk"));

		// deleted on the server: gone on the phone
		http("DELETE", mCalendar + "b.ics", null);
		sync(new Bundle());
		assertEquals("buy milk|null|null\n", tasks(list));
	}


	@Test
	public void testListRenamedOnEitherSide() throws Exception
	{
		long list = syncLists();

		// renamed and recoloured on the phone: the list settings keep the new name and colour as pending property changes, which the next sync
		// sends first, and the list keeps them after that sync
		PropertyCollection name = new PropertyCollection();
		name.put(DavProperties.PropertyAliases.DISPLAY_NAME, "Errands");
		name.put(CalendarExtensions.Properties.color, 0xff00ff00);
		OperationStore pending = new OperationStore();
		pending.put(DavKeys.PROPERTIES, name);
		TaskListStore store = new TaskListStore(mContext, mAccount.name, mAccount.type, AUTHORITY);
		store.setListSyncData(list, pending);
		store.setListName(list, "Errands");
		store.setListColor(list, 0xff00ff00);
		store.commitChanges();
		sync(new Bundle());
		assertEquals("Errands|-16711936", string(LISTS, "list_name || '|' || list_color", "_id=" + list));
		String props = http("PROPFIND", mCalendar, "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><I:calendar-color "
			+ "xmlns:I=\"http://apple.com/ns/ical/\"/></D:prop></D:propfind>");
		assertTrue(props, props.contains("<displayname>Errands</displayname>") && props.contains(">#00FF00FF<"));

		// renamed on the server: the phone follows at the next collection sync
		http("PROPPATCH", mCalendar, "<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><D:displayname>Home</D:displayname></D:prop></D:set>"
			+ "</D:propertyupdate>");
		syncLists();
		assertEquals("Home", string(LISTS, "list_name", "_id=" + list));
	}


	@Test
	public void testReadOnlyAccountStaysOneWay() throws Exception
	{
		AccountManager.get(mContext).setUserData(mAccount, "RO", "true");
		long list = syncLists();
		sync(new Bundle());

		// a change on the phone doesn't reach the server, a change on the server reaches the phone
		ContentValues title = new ContentValues();
		title.put("title", "call alice");
		mResolver.update(TASKS, title, "title=?", new String[] { "call bob" });
		http("PUT", mCalendar + "a.ics", todo("a", "pay the rent", ""));
		sync(new Bundle());
		assertTrue(http("GET", mCalendar + "b.ics", null).contains("SUMMARY:call bob"));
		assertEquals("pay the rent", string(TASKS, "title", "_sync_id LIKE '%a.ics'"));
	}


	/**
	 * Syncs the collections, as the setup does after adding the account, and leaves only the test's list to be synced: the home set of "test"
	 * holds the calendars of other tests too.
	 * 
	 * @return The id of the local list of the test's calendar.
	 */
	private long syncLists() throws Exception
	{
		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		sync(extras);
		long list = Long.parseLong(string(LISTS, "_id", "_sync_id LIKE '%/" + mCalendar + "'"));
		ContentValues disabled = new ContentValues();
		disabled.put("sync_enabled", 0);
		mResolver.update(LISTS.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), disabled, "_id<>" + list, null);
		return list;
	}


	private boolean sync(Bundle extras) throws Exception
	{
		return new TaskSyncAdapter(mContext, false).doSync(mAccount, extras, AUTHORITY, null, new SyncResult(), mSettings);
	}


	private String tasks(long list)
	{
		StringBuilder result = new StringBuilder();
		Cursor cursor = mResolver.query(TASKS, new String[] { "title", "due", "rrule" }, "list_id=" + list, null, "title");
		while (cursor.moveToNext())
		{
			result.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('|').append(cursor.getString(2)).append('\n');
		}
		cursor.close();
		return result.toString();
	}


	private String string(Uri uri, String column, String selection)
	{
		Cursor cursor = mResolver.query(uri, new String[] { column }, selection, null, null);
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}


	private static String todo(String uid, String summary, String more)
	{
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20261201T000000Z\r\nSUMMARY:" + summary
			+ "\r\n" + more + "END:VTODO\r\nEND:VCALENDAR\r\n";
	}


	/**
	 * Sends a request as user "test" to the server and returns the status code and body.
	 */
	private static String http(final String method, String path, String body) throws IOException
	{
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return method;
			}
		};
		request.setURI(URI.create(BASE + path));
		request.setHeader("Authorization", "Basic dGVzdDp0ZXN0");
		if (body != null)
		{
			request.setEntity(new StringEntity(body, "UTF-8"));
			request.setHeader("Content-Type", body.startsWith("BEGIN") ? "text/calendar; charset=utf-8" : "application/xml; charset=utf-8");
		}
		HttpResponse response = new DefaultHttpClient().execute(request);
		return response.getStatusLine().getStatusCode() + "\n" + (response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
	}
}
