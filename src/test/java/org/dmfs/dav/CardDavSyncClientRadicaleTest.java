/*
 * Runs CardDavSyncClient against the Radicale server. The helpers create address books with an
 * extended MKCOL, build clients for the test user and parse vCard text into VCard objects. One
 * test checks that address book discovery maps each book's URL to its display name. The other
 * writes two cards, lists and fetches them, updates one with its ETag and checks the changes
 * reported after a deletion.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.resources.Privileged.Privilege;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.xml.QualifiedName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Address books and vCards through CardDavSyncClient against the Radicale of stubs/radicale (system property radicale.url).
 */
@RunWith(RobolectricTestRunner.class)
public class CardDavSyncClientRadicaleTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	/**
	 * Creates an address book under test/ with a random name and the given display name, and
	 * returns its path relative to BASE, ending in a slash.
	 */
	private static String book(String name)
	{
		String path = "test/book-" + UUID.randomUUID() + "/";
		DavClient client = new DavClient(BASE)
		{
		};
		client.setBasicCredentials("test", "test");
		client.allowWrite();
		assertTrue(client.execute(new DavClientRadicaleTest.Create(path, "MKCOL", "<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\">"
			+ "<D:set><D:prop><D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>" + name
			+ "</D:displayname></D:prop></D:set></D:mkcol>")));
		return path;
	}


	private static CardDavSyncClient client(String url)
	{
		CardDavSyncClient client = new CardDavSyncClient(url);
		client.setBasicCredentials("test", "test");
		return client;
	}


	/**
	 * Builds vCard 3.0 text with CRLF line ends and parses it; the component is registered before
	 * the parse so the registry can return the VCard the cast expects.
	 */
	private static VCard card(String uid, String name) throws Exception
	{
		String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEND:VCARD\r\n";
		VCard.registerComponent();
		return (VCard) ComponentRegistry.parse(new EntityDefinition(new ByteArrayInputStream(card.getBytes("UTF-8")), "UTF-8", 0x1f), 0x1f);
	}


	@Test
	public void testDiscoverAddressBooks() throws Exception
	{
		String family = book("Family");
		String work = book("Work");

		CardDavSyncClient client = client(BASE);
		assertTrue(client.throttleRequests());
		Map<String, String> books = client.discoverAddressBooks("/test/");
		// Keys are absolute URLs: BASE followed by the relative path that book returned.
		assertEquals("Family", books.get(BASE + family));
		assertEquals("Work", books.get(BASE + work));
	}


	@Test
	public void testReadWriteVCards() throws Exception
	{
		String url = BASE + book("Friends");
		CardDavSyncClient client = client(url);
		client.allowWrite();
		assertTrue(client.throttleRequests());

		CardDavAddressbookResource resource = client.getAddressBookResource();
		assertTrue(resource.hasPrivilege(Privilege.write_content));
		assertTrue(resource.hasComponent(QualifiedName.get("DAV:", "sync-collection")));
		// Read before any card is written, so the comparison after the update sees a value from
		// before the changes.
		String token = resource.getDisplayName();
		assertNotNull(token);

		// The ETag of the new card is kept for the conditional updates below.
		String etag = client.createVCard("alice.vcf", card("alice", "Alice"));
		assertNotNull(etag);
		client.createVCard("bob.vcf", card("bob", "Bob"));

		// the initial listing finds both cards, the multiget fetches them
		client.sync("");
		List<String> found = list(client.getNewItems());
		// Compared as sets, so the order of the listing does not matter.
		assertEquals(new HashSet<String>(Arrays.asList(url + "alice.vcf", url + "bob.vcf")), new HashSet<String>(found));
		client.fetchVCards(found);
		VCard bob = client.getVCard(url + "bob.vcf");
		assertEquals("Bob", ((TextEntity) bob.getProperty("FN")).getText());
		// The parsed card's profile is expected to equal the ETag the client recorded for it.
		assertEquals(client.getEtag(url + "bob.vcf"), bob.getProfile());

		// a change with the known ETag reaches the server, one with an outdated ETag does not
		VCard alice = client.getVCard(url + "alice.vcf");
		// etag still matches the server copy here, so the write succeeds and the re-read card
		// shows the new name.
		assertNotNull(client.putVCard("alice.vcf", etag, card("alice", "Alice Smith")));
		assertEquals("Alice Smith", ((TextEntity) client.getVCard(url + "alice.vcf").getProperty("FN")).getText());
		try
		{
			// The same etag is now outdated; the server answers 412 and the client throws with
			// that code in its message.
			client.putVCard("alice.vcf", etag, alice);
			assertTrue("outdated ETag accepted", false);
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().contains("412"));
		}

		// the changes since the first token: a changed and a deleted card
		String newToken = client.getAddressBookResource().getDisplayName();
		assertFalse(token.equals(newToken));
		client.deleteVCard("bob.vcf");
		// Only what changed after newToken was read is reported: the deleted bob.vcf, and no
		// changed cards.
		client.sync(newToken);
		assertTrue(client.isUpToDate());
		assertEquals(Arrays.asList(url + "bob.vcf"), list(client.getDeletedItems()));
		assertEquals(0, list(client.getChangedItems()).size());
	}


	/**
	 * Drains the iterator into a list; the iterator is used up afterwards.
	 */
	private static List<String> list(Iterator<String> iterator)
	{
		List<String> result = new ArrayList<String>();
		while (iterator.hasNext())
		{
			result.add(iterator.next());
		}
		return result;
	}
}
