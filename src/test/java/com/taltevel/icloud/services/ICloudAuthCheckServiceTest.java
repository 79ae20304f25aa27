package com.taltevel.icloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.os.Parcel;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;
import com.taltevel.icloud.ICloudAuthenticator;
import com.taltevel.icloud.ICloudAuthenticator.AuthMethod;
import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.utils.AccountDetails;

import java.util.Collections;
import java.util.Iterator;

import org.dmfs.android.microwizard.box.Box;
import org.dmfs.g.f.a.n;
import org.dmfs.g.n.g;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(AuthMethod.MmeAuthtoken, mAuthenticator.authenticate(details("twofactor@icloud.com", "pw1")));
		assertEquals(AuthMethod.Basic, mAuthenticator.authenticate(details("plain@icloud.com", "pw2")));
	}


	@Test
	public void testWrongPassword()
	{
		// a rejected sign-in goes to the provider's verification service; this provider names none
		RuntimeException e = assertThrows(RuntimeException.class, () -> mAuthenticator.authenticate(details("plain@icloud.com", "wrong")));
		assertEquals("No verification service found", e.getMessage());
	}


	private static AccountDetails details(String name, String password)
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
				return Collections.emptyIterator();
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


			public n getAccountInfo()
			{
				return new n()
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


			public Box<AccountDetails> boxed()
			{
				return null;
			}
		};
	}
}
