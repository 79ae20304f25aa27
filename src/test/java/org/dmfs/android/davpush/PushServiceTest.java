package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.taltevel.android.core.services.LegacyAccountService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.davpush.client.PushServiceClient;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactsManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import pushserver.PushServer;
import stubs.ContactsProvider;


/**
 * Push subscriptions as the sync adapters make them through {@link PushServiceClient}, sent to the push server stand-in, and push messages and account
 * changes as the {@link PushReceiver} gets them. The contact sync (through the adapter's doSync, the trial check before it is over, see
 * sync2.SyncAdapterTest) runs against the push server's DAV side, which announces push for the collections of the Radicale of stubs/radicale
 * (system property radicale.url).
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	private final Account mAlice = new Account("alice", "org.dmfs.account.test");
	private final Account mBob = new Account("bob", "org.dmfs.account.test");
	private Application mApp;
	private PushService mService;
	private PushServer mServer;


	@Before
	public void setUp() throws Exception
	{
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(mApp)).addAccount(mAlice);
		shadowOf(AccountManager.get(mApp)).addAccount(mBob);
		mServer = new PushServer("contacts-1", "contacts-2", "tasks-1");
		mService = Robolectric.setupService(PushService.class);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PushService.class), mService.onBind(null));
	}


	@After
	public void tearDown()
	{
		mServer.close();
	}


	/**
	 * Does what a sync adapter does on its sync thread: subscribe topics and register the transport the server offers.
	 */
	private void sync(Account account, String authority, String... topics) throws Exception
	{
		onSyncThread(() -> {
			PushServiceClient client = new PushServiceClient(mApp, account, authority);
			for (String topic : topics)
			{
				client.subscribe(topic, null);
			}
			client.registerTransport(Collections.singletonMap(Transport.defaultUri, new Transport()), mServer.subscribeUrl(), null, null, httpClient -> {
			});
			client.unbind();
			return null;
		});
	}


	/**
	 * Runs the given job on a thread of its own, as the sync manager runs a sync, while the main looper delivers the service connections.
	 */
	private <T> T onSyncThread(Callable<T> job) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(job);
		new Thread(task).start();
		while (!task.isDone())
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}


	/**
	 * Delivers a broadcast to the receiver the manifest names for it, and the service start that follows to the service.
	 */
	private void broadcast(Intent intent) throws Exception
	{
		shadowOf(mApp).clearStartedServices();
		String receiver = mApp.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(mApp, intent);
		mService.onHandleIntent(shadowOf(mApp).getNextStartedService());
	}


	@Test
	public void testSubscribe() throws Exception
	{
		sync(mAlice, "com.android.contacts", "contacts-1", "contacts-2");

		assertEquals(Arrays.asList(new HashSet<>(Arrays.asList("contacts-1", "contacts-2"))), mServer.requests());
		assertNotNull(mServer.clientData("contacts-1"));

		// a topic the server doesn't serve is dropped, the others are subscribed again
		sync(mBob, "org.dmfs.tasks", "tasks-1", "tasks-gone");

		assertEquals(new HashSet<>(Arrays.asList("tasks-1", "tasks-gone")), mServer.requests().get(1));
		assertEquals(Collections.singleton("tasks-1"), mServer.requests().get(2));
		String saved = new String(Files.readAllBytes(mApp.getFileStreamPath("com.davpush.subscriptions.xml").toPath()), "UTF-8");
		assertTrue(saved.contains("tasks-1"));
		assertFalse(saved.contains("tasks-gone"));
	}


	/**
	 * A contact sync of an account on the push server's DAV side subscribes its address book there, and a push for that topic requests a sync of the
	 * account.
	 */
	@Test
	public void testPushTriggersSync() throws Exception
	{
		// the account as the setup leaves it, with push on, and its address book on Radicale behind the push server
		String book = "test/book-" + UUID.randomUUID() + "/";
		URI base = mServer.forwardTo(System.getProperty("radicale.url", "http://127.0.0.1:5232/")).subscribeUrl().resolve("/");
		assertEquals(201, HttpClient.newHttpClient().send(HttpRequest.newBuilder(base.resolve(book)).header("Authorization", "Basic dGVzdDp0ZXN0")
			.method("MKCOL", HttpRequest.BodyPublishers.ofString("<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop>"
				+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype></D:prop></D:set></D:mkcol>")).build(),
			HttpResponse.BodyHandlers.discarding()).statusCode());
		Account account = new Account("test", mApp.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("URL", base.resolve("test/").toString());
		userData.putString("USER", "test");
		userData.putString("enable_push", "true");
		AccountManager.get(mApp).addAccountExplicitly(account, null, userData);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		new ContactsManager(mApp, account).insertAddressBook(base.resolve(book).toString(), "Friends", false, true);
		Intent accountService = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(mApp.getPackageName());
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(accountService, new ComponentName(mApp, LegacyAccountService.class),
			Robolectric.setupService(LegacyAccountService.class).onBind(accountService));

		String authority = mApp.getString(R.string.addressbook_authority);
		ServerSettings settings = new ServerSettings(new UserCredentialsAuthToken(mApp, "test", "test", null));
		assertTrue(onSyncThread(() -> new SyncAdapter(mApp, false).doSync(account, new Bundle(), authority, null, new SyncResult(), settings)));
		assertEquals(Collections.singleton("/" + book), mServer.requests().get(0));
		assertNotNull(mServer.clientData("/" + book));

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000").putExtra("topic", "/" + book));

		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
		assertEquals(1, status.syncRequests);
		assertTrue(PushServiceClient.isPushTrigger(status.syncExtras));
	}


	@Test
	public void testRemovedAccountIsDropped() throws Exception
	{
		sync(mAlice, "com.android.contacts", "contacts-1");
		sync(mBob, "org.dmfs.tasks", "tasks-1");

		AccountManager.get(mApp).removeAccountExplicitly(mAlice);
		broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		mService.onDestroy();

		PushService restarted = Robolectric.setupService(PushService.class);
		assertNull(restarted.getRegistrationId(mAlice));
		assertNotNull(restarted.getRegistrationId(mBob));
	}
}
