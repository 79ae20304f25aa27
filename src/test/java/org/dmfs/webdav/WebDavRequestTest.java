/*
 * Runs PROPPATCH and PROPFIND requests through RequestSender against a live DAV server whose base
 * URL comes from the radicale.url system property, defaulting to port 5232 on 127.0.0.1. The first
 * test creates a fresh calendar collection, sets its display name, reads it back, then checks that
 * a read-only sender refuses PROPPATCH. The second test checks that a missing collection raises
 * NotFoundException and a wrong password raises UnauthorizedException. Each test builds its own
 * DavSession and clients, so nothing is shared between them.
 */
package org.dmfs.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.UUID;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.client.RequestSender;
import org.dmfs.dav.DavContext;
import org.dmfs.dav.elements.DavResponse;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.http.ResponseParsers;
import org.dmfs.http.entities.BufferedEntity;
import org.dmfs.http.exceptions.NotFoundException;
import org.dmfs.http.exceptions.RequestException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.webdav.property.PropFindRequest;
import org.dmfs.webdav.property.PropPatchRequest;
import org.dmfs.xml.QualifiedName;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * PROPPATCH and PROPFIND of the WebDAV request stack against the Radicale of stubs/radicale (system property radicale.url, default
 * http://127.0.0.1:5232/), as the clients' collection info and property updates send them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavRequestTest
{
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");


	/**
	 * Every request from this client may authenticate as user "test" with the given password, at
	 * any host and realm.
	 */
	private static DefaultHttpClient client(String password)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("test", password));
		return client;
	}


	@Test
	public void testPatchAndFind() throws Exception
	{
		DavSession session = new DavSession(new DavContext());
		// A random UUID in the path gives each run its own collection, so repeated runs against
		// the same server don't collide.
		URI collection = URI.create(BASE + "test/cal-" + UUID.randomUUID() + "/");
		DefaultHttpClient client = client("test");
		RequestSender sender = new RequestSender(client);
		// Writable is turned on so the PROPPATCH below may be sent; it is turned off again near
		// the end.
		sender.setWritable(true);

		// the collection, through a plain request
		HttpEntityEnclosingRequestBase mkcol = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "MKCALENDAR";
			}
		};
		mkcol.setURI(collection);
		org.apache.http.HttpResponse created = client.execute(mkcol);
		// Consuming the entity releases the connection before the same client sends the next
		// request; 201 means the collection was created.
		EntityUtils.consume(created.getEntity());
		assertEquals(201, created.getStatusLine().getStatusCode());

		PropPatchRequest patch = new PropPatchRequest(session);
		patch.addProperty(DavProperties.PropertyAliases.DISPLAY_NAME, "Friends");
		MultiStatusResponse patched = sender.send(collection, new BufferedEntity<MultiStatusResponse>(patch, 65536),
			ResponseParsers.<MultiStatusResponse> defaultParser());
		assertTrue(patched.hasMultiStatus());
		// The multistatus must report status 200 for the display name property.
		assertEquals(200, patched.readResponses(null).getPropertyStatus(DavProperties.PropertyAliases.DISPLAY_NAME));
		patched.close();

		// Depth zero asks about the collection alone, so the first response read belongs to it.
		PropFindRequest find = new PropFindRequest(session, Depth.zero, DavProperties.PropertyAliases.DISPLAY_NAME,
			DavProperties.PropertyAliases.CURRENT_USER_PRIVILEGE_SET, DavProperties.PropertyAliases.SUPPORTED_REPORT_SET);
		MultiStatusResponse found = sender.send(collection, new BufferedEntity<MultiStatusResponse>(find, 65536),
			ResponseParsers.<MultiStatusResponse> defaultParser());
		assertTrue(found.hasMultiStatus());
		DavResponse response = found.readResponses(null);
		assertEquals(-1, response.getStatus());
		// The response's href must equal the collection URI.
		assertEquals(collection, response.getHref());
		assertEquals("Friends", response.getProperty(DavProperties.PropertyAliases.DISPLAY_NAME));
		// The privilege set must include DAV:write for the "test" user.
		assertTrue(response.getProperty(DavProperties.PropertyAliases.CURRENT_USER_PRIVILEGE_SET).contains(QualifiedName.get("DAV:", "write")));
		found.close();

		// a read-only sender refuses PROPPATCH
		sender.setWritable(false);
		try
		{
			sender.send(collection, new BufferedEntity<MultiStatusResponse>(patch, 65536), ResponseParsers.<MultiStatusResponse> defaultParser());
			fail("PROPPATCH sent by a read-only sender");
		}
		catch (RequestException e)
		{
			// refused
		}
	}


	@Test
	public void testErrors() throws Exception
	{
		DavSession session = new DavSession(new DavContext());
		PropFindRequest find = new PropFindRequest(session, Depth.zero, DavProperties.PropertyAliases.DISPLAY_NAME);
		try
		{
			// A PROPFIND on a random path that was never created must raise NotFoundException.
			new RequestSender(client("test")).send(URI.create(BASE + "test/missing-" + UUID.randomUUID() + "/"), new BufferedEntity<MultiStatusResponse>(find, 65536),
				ResponseParsers.<MultiStatusResponse> defaultParser());
			fail("no 404 reported");
		}
		catch (NotFoundException e)
		{
			// expected
		}
		try
		{
			// Password "wrong" must end in UnauthorizedException, and its message must not be
			// empty.
			new RequestSender(client("wrong")).send(URI.create(BASE + "test/"), new BufferedEntity<MultiStatusResponse>(find, 65536),
				ResponseParsers.<MultiStatusResponse> defaultParser());
			fail("no 401 reported");
		}
		catch (UnauthorizedException e)
		{
			assertFalse(e.getMessage().isEmpty());
		}
	}
}
