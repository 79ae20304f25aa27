package org.dmfs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.contacts.entities2.ContactPhone;
import org.dmfs.contacts.entities2.MemberEntity;
import org.dmfs.contacts.entities2.StructuredNameEntity;
import org.dmfs.contacts.entities2.VCardBirthdayEntity;
import org.dmfs.contacts.entities2.VCardDisplayNameEntity;
import org.dmfs.contacts.entities2.VCardEmailEntity;
import org.dmfs.contacts.entities2.VCardPostalEntity;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.ActionDispatcher;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.Synchronator;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ContactSource;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProvider;


/**
 * The contacts side of the contact sync: Synchronator between parsed vCards and {@link ContactsSource} on the contacts provider, with an
 * Apple-style group whose members are resolved through the pending memberships.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest
{
	private final static Account ACCOUNT = new Account("book (test)", "org.dmfs.account.addressbook");

	private final static String ANNA = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:anna-1\r\nN:Berg;Anna;;;\r\nFN:Anna Berg\r\nTEL;TYPE=CELL:+49 30 111\r\n"
		+ "TEL;TYPE=HOME:+49 30 112\r\nEMAIL;TYPE=INTERNET,HOME:anna@example.com\r\nADR;TYPE=HOME:;;Main Street 1;Berlin;;10115;Germany\r\n"
		+ "BDAY:1980-05-17\r\nEND:VCARD\r\n";
	private final static String BEN = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:ben-2\r\nN:Kurz;Ben;;;\r\nFN:Ben Kurz\r\nTEL;TYPE=WORK:+49 40 222\r\n"
		+ "EMAIL;TYPE=INTERNET,WORK:ben@example.com\r\nEND:VCARD\r\n";
	private final static String FRIENDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:friends-3\r\nN:Friends;;;;\r\nFN:Friends\r\n"
		+ "X-ADDRESSBOOKSERVER-KIND:group\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:anna-1\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:ben-2\r\nEND:VCARD\r\n";

	private final static Map<String, Class<? extends SyncEntity>> HANDLERS = new HashMap<String, Class<? extends SyncEntity>>();

	static
	{
		HANDLERS.put("N", StructuredNameEntity.class);
		HANDLERS.put("FN", VCardDisplayNameEntity.class);
		HANDLERS.put("TEL", ContactPhone.class);
		HANDLERS.put("EMAIL", VCardEmailEntity.class);
		HANDLERS.put("ADR", VCardPostalEntity.class);
		HANDLERS.put("BDAY", VCardBirthdayEntity.class);
		HANDLERS.put("X-ADDRESSBOOKSERVER-MEMBER", MemberEntity.class);
	}

	private ContentResolver mResolver;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}


	@Test
	public void testServerCardsBecomeContactsAndChangesGoBothWays() throws Exception
	{
		Cards server = new Cards(new Card("http://127.0.0.1/book/anna.vcf", ANNA), new Card("http://127.0.0.1/book/ben.vcf", BEN), new Card(
			"http://127.0.0.1/book/friends.vcf", FRIENDS));
		sync(server);

		assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.DELETED + "=0", ACCOUNT.name));
		long anna = rawContactId("anna-1");
		assertEquals(2, dataCount(anna, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
		assertEquals(1, dataCount(anna, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
		assertEquals(1, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds.StructuredPostal.CITY + "='Berlin'",
			String.valueOf(anna)));
		assertEquals(1, count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds.Event.START_DATE + "='1980-05-17'",
			String.valueOf(anna)));
		// both cards are members of the group card
		assertEquals(2, count(Data.CONTENT_URI, Data.MIMETYPE + "=? and " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
			+ "=(select _id from groups where sync2='friends-3')", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));

		// a number edited on the phone reaches the card
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+49 30 999");
		mResolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? and " + ContactsContract.CommonDataKinds.Phone.NUMBER + "='+49 30 111'",
			new String[] { String.valueOf(anna) });
		for (Card card : server.mCards)
		{
			card.mState = 1;
		}
		sync(server);
		List<String> numbers = new ArrayList<String>();
		for (SyncEntity e : server.mCards.get(0).mUploaded)
		{
			if (e instanceof SyncPhone)
			{
				numbers.add(((SyncPhone) e).getNumber());
			}
		}
		assertTrue(numbers.toString(), numbers.contains("+49 30 999") && !numbers.contains("+49 30 111"));

		// a contact deleted on the phone goes from the server, a card deleted on the server goes from the phone
		mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId("ben-2")), null, null);
		Card annaCard = server.mCards.get(0);
		annaCard.mState = 4;
		sync(server);
		assertEquals(1, server.mCards.size());
		assertEquals(0, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=?", ACCOUNT.name));
	}


	@Test
	public void testReadOnlyBookStaysOneWay() throws Exception
	{
		Cards server = new Cards(new Card("http://127.0.0.1/book/anna.vcf", ANNA), new Card("http://127.0.0.1/book/ben.vcf", BEN));
		sync(server, true);
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+49 30 999");
		mResolver.update(Data.CONTENT_URI, values, ContactsContract.CommonDataKinds.Phone.NUMBER + "='+49 30 111'", null);
		mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId("ben-2")), null, null);
		for (Card card : server.mCards)
		{
			card.mState = 1;
		}
		sync(server, true);
		assertEquals(null, server.mCards.get(0).mUploaded);
		assertEquals(2, server.mCards.size());
	}


	private void sync(Cards server) throws Exception
	{
		sync(server, false);
	}


	/**
	 * Runs the sync as the carddav SyncAdapter does, read-only as it does for a read-only address book.
	 */
	private void sync(Cards server, boolean readOnly) throws Exception
	{
		GroupRegistry.initialize(RuntimeEnvironment.getApplication(), ACCOUNT.name, ACCOUNT.type);
		Synchronator synchronator = new Synchronator(server, new ContactsSource(new ContactsManager(RuntimeEnvironment.getApplication(), ACCOUNT),
			GroupRegistry.getInstance()), readOnly, false, new BooleanCondition(true));
		synchronator.run(new ActionDispatcher(readOnly ? 1 : 2), 100);
		synchronator.sync();
	}


	private long rawContactId(String uid)
	{
		Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.SYNC2 + "=?", new String[] { uid }, null);
		try
		{
			assertTrue(uid, c.moveToFirst());
			return c.getLong(0);
		}
		finally
		{
			c.close();
		}
	}


	private int dataCount(long rawContactId, String mimeType)
	{
		return count(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", String.valueOf(rawContactId), mimeType);
	}


	private int count(android.net.Uri uri, String selection, String... args)
	{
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


	/**
	 * The server's address book: the cards as a complete listing, as VCardSource gives them.
	 */
	private static class Cards implements SyncEndpoint
	{
		final List<Card> mCards = new ArrayList<Card>();


		Cards(Card... cards)
		{
			for (Card card : cards)
			{
				mCards.add(card);
			}
		}


		@Override
		public String getIdentifier()
		{
			return null;
		}


		@Override
		public String getDescription()
		{
			return "cards";
		}


		@Override
		public SyncEntity[] loadEntities()
		{
			return mCards.toArray(new SyncEntity[0]);
		}


		@Override
		public void storeState(String syncIdentifier, String id)
		{
		}


		@Override
		public boolean prepareSync(Cancellation cancellation)
		{
			return false;
		}


		@Override
		public SyncEntity insertEntity(SyncEntity entity)
		{
			return null;
		}


		@Override
		public void applyChanges(List<SyncEntity> entities)
		{
		}


		@Override
		public SyncEntity findCounterpart(SyncEntity entity) throws Exception
		{
			for (Card card : mCards)
			{
				if (card.getKey().equals(entity.getKey()))
				{
					return card;
				}
			}
			return null;
		}


		@Override
		public boolean hasFeature(int feature)
		{
			return (feature & 1) == feature;
		}


		@Override
		public void removeEntity(SyncEntity entity)
		{
			mCards.remove(entity);
		}
	}


	/**
	 * A parsed vCard whose properties are the vCard entities VCardAdapter makes of them.
	 */
	private static class Card implements ContactSource
	{
		final String mHref;
		final VCard mCard;
		int mState = 5;
		SyncEntity[] mUploaded;


		Card(String href, String text) throws Exception
		{
			VCard.registerComponent();
			mHref = href;
			mCard = (VCard) ComponentRegistry.parse(new EntityDefinition(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", 0x1f), 0x1f);
		}


		@Override
		public SyncEntity[] getChildren() throws Exception
		{
			List<SyncEntity> result = new ArrayList<SyncEntity>();
			for (PropertyWrapper property : mCard.getAllProperties())
			{
				Class<? extends SyncEntity> handler = HANDLERS.get(property.getName());
				if (handler != null)
				{
					result.add(handler.getConstructor(PropertyWrapper.class).newInstance(property));
				}
			}
			return result.toArray(new SyncEntity[0]);
		}


		@Override
		public String getSyncAnchor()
		{
			return text("UID");
		}


		private String text(String name)
		{
			try
			{
				return ((TextEntity) mCard.getProperty(name)).getText();
			}
			catch (Exception e)
			{
				return null;
			}
		}


		@Override
		public boolean isGroup()
		{
			return "group".equals(text("X-ADDRESSBOOKSERVER-KIND"));
		}


		@Override
		public String getGroupType()
		{
			return isGroup() ? "apple" : null;
		}


		@Override
		public String getIdentifier()
		{
			return "etag-" + mHref;
		}


		@Override
		public String getHashFor(String key)
		{
			return null;
		}


		@Override
		public boolean supportsMode(int mode)
		{
			return (mode & 1) == mode;
		}


		@Override
		public void copyFrom(SyncEntity entity) throws Exception
		{
			mUploaded = ((ContactSource) entity).getChildren();
		}


		@Override
		public boolean matches(SyncEntity entity)
		{
			return entity.getSyncState() == 1 && getIdentifier().equals(((ContactSource) entity).getIdentifier());
		}


		@Override
		public String getKey()
		{
			return mHref;
		}


		@Override
		public boolean matchesIdentifier(SyncEntity entity) throws Exception
		{
			return entity instanceof ContactSource && mHref.equals(entity.getKey());
		}


		@Override
		public int getSyncState()
		{
			return mState;
		}


		@Override
		public boolean markSynced()
		{
			return false;
		}
	}
}
