/*
 * Checks the auth check service by binding it in-process, casting the returned binder to
 * ICloudAuthenticator and calling authenticate with details built by details. setUp starts a
 * sign-in server on port 29741 with two users, the first flagged true and the second false, and
 * tearDown stops it. testAuthMethod checks which AuthMethod each user gets. testWrongPassword adds
 * a local server that refuses every request and a bindable verification service. It expects the
 * wrong password to end in UnauthorizedException.
 */
package com.taltevel.icloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.sun.net.httpserver.HttpServer;
import com.taltevel.icloud.ICloudAuthenticator;
import com.taltevel.icloud.ICloudVerificationService;
import com.taltevel.icloud.ICloudAuthenticator.AuthMethod;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.utils.AccountDetails;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dmfs.android.microwizard.box.Box;
import org.dmfs.g.f.a.UserCredentials;
import org.dmfs.g.n.g;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ICloudSignInServer;


/**
 * The auth check against the sign-in stand-in, bound as the wizard binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ICloudAuthCheckServiceTest
{
	private ICloudSignInServer mServer;
	private ICloudAuthenticator mAuthenticator;


	@Before
	public void setUp() throws Exception
	{
		mServer = new ICloudSignInServer(29741).user("twofactor@icloud.com", "pw1", true).user("plain@icloud.com", "pw2", false);
		mAuthenticator = (ICloudAuthenticator) Robolectric.setupService(ICloudAuthCheckService.class).onBind(
			new Intent("com.taltevel.action.ICLOUD_AUTH_CHECK"));
	}


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	@Test
	public void testAuthMethod() throws Exception
	{
		// The user registered with true gets MmeAuthtoken and the other gets Basic. A null URI
		// leaves the provider's authenticate service without an address.
		assertEquals(AuthMethod.MmeAuthtoken, mAuthenticator.authenticate(details("twofactor@icloud.com", "pw1", null)));
		assertEquals(AuthMethod.Basic, mAuthenticator.authenticate(details("plain@icloud.com", "pw2", null)));
	}


	@Test
	public void testWrongPassword() throws Exception
	{
		// the provider's authenticate service, which turns the credentials down
		HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets 401; a response length of -1 means no body is sent.
		dav.createContext("/", exchange -> {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		dav.start();
		Application app = RuntimeEnvironment.getApplication();
		// A bind to the verification service component made during authenticate now gets this
		// in-process binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ICloudVerificationService.class),
			Robolectric.setupService(ICloudVerificationService.class).onBind(new Intent("com.taltevel.SERVICE_TEST_SERVICE")));
		try
		{
			// The server was bound to port 0, so the authenticate URI uses the port the system
			// picked.
			AccountDetails details = details("plain@icloud.com", "wrong", URI.create("http://127.0.0.1:" + dav.getAddress().getPort() + "/"));
			// the auth check waits for the binding, which the main looper delivers
			Future<AuthMethod> result = Executors.newSingleThreadExecutor().submit(() -> mAuthenticator.authenticate(details));
			// authenticate runs on another thread while this loop idles the main looper until it
			// finishes; the loop has no time limit.
			while (!result.isDone())
			{
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Future.get wraps the authenticate failure, so the test checks its cause.
			ExecutionException e = assertThrows(ExecutionException.class, result::get);
			assertTrue(e.getCause() instanceof UnauthorizedException);
		}
		finally
		{
			// Stopping the server in finally frees its port even when an assertion fails; 0 means
			// no wait for open exchanges.
			dav.stop(0);
		}
	}


	/**
	 * Builds details whose provider has one service, the authenticate service at the given URI,
	 * and whose credentials return name from a() and password from b().
	 */
	private static AccountDetails details(String name, String password, URI authenticate)
	{
		Provider provider = new Provider()
		{
			public String[] getDomains()
			{
				return new String[] { "icloud.com" };
			}


			public String getId()
			{
				return "icloud";
			}


			public org.dmfs.p.a_2 getLastModified()
			{
				return null;
			}


			public Iterator<g> getGroups()
			{
				return Collections.emptyIterator();
			}


			public String getName()
			{
				return "iCloud";
			}


			public Iterator<ProviderService> getServices()
			{
				return Collections.<ProviderService> singletonList(new ProviderService()
				{
					public String getName()
					{
						return "authenticate";
					}


					public String getServiceType()
					{
						return "com.taltevel.authenticate";
					}


					public URI getUri()
					{
						return authenticate;
					}


					public KeyStore getKeyStore()
					{
						// No key store is given for this service.
						return null;
					}
				}).iterator();
			}
		};
		Account account = new Account()
		{
			public String getAccountId()
			{
				return name;
			}


			public Provider getProvider()
			{
				return provider;
			}


			// The parcel methods write nothing, so the account can't be sent through a parcel with
			// its data.
			public int describeContents()
			{
				return 0;
			}


			public void writeToParcel(Parcel dest, int flags)
			{
			}
		};
		return new AccountDetails()
		{
			public Account getAccount()
			{
				return account;
			}


			public UserCredentials getAccountInfo()
			{
				return new UserCredentials()
				{
					public CharSequence a()
					{
						return name;
					}


					public CharSequence b()
					{
						return password;
					}
				};
			}


			// No boxed form is given; this returns null.
			public Box<AccountDetails> boxed()
			{
				return null;
			}
		};
	}
}
