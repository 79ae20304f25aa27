/*
 * Checks a new password for an account against the CalDAV service listed for that account and
 * returns a numeric result code, then, on request, stores the password together with any server
 * certificate the user accepted. verifyPassword builds a CalDavClient from account data and maps
 * each failure to a code; onVerificationFinished turns codes 116 and 5 into dialogs. The fields
 * are shared state between these steps: verifyPassword sets url and sslCert, accepting the
 * certificate dialog sets trustedCert and noHostnameVerification and restarts verification, and
 * storePassword persists trustedCert and the flag.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SecretProvider;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.services.binding.BinderAdapter;
import org.dmfs.android.services.binding.exceptions.ServiceException;
import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.authenticator.PasswordQuery;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.iterators.decorators.FilteredIterator;
import org.dmfs.iterators.Filtering;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalSource;

/**
 * Simple Activity extension that can query for the current password and verify the password against the server.
 * 
 */
public class PasswordQueryActivity extends PasswordQuery
{
	/**
	 * Client built by the latest verifyPassword run; onVerificationCancelled closes it, and it
	 * stays null until the first run creates one.
	 */
	private CalDavClient davSession = null;
	/**
	 * First certificate of the chain that failed path validation; set only in verifyPassword's SSL
	 * handler and shown in the confirmation dialog.
	 */
	private X509Certificate sslCert;
	/**
	 * True when the accepted certificate does not match the URL host; when no certificate was
	 * accepted here, it is loaded from the account's "no_hostname_verification" data.
	 */
	private boolean noHostnameVerification = false;
	/**
	 * Certificate the user accepted, or the one decoded from the account's "CERT" data; once set
	 * it takes precedence on later runs and storePassword persists it.
	 */
	private X509Certificate trustedCert;
	/**
	 * URI of the account's caldav service from the latest verifyPassword run; used for the host
	 * check in the dialog and for iCloud detection.
	 */
	private String url;

	/**
	 * Returns an empty string for a null certificate, so the dialog then shows only its fixed
	 * message.
	 */
	private String getCertificateDetails(X509Certificate cert)
	{
		String certDetails = "";
		if (cert != null)
		{
			certDetails += getString(AppResources.StringResources.ssl_subject) + getCommonName(cert.getSubjectX500Principal()) + "\n\n";
			certDetails += getString(AppResources.StringResources.ssl_issuer) + getCommonName(cert.getIssuerX500Principal()) + "\n\n";
			certDetails += getString(AppResources.StringResources.ssl_sha1_fingerprint) + getSha1Fingerprint(cert);
		}
		return certDetails;
	}

	/**
	 * Collects the value of every element starting with CN= after splitting the name on commas,
	 * e.g. "CN=a,O=b" gives "a"; several CN elements are joined with no separator.
	 */
	private String getCommonName(X500Principal issuer)
	{
		String commonName = "";
		String[] elements = issuer.getName().split(",");
		for (String element : elements)
		{
			if (element.startsWith("CN=") || element.startsWith("cn=") || element.startsWith("Cn="))
				commonName += element.substring(3);
		}
		return commonName;
	}

	/**
	 * Colon-separated hex of the SHA-1 digest of the encoded certificate; any exception leaves the
	 * result as an empty string.
	 */
	private String getSha1Fingerprint(X509Certificate cert)
	{
		String sha1 = "";
		try
		{
			sha1 = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", cert.getEncoded()));
		}
		catch (Exception e) {}
		return sha1;
	}

	/**
	 * Sends the first request. A server that refuses the credentials throws a {@link DavWrappedException}.
	 */
	private static void throttleRequests(CalDavClient client) throws IOException, DavWrappedException, DavException
	{
		client.throttleRequests();
	}


	@Override
	protected void onVerificationCancelled()
	{
		// Null when no verification run has created a client yet.
		if (davSession != null)
		{
			davSession.close2();
		}
	}

	@Override
	protected void onVerificationFinished(int result)
	{
		// request user confirmation for self-signed certificates
		AlertDialog.Builder builder = null;
		// Only codes 116 and 5 show a dialog; every other code returns early, so builder is never
		// null when show is reached.
		switch (result)
		{
		case 116:
			// iCloud login error
			TextView icloudDialog = new TextView(this);
			icloudDialog.setText(Html.fromHtml(getString(AppResources.StringResources.dlg_login_error_icloud)));
			icloudDialog.setMovementMethod(LinkMovementMethod.getInstance());
			// Converts 8 dp to pixels, e.g. density 2.0 gives 16 px on each side.
			int padding = (int) (8 * getResources().getDisplayMetrics().density);
			icloudDialog.setPadding(padding, padding, padding, padding);
			builder = new AlertDialog.Builder(this) //
					.setTitle(getString(AppResources.StringResources.dlg_error)) //
					.setIcon(android.R.drawable.ic_dialog_alert) //
					.setView(icloudDialog) //
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK button pressed
							dialog.dismiss();
						}
					});
			break;
		case 5:
			// untrusted certificate
			if (sslCert == null)
			{
				return;
			}

			String certDetails = getCertificateDetails(sslCert);

			builder = new AlertDialog.Builder(this) //
					.setIcon(android.R.drawable.ic_dialog_alert) //
					.setTitle(getString(AppResources.StringResources.dlg_error)) //
					.setMessage(getString(AppResources.StringResources.dlg_ssl_error) + certDetails) //
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// yes button pressed
							dialog.dismiss();
							AccountManager accountManager = getAccountManager();
							// Accepting records the certificate and re-checks hostname matching;
							// an SSLException sets the flag, so the next run installs an allow-all
							// hostname verifier.
							trustedCert = sslCert;
							noHostnameVerification = false;
							try
							{
								SSLSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(url).getHost(), trustedCert);
							}
							catch (SSLException e)
							{
								noHostnameVerification = true;
							}
							// Reruns verification so the accepted certificate is added to the
							// client's trusted set.
							startVerification();
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// no button pressed
							dialog.dismiss();
						}
					});
			break;
		default:
			return;
		}
		builder.create().show();
	}

	@Override
	protected void storePassword(Account account, String newPassword)
	{
		// The secret store is chosen by the account's authtoken_type, with "password:" when none
		// is stored; verifyPassword uses the same rule.
		AccountManager accountManager = getAccountManager();

		String authtokenType;
		String username = accountManager.getUserData(account, "USER");

		authtokenType = accountManager.getUserData(account, "authtoken_type");
		SecretStore secretStore = SecretStore.forType(this, authtokenType == null ? "password:" : authtokenType);
		StoredSecret oldSecret = null;
		try
		{
			// A missing secret leaves oldSecret null, so the account falls through to plain user
			// credentials.
			oldSecret = secretStore.getStoredSecret(this, account);
		}
		catch (IllegalArgumentException e)
		{
		}

		StoredSecret newSecret;
		// Keeps the client-certificate alias so a client-certificate account keeps that kind of
		// secret.
		if (oldSecret instanceof ClientCertSecret)
		{
			newSecret = new ClientCertSecret(this, username, newPassword, ((ClientCertSecret) oldSecret).getAlias(), null);
		}
		else
		{
			newSecret = new UserCredentialsSecret(this, username, newPassword, null);
		}

		// The account password field receives the secret's string form, not the bare password.
		accountManager.setPassword(account, newSecret.toString());
		// Writes the type back exactly as read, which may be null.
		accountManager.setUserData(account, "authtoken_type", authtokenType);

		/*
		 * Store certificate
		 */
		if (trustedCert != null)
		{
			// A certificate is persisted only when one was accepted or loaded; trust store
			// failures are printed and the account data below is still written.
			String encodedCert = CertificateCodec.encode(trustedCert);
			try
			{
				new TrustStore(this).addCertificate(trustedCert).save();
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

			accountManager.setUserData(account, "CERT", encodedCert);
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
		}
	}


	@Override
	protected int verifyPassword(Account account, String newPassword)
	{
		// Returns 0 when principal discovery succeeds, 1 or 116 for rejected credentials, 2 for
		// transport or SSL failures, 5 for an untrusted certificate and 3 for any other failure.
		try
		{
			AccountManager accountManager = getAccountManager();

			// Binds to the account service in this package, waits with the given timeout and
			// fetches the account; a timeout surfaces as TimeoutException and yields 3.
			BasicAccount basicAccount = new ServiceBinder<AccountService>(this, new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(getPackageName()),
					new BinderAdapter<AccountService>() {

						@Override
						public AccountService asInterface(IBinder binder)
						{
							return AccountService.Stub.asInterface(binder);
						}
					}).service(100000L).getAccount(account);

			ProviderService providerService;
			try
			{
				// Takes the first provider service whose type is "caldav"; when there is none,
				// next() throws NoSuchElementException and the result is 3.
				providerService = new FilteredIterator<>(basicAccount.getProvider().getServices(), new Filtering.Filter<ProviderService>() {

					@Override
					public boolean accept(ProviderService item)
					{
						return "caldav".equals(item.getServiceType());
					}
				}).next();
			}
			catch (NoSuchElementException e)
			{
				return 3;
			}
			catch (ProtocolException e)
			{
				return 3;
			}
			url = providerService.getUri().toASCIIString();

            String cert = accountManager.getUserData(account, "CERT");
			String authtokenType = accountManager.getUserData(account, "authtoken_type");

            if (trustedCert == null)
            {
                // Skipped when a certificate was accepted in this activity, so the flag set by the
                // dialog is not overwritten.
                noHostnameVerification = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));
            }

			String userAgent = accountManager.getUserData(account, "fake_user_agent");
			boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
			String username = accountManager.getUserData(account, "USER");

			/*
			 * Create CalDavClient appropriate for URL
			 */
			if (url.startsWith("http"))
			{
				davSession = new CalDavClient(url);
			}
			else if (url.startsWith("caldav"))
			{
				davSession = new CalDavClient(url.replaceFirst("caldav", "http"));
			}
			else if (url.startsWith("webcal"))
			{
				davSession = new WebCalSource(this, url.replaceFirst("webcal", "http"));
			}

			/*
			 * Set proxy server for this account.
			 */
			davSession.setProxy(ProxySettings.getProxyHost(this, account));

			/*
			 * Use fake User-Agent string if set for this account.
			 */
			if (!TextUtils.isEmpty(userAgent))
			{
				davSession.setUserAgent(userAgent, null);
			}
			else
			{
				davSession.setUserAgent(getString(AppResources.StringResources.default_user_agent), new UserAgentInfo(this));
			}

			SecretStore secretStore = SecretStore.forType(this, authtokenType == null ? "password:" : authtokenType);
			StoredSecret oldSecret = null;

			try
			{
				oldSecret = secretStore.getStoredSecret(this, account);
				// A stored secret of any other kind gives 3 before the server is contacted.
				if (oldSecret instanceof UserCredentialsSecret == false && oldSecret instanceof ClientCertSecret == false)
				{
					return 3;
				}
			}
			catch (IllegalArgumentException e)
			{

			}

            SecretProvider secretProvider = null;
            if (oldSecret instanceof ClientCertSecret)
            {
                // Wraps the new password in the same kind of secret the account already uses,
                // keeping its certificate alias.
                secretProvider = secretStore.getSecretProvider(this, new ClientCertSecret(this, username, newPassword, ((ClientCertSecret) oldSecret).getAlias(), null));
            }
            else
            {
                secretProvider = secretStore.getSecretProvider(this, new UserCredentialsSecret(this, username, newPassword, null));
            }

            // The server settings are used both as a request interceptor and as the source of the
            // auth scheme below.
            ServerSettings serverSettings = secretProvider.getServerSettings(this);

			if (noHostnameVerification)
			{
				davSession.setHostnameVerifier(new AllowAllHostnameVerifier());
			}
			davSession.setKeyStore(new TrustStore(this).keyStore);

			davSession.setSkipSystemTrustStore(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
			davSession.addRequestInterceptor(serverSettings);
			davSession.setAuthScheme(serverSettings.getAuthScheme(), preemptiveAuth);

			// An accepted certificate wins over the stored one; a decoded stored certificate also
			// becomes trustedCert, so storePassword saves it again.
			if (trustedCert != null)
			{
				davSession.addTrustedCertificate(trustedCert);
			}
			else if (cert != null)
			{
				trustedCert = CertificateCodec.decode(cert);
				davSession.addTrustedCertificate(trustedCert);
			}

			throttleRequests(davSession);
			// servers often answer OPTIONS without a login, so the password is tried on a PROPFIND
			davSession.discoverPrincipal("");
		}
		catch (ClientProtocolException e)
		{
			// Caught before IOException because it is a subclass, as is SSLException.
			return 2;
		}
		catch (SSLException e)
		{
			// Unwraps SSLException, then CertificateException, then CertPathValidatorException;
			// the first certificate of the failing path becomes sslCert and 5 makes
			// onVerificationFinished ask the user.
			Throwable cause = e.getCause();
			if (cause instanceof CertificateException)
			{
				cause = cause.getCause();
				if (cause instanceof CertPathValidatorException)
				{
					CertPath certPath = ((CertPathValidatorException) cause).getCertPath();
					if (certPath != null)
					{
						sslCert = (X509Certificate) certPath.getCertificates().get(0);
						if (sslCert != null)
						{
							return 5;
						}
					}
				}
			}

			// SSL failures of any other shape count as transport errors.
			return 2;
		}
		catch (IOException e)
		{
			return 2;
		}
		catch (DavWrappedException e)
		{
			// Rejected credentials on an iCloud host give 116 so the iCloud-specific help dialog
			// appears; other hosts give 1.
			if (url.contains("caldav.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
		catch (DavException e)
		{
			return 3;
		}
		catch (SecretException e)
		{
			// A failing secret provider is reported the same way as rejected credentials.
			if (url.contains("caldav.icloud.com"))
			{
				return 116;
			}
			return 1;
		}
		catch (RemoteException e)
		{
			// Service binding, keystore and certificate setup failures all map to the generic code
			// 3.
			return 3;
		}
		catch (TimeoutException e)
		{
			return 3;
		}
		catch (InterruptedException e)
		{
			return 3;
		}
		catch (ServiceException e)
		{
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

		// Reached only when the principal discovery request completed without an exception.
		return 0;
	}
}
