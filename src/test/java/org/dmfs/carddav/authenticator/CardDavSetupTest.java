package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.dmfs.carddav.lib.SetupLinkReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


/**
 * Setting up a CardDAV account: the typed server and the setup link.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDavSetupTest
{
	@Test
	public void testUrlMapperMapsTypedHost()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("https://dav.fruux.com/", UrlMapper.INSTANCE.resolveUrl(context, "Fruux.com"));
		assertEquals("https://dav.mailbox.org/", UrlMapper.INSTANCE.resolveUrl(context, "https://www.mailbox.org/"));
		assertNull(UrlMapper.INSTANCE.resolveUrl(context, "dav.example.com"));
	}


	@Test
	public void testSetupLinkStartsAccountCreation()
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("carddavs://anna:se%3Acret@dav.example.com:8443/card/anna/#auth=clientcert%3A&ro"));
		Activity receiver = Robolectric.buildActivity(SetupLinkReceiver.class, link).setup().get();

		Intent create = Shadows.shadowOf(receiver).getNextStartedActivity();
		assertEquals("org.dmfs.authenticator.action.CREATE_ACCOUNT", create.getAction());
		assertEquals(receiver.getPackageName(), create.getPackage());
		assertEquals("https://dav.example.com:8443/card/anna/", create.getStringExtra("url"));
		assertEquals("anna", create.getStringExtra("username"));
		assertEquals("se:cret", create.getStringExtra("password"));
		assertEquals("clientcert:", create.getData().toString());
		assertEquals("true", create.getBundleExtra("defaults").getString("ro"));
	}
}
