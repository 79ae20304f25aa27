/*
 * Sends autocomplete, custom-domain, ping and provider details requests through one executor to
 * the directory server started at DIRECTORY, and checks each parsed answer.
 */
package com.taltevel.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltevel.discovery.model.Provider;
import com.taltevel.discovery.model.ServiceConfig;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.dmfs.g.a.c_2;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.junit.Test;

import stubs.DirectoryServer;


/**
 * The directory requests the setup flow doesn't send (autocomplete, custom-domain providers, ping) and an unknown provider, against the
 * stand-in directory.
 */
public class DirectoryRequestsTest
{
	private final static URI DIRECTORY = URI.create("http://127.0.0.1:" + DirectoryServer.PORT + "/");


	@Test
	public void testRequests() throws Exception
	{
		DirectoryServer.start();
		c_2 executor = new org.dmfs.g.h.a_2(new org.dmfs.g.h.a.a_2());

		// The prefix matches two domains, expected in this order.
		assertEquals(Arrays.asList("mail.example", "mail.example.net"), new AutocompleteRequest("mail.").autocomplete(executor, DIRECTORY).domains);

		List<Provider> custom = new CustomDomainProvidersRequest().customDomainProviders(executor, DIRECTORY);
		assertEquals(1, custom.size());
		assertEquals("example-hosting", custom.get(0).id);

		// Only the second config is expected to be reported as changed.
		assertFalse(new PingRequest(new ServiceConfig("1")).ping(executor, DIRECTORY).changed);
		assertTrue(new PingRequest(new ServiceConfig("0")).ping(executor, DIRECTORY).changed);

		try
		{
			// An unknown id must fail with HttpProtocolError; the AssertionError runs only if the
			// request returns.
			new ProviderDetailsRequest("unknown").providerDetails(executor, DIRECTORY);
			throw new AssertionError("unknown provider found");
		}
		catch (HttpProtocolError e)
		{
			// not found
		}
	}
}
