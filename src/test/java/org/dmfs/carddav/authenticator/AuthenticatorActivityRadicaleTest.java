/*
 * Drives the account setup screen on Robolectric against live Radicale servers and checks what it
 * leaves in the account store and the stub contacts provider. open() passes a carddav setup link
 * through SetupLinkReceiver and starts the setup screen with the intent the receiver forwards.
 * next() and assertDialogShown() idle the main looper and sleep between rounds, so the setup's
 * server work can finish before the test reads the screen's next activity or dialog. The client
 * certificate test starts its own Radicale over TLS with certificates made by certificate() and
 * pem(). The two shadows hand out one KeyChain key and let AccountManager take null user data.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.EditText;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.lib.SetupLinkReceiver;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.contacts.RawContactCursor;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.DavClientRadicaleTest;
import org.dmfs.dav.TrustStore;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import stubs.ContactsProvider;


/**
 * Setting up a CardDAV account from a setup link with the setup screen against the Radicale of stubs/radicale (system property radicale.url, user
 * "other").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorActivityRadicaleTest.NullValueAccountManager.class)
public class AuthenticatorActivityRadicaleTest
{
	/**
	 * The tests add user paths such as "other/" to this base, so it has to end with a slash.
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");

	/**
	 * The TLS test keeps its PEM files and the Radicale storage here, in a fresh folder for each
	 * test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Context mContext;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// ContactsManager reads the address books of a new account from this stub provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// the host lists the sync adapters of the account type
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(mContext.getString(R.string.addressbook_authority),
			mContext.getString(R.string.account_type), true, true) });
	}


	/**
	 * Opens the setup screen with what a setup link for the given user hands it.
	 */
	private AuthenticatorActivity open(String password)
	{
		Uri base = Uri.parse(BASE);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("carddav://other:" + password + "@" + base.getAuthority() + "/other/"));
		ShadowActivity receiver = Shadows.shadowOf(Robolectric.buildActivity(SetupLinkReceiver.class, link).setup().get());
		// The receiver forwards through startActivityForResult; its intent is set to the
		// AuthenticatorActivity class explicitly before that screen is built.
		Intent create = receiver.getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AuthenticatorActivity.class, create.setClass(mContext, AuthenticatorActivity.class)).setup().get();
	}


	/**
	 * Waits while the discovery runs, until the screen starts another activity.
	 */
	private Intent next(Activity activity) throws InterruptedException
	{
		ShadowActivity shadow = Shadows.shadowOf(activity);
		// 500 rounds of 20 ms give the setup about ten seconds; after that the method returns
		// null.
		for (int i = 0; i < 500; ++i)
		{
			ShadowLooper.idleMainLooper();
			// Peeking first means an intent is taken off the queue only when one is there.
			Intent intent = shadow.peekNextStartedActivityForResult() == null ? null : shadow.getNextStartedActivityForResult().intent;
			if (intent != null)
			{
				return intent;
			}
			Thread.sleep(20);
		}
		return null;
	}


	@Test
	public void testSetupTakesTwoAddressBooks() throws Exception
	{
		DavClient dav = new DavClient(BASE)
		{
		};
		dav.setBasicCredentials("other", "other");
		dav.allowWrite();
		Map<String, String> books = new HashMap<String, String>();
		for (String name : new String[] { "Family", "Work" })
		{
			// A random name per book keeps books from other runs in the shared home set of "other"
			// apart; books maps each full URL to its display name for the check after setup.
			String path = "other/book-" + UUID.randomUUID() + "/";
			assertTrue(dav.execute(new DavClientRadicaleTest.Create(path, "MKCOL", "<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\">"
				+ "<D:set><D:prop><D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>" + name
				+ "</D:displayname></D:prop></D:set></D:mkcol>")));
			books.put(BASE + path, name);
		}

		AuthenticatorActivity activity = open("other");
		// The setup link fills in the server URL and user name.
		assertEquals(BASE + "other/", ((EditText) activity.findViewById(R.id.server)).getText().toString());
		assertEquals("other", ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());
		activity.findViewById(R.id.ok_button).performClick();

		// the address books found are offered, all are taken
		Intent select = next(activity);
		ArrayList<String> names = select.getStringArrayListExtra("names");
		// containsAll rather than equality, since the home set can hold books of other runs as
		// well.
		assertTrue(names.containsAll(books.values()));
		// Keys 0 to n-1 choose every offered entry, e.g. three names give keys 0, 1 and 2.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int i = 0; i < names.size(); ++i)
		{
			keys.add(i);
		}
		Shadows.shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names).putIntegerArrayListExtra(
			"keys", keys));

		// the account name as proposed
		Intent name = next(activity);
		// The proposed account name is sent back unchanged, which the account created below is
		// looked up by.
		Shadows.shadowOf(activity).receiveResult(name, Activity.RESULT_OK, new Intent().putExtra("aname", name.getStringExtra("aname")));

		Account account = new Account(name.getStringExtra("aname"), mContext.getString(R.string.account_type));
		// The password from the setup link has to reach the account's secret store.
		assertEquals("other", SecretStore.forType(mContext, "password:").getLoader(mContext, account).getServerSettings(mContext).getCredentials()
			.getPassword());
		Map<String, String> stored = new HashMap<String, String>();
		RawContactCursor cursor = new ContactsManager(mContext, account).queryAddressBooks();
		// hasRow is checked before moveToNext. Only synced books are recorded, and a book this
		// test didn't create maps to null.
		while (cursor.hasRow())
		{
			cursor.moveToNext();
			if (cursor.isSynced())
			{
				stored.put(cursor.getSource(), books.get(cursor.getSource()));
			}
		}
		cursor.close();
		// Every book this test created must be stored, synced and under its display name.
		for (String url : books.keySet())
		{
			assertEquals(books.get(url), stored.get(url));
		}
		assertTrue(activity.isFinishing());
	}


	@Test
	public void testWrongPasswordCreatesNoAccount() throws Exception
	{
		AuthenticatorActivity activity = open("wrong");
		activity.findViewById(R.id.ok_button).performClick();
		// A rejected password shows the login error dialog and leaves no account of the type
		// behind.
		assertDialogShown(activity.getString(R.string.dlg_login_error));
		assertEquals(0, AccountManager.get(mContext).getAccountsByType(mContext.getString(R.string.account_type)).length);
	}


	/**
	 * Waits for the dialog with the given message, which the setup shows once the server has answered.
	 */
	private static void assertDialogShown(String message) throws InterruptedException
	{
		// Polls until the latest dialog carries the message or about ten seconds pass; the
		// assertion after the loop reports the message that was shown.
		for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
			|| !message.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())); ++i)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(message, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}


	/**
	 * A second Radicale over TLS on 127.0.0.1:5239 that requires a client certificate: the setup of a client certificate account without a certificate
	 * is refused, with the certificate the user picks from the KeyChain it finds the address book and creates the account. The user trusts the server's
	 * self-signed certificate as the setup's certificate warning does.
	 */
	@Test
	@Config(shadows = KeyChainWithKey.class)
	public void testClientCertificate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		KeyPair server = generator.generateKeyPair();
		KeyPair client = generator.generateKeyPair();
		X509Certificate serverCertificate = certificate(server, "127.0.0.1");
		// The KeyChain shadow hands this key and its self-signed certificate for "other" to the
		// setup.
		KeyChainWithKey.sKey = client.getPrivate();
		KeyChainWithKey.sChain = new X509Certificate[] { certificate(client, "other") };
		File folder = mFolder.getRoot();
		// The client certificate is the server's only certificate authority, so the server takes
		// just this self-signed certificate.
		Files.write(new File(folder, "client.pem").toPath(), pem("CERTIFICATE", KeyChainWithKey.sChain[0].getEncoded()).getBytes("UTF-8"));
		File book = new File(folder, "collection-root/other/book");
		book.mkdirs();
		// The props mark the folder as an address book named "Secure", the one book this server
		// holds.
		Files.write(new File(book, ".Radicale.props").toPath(), "{\"tag\": \"VADDRESSBOOK\", \"D:displayname\": \"Secure\"}".getBytes("UTF-8"));
		// Port 5239 keeps this server apart from the one at BASE.
		Process radicale = radicaleOverTls(folder, 5239, server, serverCertificate, "--server-certificate-authority", folder + "/client.pem");
		try
		{
			// The server's self-signed certificate is saved to the trust store, which stands for
			// the user accepting the certificate warning.
			new TrustStore(mContext).addCertificate(serverCertificate).save();

			// The clientcert: data opens the setup for a client certificate account, with the
			// fields filled in by hand.
			AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT",
				Uri.parse("clientcert:")).setClass(mContext, AuthenticatorActivity.class)).setup().get();
			((EditText) activity.findViewById(R.id.server)).setText("https://127.0.0.1:5239/other/");
			((EditText) activity.findViewById(R.id.username_edit)).setText("other");
			((EditText) activity.findViewById(R.id.password_edit)).setText("other");
			activity.findViewById(R.id.ok_button).performClick();
			// Without a picked certificate the server refuses the connection, which the setup
			// shows as a network error without creating an account.
			assertDialogShown(activity.getString(R.string.dlg_network_error));
			assertEquals(0, AccountManager.get(mContext).getAccountsByType(mContext.getString(R.string.account_type)).length);

			// the user picks the certificate and tries again; the one address book goes straight to the account name
			activity.findViewById(R.id.select_client_cert_button).performClick();
			activity.findViewById(R.id.ok_button).performClick();
			// With one book found, the next screen the setup starts is the account name prompt.
			Intent name = next(activity);
			Shadows.shadowOf(activity).receiveResult(name, Activity.RESULT_OK, new Intent().putExtra("aname", name.getStringExtra("aname")));
			RawContactCursor cursor = new ContactsManager(mContext, new Account(name.getStringExtra("aname"), mContext.getString(R.string.account_type)))
				.queryAddressBooks();
			cursor.moveToNext();
			assertEquals("https://127.0.0.1:5239/other/book/", cursor.getSource());
			cursor.close();
		}
		finally
		{
			// Stopping the server in finally also stops it when an assertion fails.
			radicale.destroy();
		}
	}


	/**
	 * Starts a Radicale of stubs/radicale over TLS on 127.0.0.1 at the given port, with the server's keys and certificate, the storage in the given folder
	 * and the further options, and waits until it takes connections.
	 */
	public static Process radicaleOverTls(File folder, int port, KeyPair keys, X509Certificate certificate, String... options) throws Exception
	{
		File pem = new File(folder, "server.pem");
		// One file holds the certificate and then the private key, and its path is passed as both
		// --server-certificate and --server-key.
		Files.write(pem.toPath(), (pem("CERTIFICATE", certificate.getEncoded()) + pem("PRIVATE KEY", keys.getPrivate().getEncoded())).getBytes("UTF-8"));
		// Radicale is started from the PATH with the config of stubs/radicale, relative to the
		// working directory.
		List<String> command = new ArrayList<String>(Arrays.asList("radicale", "-C", "stubs/radicale/config", "--server-hosts", "127.0.0.1:" + port,
			"--server-ssl", "--server-certificate", pem.getPath(), "--server-key", pem.getPath(), "--storage-filesystem-folder", folder.getPath()));
		// Options from the caller come after the fixed ones, e.g. the certificate authority option
		// of the client certificate test.
		command.addAll(Arrays.asList(options));
		// The server's output goes to the test's output.
		Process radicale = new ProcessBuilder(command).inheritIO().start();
		// Tries to connect up to 100 times, 100 ms apart, about ten seconds in all; the first
		// connection that works ends the wait, and the process is returned in either case.
		for (int i = 0; i < 100; ++i)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		return radicale;
	}


	/**
	 * A self-signed certificate of the given keys for the given name, 127.0.0.1 and localhost (the name the client's connection looks the address up
	 * by).
	 */
	public static X509Certificate certificate(KeyPair keys, String name) throws Exception
	{
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.ONE);
		// Issuer and subject are the same, and the certificate is signed with its own private key,
		// which makes it self-signed.
		generator.setIssuerDN(new X500Principal("CN=" + name));
		generator.setSubjectDN(new X500Principal("CN=" + name));
		// Valid from a minute ago for one day (86400000 ms).
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] { new GeneralName(
			GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.dNSName, name) }));
		return generator.generate(keys.getPrivate());
	}


	public static String pem(String type, byte[] encoded)
	{
		// Base64 in lines of 64 characters, joined by newlines, between the BEGIN and END lines of
		// the given type, e.g. CERTIFICATE.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(encoded) + "\n-----END " + type + "-----\n";
	}


	/**
	 * Android's KeyChain with one key: the user picks it, the app gets its key and certificate chain.
	 */
	@Implements(KeyChain.class)
	public static class KeyChainWithKey
	{
		/**
		 * Static, as the shadowed KeyChain methods are static; the test sets both before the setup
		 * asks for them.
		 */
		static PrivateKey sKey;
		static X509Certificate[] sChain;


		@Implementation
		protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes, Principal[] issuers, String host,
			int port, String alias)
		{
			// Alias "other" is chosen at once, whatever key types, issuers, host or port the
			// caller asks for.
			response.alias("other");
		}


		@Implementation
		protected static PrivateKey getPrivateKey(Context context, String alias)
		{
			// The same key is returned for any alias.
			return sKey;
		}


		@Implementation
		protected static X509Certificate[] getCertificateChain(Context context, String alias)
		{
			return sChain;
		}
	}


	/**
	 * Android's AccountManager stores user data whose value is null (the setup stores http_proxy_host so without a proxy); Robolectric's shadow
	 * fails on it.
	 */
	@Implements(AccountManager.class)
	public static class NullValueAccountManager extends ShadowAccountManager
	{
		@Implementation
		@Override
		protected boolean addAccountExplicitly(Account account, String password, Bundle userdata)
		{
			// Only non-null values are copied, each as its string, and null user data counts as
			// empty.
			Bundle values = new Bundle();
			for (String key : userdata == null ? new Bundle().keySet() : userdata.keySet())
			{
				if (userdata.get(key) != null)
				{
					values.putString(key, userdata.get(key).toString());
				}
			}
			return super.addAccountExplicitly(account, password, values);
		}
	}
}
