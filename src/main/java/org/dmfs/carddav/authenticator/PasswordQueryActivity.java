/*
 * Checks a CardDAV account's password against its server and stores it once it is accepted.
 * verifyPassword reads the account's user data (URL, stored certificate, token type, proxy,
 * preemptive auth), builds a client, runs principal discovery and returns an int code that
 * onVerificationFinished turns into a dialog. Code 5 means the server certificate failed
 * validation: accepting it in the dialog sets pinnedCertificate and noHostnameVerification and
 * runs verification again. storePassword writes the secret and any pinned certificate back to the
 * account and the app trust store. The fields url, sslCertificate, pinnedCertificate and
 * noHostnameVerification carry state between these steps.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.tools.CertificateCodec;

/**
 * This Activity implements a dialog that prompts for the password of a CardDAV account and verifies it with the server.
 */
public class PasswordQueryActivity extends PasswordQuery
{
	// the CardDAV client used for verification
	private CardDavSyncClient davClient = null;

	/**
	 * Server certificate taken from a failed path validation in verifyPassword; shown in the code
	 * 5 dialog and copied to pinnedCertificate when the user accepts it.
	 */
	private X509Certificate sslCertificate;
	/**
	 * Account URL set by verifyPassword; used later for the dialog's hostname check and for the
	 * iCloud checks that pick code 116.
	 */
	private String url;
	/**
	 * Once set, verifyPassword trusts it instead of the stored CERT value and stops reloading the
	 * stored hostname flag.
	 */
	private X509Certificate pinnedCertificate = null; // certificate that will be pinned
	/**
	 * True when the pinned certificate does not match the URL host; the client then gets an
	 * AllowAllHostnameVerifier, and storePassword persists the flag.
	 */
	private boolean noHostnameVerification = false;


	/**
	 * Creates a human readable description of given certificate.
	 * 
	 * @param certificate
	 *            The certificate to describe.
	 * @return A String containing the description.
	 */
	private String describeCertificate(X509Certificate certificate)
	{
		// A null certificate gives ""; otherwise subject CN, issuer CN and SHA1 fingerprint,
		// separated by blank lines.
		return certificate != null ? getString(org.dmfs.carddav.lib.R.string.ssl_subject) + commonName(certificate.getSubjectX500Principal()) + "\n\n"
			+ getString(org.dmfs.carddav.lib.R.string.ssl_issuer) + commonName(certificate.getIssuerX500Principal()) + "\n\n"
			+ getString(org.dmfs.carddav.lib.R.string.ssl_sha1_fingerprint) + fingerprint(certificate) : "";
	}


	/**
	 * Extracts the common name of an X500Principal.
	 * 
	 * @param x
	 *            The {@link X500Principal}.
	 * @return The common name.
	 */
	private String commonName(X500Principal x)
	{
		String name = "";
		// Only comma-separated parts starting with CN= in three casings count, and several CN
		// parts are joined with no separator; for example "CN=a,O=b" yields "a", and no CN yields
		// "".
		for (String part : x.getName().split(","))
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				name += part.substring(3);
			}
		}
		return name;
	}


	/**
	 * Calculates SHA1 fingerprint for given certificate.
	 * 
	 * @param certificate
	 *            The certificate.
	 * @return The fingerprint as String containing HEX numbers.
	 */
	private String fingerprint(X509Certificate certificate)
	{
		String result = "";

		try
		{
			// Digest bytes of the DER encoding, written as hex joined by ":"; any failure leaves
			// the result "".
			result = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", certificate.getEncoded()));
		}
		catch (Exception e)
		{
			// couldn't create fingerprint
		}
		return result;
	}


	@Override
	protected void onVerificationCancelled()
	{
		// notify the client
		if (davClient != null)
		{
			// Stops the client made by the latest verifyPassword call; before the first call there
			// is none.
			davClient.shutdown2();
		}
	}


	@Override
	protected void onVerificationFinished(int result)
	{
		// specialized error handling
		AlertDialog.Builder dialog;

		// Only codes 5 and 116 get a dialog here; every other code returns without one.
		switch (result)
		{
			case 5:
			{
				// With no captured certificate, no dialog is shown.
				if (sslCertificate != null)
				{
					final String certificateDescription = describeCertificate(sslCertificate);
					dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(org.dmfs.carddav.lib.R.string.dlg_error))
						.setMessage(getString(org.dmfs.carddav.lib.R.string.dlg_ssl_error) + certificateDescription)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// pin the certificate
								getAccountManager();
								// Accepting pins exactly the certificate that failed validation.
								pinnedCertificate = sslCertificate;

								// check if we need to verify the hostname
								noHostnameVerification = false;
								// DEFAULT_VERIFIER throws SSLException when the host of url does
								// not match the certificate; hostname checks are then turned off
								// for the next attempt.
								try
								{
									SSLSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(url).getHost(), pinnedCertificate);
								}
								catch (SSLException e)
								{
									noHostnameVerification = true;
								}

								// reverify with new certificate
								startVerification();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Declining only closes the dialog, so pinnedCertificate stays
								// unset.
								dialog.dismiss();
							}
						});
				}
				else
				{
					return;
				}
				break;
			}
			// Code 116 comes from authentication failures on iCloud URLs; the message is HTML with
			// clickable links.
			case 116:
			{
				TextView text = new TextView(this);
				text.setText(Html.fromHtml(getString(org.dmfs.carddav.lib.R.string.dlg_login_error_icloud)));
				text.setMovementMethod(LinkMovementMethod.getInstance());
				// 8 dp converted to pixels; for example, density 2.0 gives 16 px.
				int padding = (int) (8.0f * getResources().getDisplayMetrics().density);
				text.setPadding(padding, padding, padding, padding);

				dialog = new AlertDialog.Builder(this).setTitle(getString(org.dmfs.carddav.lib.R.string.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert)
					.setView(text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// nothing to do here
						}
					});
				break;
			}
			default:
			{
				return;
			}
		}
		// Both cases that reach here have assigned dialog.
		dialog.create().show();
	}


	@Override
	protected void storePassword(Account account, String password)
	{
		// we enter the password into account manager.
		AccountManager manager = getAccountManager();
		String username = manager.getUserData(account, "USER");
		String prevAuthtokenType = manager.getUserData(account, "authtoken_type");
		// A missing authtoken_type is treated as "password:".
		SecretStore prevStore = SecretStore.forType(this, (prevAuthtokenType == null) ? "password:" : prevAuthtokenType);
		String authtokenType;
		StoredSecret storedSecret;

		try
		{
			StoredSecret prevSecret = prevStore.getStoredSecret(this, account);
			// A previous client-certificate secret keeps its alias and gets only the new password;
			// any other type, or any exception, falls back to plain user credentials.
			if (prevSecret instanceof ClientCertSecret)
			{
				authtokenType = "clientcert:";
				storedSecret = new ClientCertSecret(this, username, password, ((ClientCertSecret) prevSecret).getAlias(), null);
			}
			else
			{
				authtokenType = "password:";
				storedSecret = new UserCredentialsSecret(this, username, password, null);
			}
		}
		catch (Exception e)
		{
			authtokenType = "password:";
			storedSecret = new UserCredentialsSecret(this, username, password, null);
		}
		// The secret is stored in string form, together with the token type verifyPassword uses to
		// find its store.
		manager.setPassword(account, storedSecret.toString());
		manager.setUserData(account, "authtoken_type", authtokenType);

		// store pinnedCertificate
		if (pinnedCertificate != null)
		{
			// Trust store errors are only printed, so CERT and the hostname flag are still written
			// to the account.
			String encoded = CertificateCodec.encode(pinnedCertificate);
			try
			{
				new TrustStore(this).addCertificate(pinnedCertificate).save();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			manager.setUserData(account, "CERT", encoded);
			manager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
		}
	}


	@Override
	protected int verifyPassword(Account account, String password)
	{
		AccountManager manager = getAccountManager();
		// Kept in a field for the dialog's hostname check and for the iCloud checks.
		url = manager.getUserData(account, "URL");
		String certString = manager.getUserData(account, "CERT");
		String authtokenType = manager.getUserData(account, "authtoken_type");
		// A certificate accepted in this session keeps its own hostname flag; otherwise the stored
		// flag is read, and a missing value parses to false.
		if (pinnedCertificate == null)
		{
			noHostnameVerification = Boolean.parseBoolean(manager.getUserData(account, "no_hostname_verification"));
		}
		// A missing value parses to false.
		boolean preemptive = Boolean.parseBoolean(manager.getUserData(account, "PREEMPTIVEAUTH"));
		String user = manager.getUserData(account, "USER");

		// create a new client
		davClient = new CardDavSyncClient(url);

		// set the proxy
		davClient.setProxy(ProxySettings.getProxyHost(this, account));
		try
		{
			SecretStore store = SecretStore.forType(this, (authtokenType == null) ? "password:" : authtokenType);
			StoredSecret secret;
			try
			{
				StoredSecret storedSecret = store.getStoredSecret(this, account);
				// Only these two secret types are supported, and any other type returns 3. The
				// entered password replaces the stored one, while a client-certificate alias is
				// kept.
				if (storedSecret instanceof UserCredentialsSecret || storedSecret instanceof ClientCertSecret)
				{
					if (storedSecret instanceof ClientCertSecret)
					{
						secret = new ClientCertSecret(this, user, password, ((ClientCertSecret) storedSecret).getAlias(), null);
					}
					else
					{
						secret = new UserCredentialsSecret(this, user, password, null);
					}
				}
				else
					return 3;
			}
			catch (IllegalArgumentException e)
			{
				// When reading the stored secret throws IllegalArgumentException, the password
				// store and plain credentials are used instead.
				store = SecretStore.forType(this, "password:");
				secret = new UserCredentialsSecret(this, user, password, null);
			}
			// These server settings provide both the request interceptor and the auth scheme set
			// below.
			ServerSettings serverSettings = store.getSecretProvider(this, secret).getServerSettings(this);

			if (noHostnameVerification)
			{
				davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			davClient.setKeyStore(new TrustStore(this).keyStore);
			// When paranoid_tls is "true", the system trust store is skipped.
			davClient.setSkipSystemTrustStore(Boolean.parseBoolean(manager.getUserData(account, "paranoid_tls")));
			davClient.addRequestInterceptor(serverSettings);
			davClient.setAuthScheme(serverSettings.getAuthScheme(), preemptive);
			// A certificate accepted in this session takes precedence over the one stored in CERT.
			if (pinnedCertificate != null)
			{
				// use certificate we saw for this connection, but didn't store yet
				davClient.addTrustedCertificate(pinnedCertificate);
			}
			else if (certString != null)
			{
				// use stored certificate
				pinnedCertificate = CertificateCodec.decode(certString);
				davClient.addTrustedCertificate(pinnedCertificate);
			}

			davClient.throttleRequests();
			// servers often answer OPTIONS without a login, so the password is tried on a PROPFIND
			davClient.discoverPrincipal("");

			// 0 means the server accepted the credentials.
			return 0;
		}
		catch (ClientProtocolException e)
		{
		}
		catch (SSLException e)
		{
			// The cause chain SSLException, then CertificateException, then
			// CertPathValidatorException yields the server's path; its first certificate is
			// offered for pinning. Other SSL failures fall through to return 2.
			Throwable t = e.getCause();
			if (t instanceof CertificateException)
			{
				t = t.getCause();
				if (t instanceof CertPathValidatorException)
				{
					CertPath path = ((CertPathValidatorException) t).getCertPath();
					if (path != null)
					{
						sslCertificate = (X509Certificate) path.getCertificates().get(0);
						if (sslCertificate != null)
						{
							return 5; // open certificate dialog
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			// This catch must come after SSLException, which is a subclass of IOException.
			return 2; // IO error
		}
		catch (DavWrappedException e)
		{
			// Authentication failure: 116 for iCloud URLs so the special dialog appears, 1
			// otherwise.
			return (url.contains("contacts.icloud.com")) ? 116 : 1;
		}
		catch (DavException e)
		{
			// DAV, algorithm, certificate and keystore errors all map to 3.
			return 3;
		}
		catch (NoSuchAlgorithmException e)
		{
			return 3;
		}
		catch (CertificateException e)
		{
			return 3;
		}
		catch (KeyStoreException e)
		{
			return 3;
		}
		catch (SecretException e)
		{
			return (url.contains("contacts.icloud.com")) ? 116 : 1;
		}

		// Reached after a ClientProtocolException or an SSL failure with no captured certificate.
		return 2;
	}

}
