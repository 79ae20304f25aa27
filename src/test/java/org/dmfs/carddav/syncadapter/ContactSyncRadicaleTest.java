/*
 * Each test gets a fresh CardDAV collection on a Radicale server holding two person cards and a
 * group card, plus a matching account and address book in the contacts provider. Each test also
 * gets a binding for the account service the adapter asks. The tests drive SyncAdapter.doSync on a
 * worker thread through sync() while pumping the main looper, then check provider rows and server
 * cards. A normal book syncs edits, inserts and deletes both ways. With the RO user data set,
 * local changes must not reach the server. A third test serves photo URLs from an in-process HTTP
 * server and runs the photo service the sync starts.
 */
package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.taltevel.android.core.services.LegacyAccountService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.entity.StringEntity;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.carddav.lib.R;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.DavClientRadicaleTest;
import org.dmfs.dav.methods.PutMethod;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.ContactsProvider;


/**
 * A contact sync of an address book on the Radicale of stubs/radicale (system property radicale.url) with the contacts stand-in, through the CardDAV sync
 * adapter's doSync (the trial check before it is over, see sync2.SyncAdapterTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncRadicaleTest
{
	/**
	 * mBook is built by appending to this and mkcol strips it off again, so a value given through
	 * the property must end with a slash.
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");

	/**
	 * Lines end in CRLF; the UIDs anna-1 and ben-2 are what the sync stores in RawContacts.SYNC2,
	 * which rawContactId() looks up.
	 */
	private final static String ANNA = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna-1\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\nTEL;TYPE=CELL:+49 30 111\r\n"
		+ "TEL;TYPE=HOME:+49 30 112\r\nEMAIL;TYPE=INTERNET,HOME:anna@example.com\r\nADR;TYPE=HOME:;;Main Street 1;Berlin;;10115;Germany\r\n"
		+ "BDAY:1980-05-17\r\nEND:VCARD\r\n";
	private final static String BEN = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ben-2\r\nN:Kurz;Ben;;;\r\nFN:Ben Kurz\r\nTEL;TYPE=WORK:+49 40 222\r\n"
		+ "EMAIL;TYPE=INTERNET,WORK:ben@example.com\r\nEND:VCARD\r\n";
	/**
	 * The group names its members as "urn:uuid:" plus their UIDs; after a sync both people belong
	 * to the group whose sync2 column is friends-3.
	 */
	private final static String FRIENDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:friends-3\r\nN:Friends;;;;\r\nFN:Friends\r\n"
		+ "X-ADDRESSBOOKSERVER-KIND:group\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:anna-1\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:ben-2\r\nEND:VCARD\r\n";

	private Context mContext;
	private ContentResolver mResolver;
	private Account mAccount;
	/**
	 * A random name per test keeps runs apart on a shared server; every card URL is this plus a
	 * file name.
	 */
	private String mBook;
	/**
	 * Used both to fill the collection and to read cards back after a sync.
	 */
	private CardDavSyncClient mServer;


	@Before
	public void setUp() throws Exception
	{
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
		// Makes queries on ContactsContract URIs through mResolver reach this provider class.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS);

		// the book on the server with two cards and a group
		mBook = BASE + "test/book-" + UUID.randomUUID() + "/";
		mServer = new CardDavSyncClient(mBook);
		mServer.setBasicCredentials("test", "test");
		mServer.allowWrite();
		// The collection must exist before the PUTs can store cards in it.
		mkcol(mBook);
		put("anna.vcf", ANNA);
		put("ben.vcf", BEN);
		put("friends.vcf", FRIENDS);

		// the account as the setup leaves it, its address book in the provider, the account service the adapter asks for the server
		mAccount = new Account("test", mContext.getString(R.string.account_type));
		Bundle userData = new Bundle();
		userData.putString("URL", BASE + "test/");
		userData.putString("USER", "test");
		AccountManager.get(mContext).addAccountExplicitly(mAccount, null, userData);
		// Registers mBook for this account under the display name "Friends", so the sync finds a
		// local book to pair with the server collection.
		new ContactsManager(mContext, mAccount).insertAddressBook(mBook, "Friends", false, true);
		Intent intent = new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(mContext.getPackageName());
		// bindService calls with this action and package are answered with the binder of a
		// LegacyAccountService built here.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(mContext, LegacyAccountService.class), Robolectric.setupService(LegacyAccountService.class).onBind(intent));
	}


	@Test
	public void testTwoWaySync() throws Exception
	{
		// The first round only pulls; two raw contacts remain because the group card becomes a
		// group, not a contact.
		assertTrue(sync());

		assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.DELETED + "=0"));
		long anna = rawContactId("anna-1");
		// Anna's card carries two TEL lines, so she gets two phone rows.
		assertEquals(2, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", String.valueOf(anna), Phone.CONTENT_ITEM_TYPE));
		assertEquals(1, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds.StructuredPostal.CITY + "='Berlin'",
			String.valueOf(anna)));
		assertEquals(1, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds.Event.START_DATE + "='1980-05-17'",
			String.valueOf(anna)));
		// The subquery finds the group made from friends-3; two membership rows mean both member
		// UIDs were resolved to raw contacts.
		assertEquals(2, count(Data.CONTENT_URI, Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=(select _id from groups where sync2='friends-3')",
			GroupMembership.CONTENT_ITEM_TYPE));

		// a number edited on the phone reaches the server
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, "+49 30 999");
		// Only the row holding the first number changes; Anna's second number stays as it was.
		mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? and " + Phone.NUMBER + "='+49 30 111'", new String[] { String.valueOf(anna) });
		assertTrue(sync());
		String card = mServer.getVCard(mBook + "anna.vcf").toString();
		// The card text is the failure message, so a failing run shows what the server holds.
		assertTrue(card, card.contains("+49 30 999") && !card.contains("+49 30 111"));

		// a contact made on the phone, with only some name parts, goes to the server, and later syncs go on
		Cursor c = mResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, anna), new String[] { RawContacts.ACCOUNT_NAME,
			RawContacts.ACCOUNT_TYPE }, null, null, null);
		assertTrue(c.moveToFirst());
		values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, c.getString(0));
		values.put(RawContacts.ACCOUNT_TYPE, c.getString(1));
		c.close();
		// No SYNC2 is set, so the sync has to treat this as a contact it has not uploaded yet.
		long carl = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, carl);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, "Carl");
		values.put(StructuredName.FAMILY_NAME, "Lind");
		mResolver.insert(Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, carl);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "+49 89 333");
		mResolver.insert(Data.CONTENT_URI, values);
		assertTrue(sync());
		// A second round runs with Carl already on the server and must still return true.
		assertTrue(sync());
		// After the upload, SYNC2 holds the name the card was stored under; the card URL is mBook
		// plus that value plus ".vcf".
		c = mResolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, carl), new String[] { RawContacts.SYNC2 }, null, null, null);
		assertTrue(c.moveToFirst());
		card = mServer.getVCard(mBook + c.getString(0) + ".vcf").toString();
		c.close();
		// Only given and family name were set, yet the card must carry FN built from them and an N
		// with empty trailing parts.
		assertTrue(card, card.contains("FN:Carl Lind") && card.contains("N:Lind;Carl;;;") && card.contains("+49 89 333"));

		// a contact deleted on the phone goes from the server, a card deleted on the server goes from the phone
		mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, anna), null, null);
		// deleteVCard takes a name relative to mBook, while getVCard takes the full URL.
		mServer.deleteVCard("ben.vcf");
		// A single round must carry the local delete up and the server delete down.
		assertTrue(sync());
		assertEquals(null, mServer.getVCard(mBook + "anna.vcf"));
		// The selection has no DELETED filter, so neither UID may remain even as a row marked
		// deleted.
		assertEquals(0, count(RawContacts.CONTENT_URI, RawContacts.SYNC2 + " in ('anna-1', 'ben-2')"));
	}


	@Test
	public void testReadOnlyBookStaysOneWay() throws Exception
	{
		// Set before the first round, so the whole test runs with the book read-only.
		AccountManager.get(mContext).setUserData(mAccount, "RO", "true");
		assertTrue(sync());
		long anna = rawContactId("anna-1");
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, "+49 30 999");
		mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? and " + Phone.NUMBER + "='+49 30 111'", new String[] { String.valueOf(anna) });
		mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId("ben-2")), null, null);
		// The round still reports success; only the server contents show that nothing was pushed.
		assertTrue(sync());
		// The old number is still on the server, so the local edit was not uploaded.
		assertTrue(mServer.getVCard(mBook + "anna.vcf").toString().contains("+49 30 111"));
		// Ben's card survives the local delete.
		assertFalse(mServer.getVCard(mBook + "ben.vcf") == null);
	}


	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void testPhotoByUrlIsDownloaded() throws Exception
	{
		// Run under the native graphics mode set on this test, so compress produces an encoded
		// JPEG that the photo download receives.
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final byte[] photo = jpeg.toByteArray();
		// Port 0 picks a free port; the card URLs read it back through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/anna.jpg", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// The body length is given up front as the exact byte count, which the handler
				// then writes.
				exchange.sendResponseHeaders(200, photo.length);
				exchange.getResponseBody().write(photo);
				exchange.close();
			}
		});
		// a photo URL that serves no image is given up, and the other photos still download
		server.createContext("/ben.jpg", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Answers 200 with an HTML body, so the status alone does not show that the
				// download failed.
				byte[] page = "<html>moved</html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.start();
		try
		{
			// The PUTs replace the cards made in setUp, adding a PHOTO URI property just before
			// END:VCARD.
			put("anna.vcf", ANNA.replace("END:VCARD", "PHOTO;VALUE=uri:http://127.0.0.1:" + server.getAddress().getPort() + "/anna.jpg\r\nEND:VCARD"));
			put("ben.vcf", BEN.replace("END:VCARD", "PHOTO;VALUE=uri:http://127.0.0.1:" + server.getAddress().getPort() + "/ben.jpg\r\nEND:VCARD"));
			// The password is stored on the account as the string form of a UserCredentialsSecret;
			// the other tests only pass credentials to doSync.
			AccountManager.get(mContext).setPassword(mAccount, new UserCredentialsSecret(mContext, "test", "test", null).toString());
			assertTrue(sync());

			// the sync asks the photo service for the download
			Intent intent;
			do
			{
				// Started services come out in order; entries for other components are skipped
				// until the PhotoSyncService intent appears.
				intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			}
			while (intent.getComponent() == null || !PhotoSyncService.class.getName().equals(intent.getComponent().getClassName()));
			// Robolectric only records the start, so the service is built here and handed that
			// intent with start id 1.
			Robolectric.buildService(PhotoSyncService.class, intent).create().startCommand(0, 1);
			// Anna's photo row must hold image bytes and have SYNC3 equal to 0.
			String selection = Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=? and " + Data.SYNC3 + "=0 and " + Photo.PHOTO + " is not null";
			String[] args = { String.valueOf(rawContactId("anna-1")), Photo.CONTENT_ITEM_TYPE };
			awaitCount(1, selection, args);
			// No photo row of Ben's may keep a non-zero SYNC3 after the failed download.
			awaitCount(0, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=? and " + Data.SYNC3 + "!=0",
				new String[] { String.valueOf(rawContactId("ben-2")), Photo.CONTENT_ITEM_TYPE });
		}
		finally
		{
			// stop(0) shuts the photo server down without delay, also when an assertion above
			// failed.
			server.stop(0);
		}
	}


	/**
	 * Runs doSync off the main thread, as the sync manager does, while the main looper delivers the service connection.
	 */
	private boolean sync() throws Exception
	{
		// A new adapter is made for every round.
		final SyncAdapter adapter = new SyncAdapter(mContext, false);
		final ServerSettings settings = new ServerSettings(new UserCredentialsAuthToken(mContext, "test", "test", null));
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Credentials reach doSync through ServerSettings; the provider client is null.
				return adapter.doSync(mAccount, new Bundle(), mContext.getString(R.string.addressbook_authority), null, new SyncResult(), settings);
			}
		});
		new Thread(task).start();
		// The calling thread is the main thread, so it must run the queued main-looper work,
		// including the service connection, every 20 ms until doSync returns.
		while (!task.isDone())
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// get rethrows any exception from doSync wrapped in an ExecutionException.
		return task.get();
	}


	private void mkcol(String url)
	{
		// Create takes the path relative to BASE; the body asks for a collection whose resource
		// type is also a CardDAV addressbook.
		assertTrue(mServer.execute(new DavClientRadicaleTest.Create(url.substring(BASE.length()), "MKCOL",
			"<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop><D:resourcetype><D:collection/><CR:addressbook/>"
				+ "</D:resourcetype></D:prop></D:set></D:mkcol>")));
	}


	private void put(String name, String card) throws Exception
	{
		// The card lands at mBook plus the given name; a second put with the same name replaces
		// the card.
		PutMethod put = new PutMethod(URI.create(mBook + name));
		put.setContentType("text/vcard; charset=utf-8");
		put.setEntity(new StringEntity(card, "UTF-8"));
		// execute returning false fails the setup at once, before any sync runs.
		assertTrue(mServer.execute(put));
	}


	/**
	 * Waits until the photo service, which runs on its own thread, leaves the given number of data rows that match the selection.
	 */
	private void awaitCount(int expected, String selection, String[] args) throws InterruptedException
	{
		// Up to 500 checks 20 ms apart, about 10 seconds, then one final check that fails with the
		// last count.
		for (int i = 0; i < 500 && count(Data.CONTENT_URI, selection, args) != expected; ++i)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(expected, count(Data.CONTENT_URI, selection, args));
	}


	private long rawContactId(String uid)
	{
		// SYNC2 holds the card UID, so this maps a UID to the local raw contact id.
		Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=?", new String[] { uid }, null);
		try
		{
			// Fails with the UID as message when no raw contact carries it; with several matches
			// the first row's id is returned.
			assertTrue(uid, c.moveToFirst());
			return c.getLong(0);
		}
		finally
		{
			c.close();
		}
	}


	private int count(android.net.Uri uri, String selection, String... args)
	{
		// A null projection fetches all columns; only the row count is used.
		Cursor c = mResolver.query(uri, null, selection, args, null);
		try
		{
			return c.getCount();
		}
		finally
		{
			c.close();
		}
	}
}
