package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.dmfs.android.davpush.client.PushServiceClient;
import org.dmfs.android.davpush.client.Transport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import pushserver.PushServer;


/**
 * Push subscriptions as the sync adapters make them through {@link PushServiceClient}, sent to the push server stand-in, and push messages and account
 * changes as the {@link PushReceiver} gets them.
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
	private void sync(Account account, String authority, String... topics) throws InterruptedException
	{
		Thread syncThread = new Thread(() -> {
			PushServiceClient client = new PushServiceClient(mApp, account, authority);
			for (String topic : topics)
			{
				client.subscribe(topic, null);
			}
			client.registerTransport(Collections.singletonMap(Transport.defaultUri, new Transport()), mServer.subscribeUrl(), null, null, httpClient -> {
			});
			client.unbind();
		});
		syncThread.start();
		while (syncThread.isAlive())
		{
			// the binding arrives on the main thread
			shadowOf(Looper.getMainLooper()).idle();
			syncThread.join(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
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


	@Test
	public void testPushTriggersSync() throws Exception
	{
		sync(mAlice, "com.android.contacts", "contacts-1", "contacts-2");
		sync(mBob, "org.dmfs.tasks", "tasks-1");

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000").putExtra("topic", "tasks-1"));

		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mBob, "org.dmfs.tasks");
		assertEquals(1, status.syncRequests);
		assertTrue(PushServiceClient.isPushTrigger(status.syncExtras));
		assertNull(ShadowContentResolver.getStatus(mAlice, "com.android.contacts", false));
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
