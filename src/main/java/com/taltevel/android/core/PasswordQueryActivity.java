/*
 * Checks a password typed for an existing account by building a CalDAV or WebCal client from the
 * account's stored settings and sending authenticated requests, then saves the new secret.
 * verifyPassword returns an integer result code, and onVerificationFinished turns some codes into
 * dialogs. On code 5 the user can accept the rejected server certificate: the dialog sets
 * pinnedCert and skipHostnameCheck and restarts verification, which then trusts that certificate.
 * storePassword writes the rebuilt secret and, if a certificate was pinned, adds it to the trust
 * store and the account data. davSession, serverUrl, pinnedCert, skipHostnameCheck and failedCert
 * carry state between these steps.
 */
package com.taltevel.android.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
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
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.services.binding.BinderAdapter;
import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.android.services.binding.exceptions.ServiceException;
import org.dmfs.carddav.ProxySettings;
import org.dmfs.carddav.authenticator.PasswordQuery;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.iterators.decorators.FilteredIterator;
import org.dmfs.iterators.Filtering.Filter;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.webcal.WebCalSource;

public class PasswordQueryActivity extends PasswordQuery
{

  /**
   * Client from the latest verifyPassword run, kept in a field so onVerificationCancelled can
   * close it while a request is in progress.
   */
  private CalDavClient davSession = null;
  private String serverUrl;
  /**
   * Certificate accepted in the SSL dialog or decoded from the account's "CERT" data; once set,
   * verifyPassword no longer reloads skipHostnameCheck from the account, so the dialog's choice
   * survives the restarted run.
   */
  private X509Certificate pinnedCert;
  private boolean skipHostnameCheck = false;
  /**
   * Leaf of the rejected certificate chain, set just before verifyPassword returns 5 and read by
   * the dialog in onVerificationFinished.
   */
  private X509Certificate failedCert;

  /**
   * Rebuilds the secret the same way verifyPassword does: a ClientCertSecret keeps its existing
   * alias, and anything else, including no stored secret, becomes a UserCredentialsSecret. Its
   * toString() form is stored as the account password, and authtoken_type is written back
   * unchanged.
   */
  @Override
  protected void storePassword(Account account, String password)
  {
    AccountManager accountManager = getAccountManager();
    String userName = accountManager.getUserData(account, "USER");
    String authTokenType = accountManager.getUserData(account, "authtoken_type");

    // A missing token type falls back to the "password:" store, here and in verifyPassword.
    SecretStore secretStore = SecretStore.forType(this, authTokenType == null ? "password:" : authTokenType);
    StoredSecret sourceSecret = null;
    try
    {
      sourceSecret = secretStore.getStoredSecret(this, account);
    }
    catch (IllegalArgumentException e)
    {
      // we assume password auth
    }

    StoredSecret changedSecret;
    if (sourceSecret instanceof ClientCertSecret)
    {
      // client certificate
      changedSecret = new ClientCertSecret(this, userName, password, ((ClientCertSecret) sourceSecret).getAlias(), null);
    }
    else
    {
      changedSecret = new UserCredentialsSecret(this, userName, password, null);
    }

    accountManager.setPassword(account, changedSecret.toString());
    accountManager.setUserData(account, "authtoken_type", authTokenType);

    // Trust store failures are only printed; the "CERT" entry is still written, so verifyPassword
    // can pin the certificate from the account data later.
    if (pinnedCert != null)
    {
      String certEncoded = CertificateCodec.encode(pinnedCert);
      // also store the certificate with the account
      try
      {
        new TrustStore(this).addCertificate(pinnedCert).save();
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
      accountManager.setUserData(account, "CERT", certEncoded);
      // verifyPassword reads this flag back whenever no certificate is pinned in memory.
      accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(skipHostnameCheck));
    }
  }

  /**
   * Binds the account service with a timeout argument of 100000, looks up the account, and returns
   * the ASCII URI of the first provider service whose type is "com.taltevel.authenticate". Without
   * such a service next() throws NoSuchElementException, which verifyPassword maps to 3.
   */
  private String getServerUrl(Context context, Account account) throws RemoteException, InterruptedException, TimeoutException, ServiceException, ProtocolException
  {

    AccountService accountService = new ServiceBinder<>(context,
        new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(context.getPackageName()),
        new BinderAdapter<AccountService>()
        {
          @Override
          public AccountService asInterface(IBinder iBinder)
          {
            return AccountService.Stub.asInterface(iBinder);
          }
        }).service(100000L);
    BasicAccount basicAccount = accountService.getAccount(account);
    return new FilteredIterator<>(basicAccount.getProvider().getServices(), new Filter<ProviderService>()
    {
      @Override
      public boolean accept(ProviderService object)
      {
        return "com.taltevel.authenticate".equals(object.getServiceType());
      }
    }).next().getUri().toASCIIString();
  }

  /**
   * Sends the first request. A server that refuses the credentials throws a {@link DavWrappedException}.
   */
  private static void throttleRequests(CalDavClient client) throws IOException, DavWrappedException, DavException
  {
    client.throttleRequests();
  }

  /**
   * davSession is only assigned once the URL scheme has been checked, so a cancel before that
   * point has nothing to close.
   */
  @Override
  protected void onVerificationCancelled()
  {
    if (davSession != null)
    {
      davSession.close2();
    }
  }

  /**
   * Dialog text made of subject CN, issuer CN and SHA-1 fingerprint, separated by blank lines; a
   * null certificate gives an empty string.
   */
  private String describeCertificate(X509Certificate certificate)
  {
    String certInfo = "";
    if (certificate != null)
    {
      certInfo += getString(AppResources.StringResources.ssl_subject) + commonName(certificate.getSubjectX500Principal()) + "\n\n";
      certInfo += getString(AppResources.StringResources.ssl_issuer) + commonName(certificate.getIssuerX500Principal()) + "\n\n";
      certInfo += getString(AppResources.StringResources.ssl_sha1_fingerprint) + sha1Fingerprint(certificate);
    }
    return certInfo;
  }

  /**
   * Splits the principal's name on commas and concatenates the value of every CN part; for example
   * "CN=a.example,O=Org" gives "a.example".
   */
  private String commonName(X500Principal principal)
  {
    String cn = "";
    for (String part : principal.getName().split(","))
    {
      if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
      {
        cn += part.substring(3);
      }
    }
    return cn;
  }

  /**
   * Installed only when skipHostnameCheck is set. It accepts any host whose peer leaf certificate
   * equals pinnedCert and otherwise defers to the default verifier. pinnedCert is read at verify
   * time, so a later assignment takes effect without a new verifier.
   */
  private X509HostnameVerifier pinnedCertificateHostnameVerifier()
  {
    return new X509HostnameVerifier()
    {
      @Override
      public boolean verify(String host, SSLSession session)
      {
        try
        {
          // Index 0 of the peer chain is the server's own certificate.
          verify(host, (X509Certificate) session.getPeerCertificates()[0]);
          return true;
        }
        catch (SSLException e)
        {
          // This overload reports failure as false, while the other overloads let the SSLException
          // propagate.
          return false;
        }
      }

      @Override
      public void verify(String host, SSLSocket ssl) throws IOException
      {
        verify(host, (X509Certificate) ssl.getSession().getPeerCertificates()[0]);
      }

      @Override
      public void verify(String host, X509Certificate cert) throws SSLException
      {
        X509Certificate pinned = pinnedCert;
        if (pinned != null && pinned.equals(cert))
        {
          return;
        }
        SSLSocketFactory.DEFAULT_VERIFIER.verify(host, cert);
      }

      @Override
      public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
      {
        // The name-list overload does no pinning and applies browser-compatible matching only.
        new BrowserCompatHostnameVerifier().verify(host, cns, subjectAlts);
      }
    };
  }

  /**
   * Hex SHA-1 of the DER encoding, bytes joined with ":". Any failure yields an empty string so
   * the dialog can still be shown.
   */
  private String sha1Fingerprint(X509Certificate certificate)
  {
    try
    {
      return CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", certificate.getEncoded()));
    }
    catch (Exception e)
    {
      // ignore
      return "";
    }
  }

  /**
   * Result codes: 0 after principal discovery succeeds; 1 for DavWrappedException or
   * SecretException; 2 for protocol, IO and most SSL failures; 5 when the SSL failure carries a
   * certificate path; 3 for missing services or providers, unknown URL schemes, unsupported
   * secrets, key store and binding errors.
   */
  @Override
  protected int verifyPassword(Account account, String password)
  {
    BasicAccount basicAccount = null;
    try
    {
      AccountManager accountManager = getAccountManager();
      AccountService accountService = new ServiceBinder<>(this,
          new Intent("com.taltevel.action.ACCOUNT_SERVICE").setPackage(getPackageName()),
          new BinderAdapter<AccountService>()
          {
            @Override
            public AccountService asInterface(IBinder iBinder)
            {
              return AccountService.Stub.asInterface(iBinder);
            }
          }).service(100000L);
      basicAccount = accountService.getAccount(account);
      try
      {
        // The provider must offer a "carddav" service; if it does not (NoSuchElementException), or
        // on a ProtocolException, the method returns 3 before any network access.
        ProviderService provider =
            new FilteredIterator<>(basicAccount.getProvider().getServices(), new Filter<ProviderService>()
            {
              @Override
              public boolean accept(ProviderService object)
              {
                return "carddav".equals(object.getServiceType());
              }
            }).next();
      }
      catch (NoSuchElementException | ProtocolException providerException)
      {
        return 3;
      }

      serverUrl = getServerUrl(getApplicationContext(), account);

      String certEncoded = accountManager.getUserData(account, "CERT");
      String authTokenType = accountManager.getUserData(account, "authtoken_type");
      // Only reloaded when nothing is pinned in memory, so the value chosen in the certificate
      // dialog is not overwritten.
      if (pinnedCert == null)
      {
        skipHostnameCheck = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));
      }
      String userAgent = accountManager.getUserData(account, "fake_user_agent");
      boolean preemptive = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
      String user = accountManager.getUserData(account, "USER");

      // create caldav session
      if (serverUrl.startsWith("http"))
      {
        davSession = new CalDavClient(serverUrl);
      }
      else if (serverUrl.startsWith("caldav"))
      {
        davSession = new CalDavClient(serverUrl.replaceFirst("caldav", "http"));
      }
      else if (serverUrl.startsWith("webcal"))
      {
        davSession = new WebCalSource(this, serverUrl.replaceFirst("webcal", "http"));
      }
      else
      {
        return 3;
      }

      // set proxy if required
      davSession.setProxy(ProxySettings.getProxyHost(this, account));
      if (!TextUtils.isEmpty(userAgent))
      {
        davSession.setUserAgent(userAgent, null);
      }
      else
      {
        davSession.setUserAgent(getString(AppResources.StringResources.default_user_agent), new UserAgentInfo(this));
      }

      SecretStore secretStore = SecretStore.forType(this, authTokenType == null ? "password:" : authTokenType);
      ServerSettings serverSettings = null;
      StoredSecret sourceSecret = null;
      try
      {
        sourceSecret = secretStore.getStoredSecret(this, account);

        // A stored secret of any other kind cannot be checked with a password, so the result is 3.
        if (!(sourceSecret instanceof UserCredentialsSecret || sourceSecret instanceof ClientCertSecret))
        {
          return 3;
        }
      }
      catch (IllegalArgumentException e)
      {
        // we can ignore this, we assume a password auth
      }

      // to check the password, we rely on the prvider secret
      StoredSecret changedSecret;
      if (sourceSecret instanceof ClientCertSecret)
      {
        // client certificate
        changedSecret = new ClientCertSecret(this, user, password, ((ClientCertSecret) sourceSecret).getAlias(), null);
      }
      else
      {
        changedSecret = new UserCredentialsSecret(this, user, password, null);
      }
      // if sourceSecret is null, we assume password auth, so we continue
      serverSettings = secretStore.getSecretProvider(this, changedSecret).getServerSettings(this);

      if (skipHostnameCheck)
      {
        davSession.setHostnameVerifier(pinnedCertificateHostnameVerifier());
      }
      // The app trust store includes certificates saved earlier by storePassword.
      davSession.setKeyStore(new TrustStore(this).keyStore);
      // When "paranoid_tls" is true, only the app trust store and certificates added below are
      // trusted.
      davSession.setSkipSystemTrustStore(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
      davSession.addRequestInterceptor(serverSettings);
      davSession.setAuthScheme(serverSettings.getAuthScheme(), preemptive);
      if (pinnedCert != null)
      {
        davSession.addTrustedCertificate(pinnedCert);
      }
      else if (certEncoded != null)
      {
        pinnedCert = CertificateCodec.decode(certEncoded);
        davSession.addTrustedCertificate(pinnedCert);
      }

      // A server that refuses the login ends in DavWrappedException, which maps to 1.
      throttleRequests(davSession);
      // servers often answer OPTIONS without a login, so the password is tried on a PROPFIND
      davSession.discoverPrincipal("");

      return 0;
    }
    catch (ClientProtocolException e)
    {
      return 2;
    }
    catch (SSLException sslException)
    {
      // check for SSL error
      Throwable cause = sslException.getCause();
      // Only a CertificateException wrapping a CertPathValidatorException with a non-null path and
      // leaf gives 5; every other SSL failure gives 2.
      if (cause instanceof CertificateException && cause.getCause() instanceof CertPathValidatorException)
      {
        CertPath certPath = ((CertPathValidatorException) cause.getCause()).getCertPath();
        if (certPath != null)
        {
          failedCert = (X509Certificate) certPath.getCertificates().get(0);
          if (failedCert != null)
          {
            return 5;
          }
        }
      }
      return 2;
    }
    catch (ProtocolException e)
    {
      return 2;
    }
    catch (IOException e)
    {
      return 2;
    }
    catch (DavWrappedException e)
    {
      return 1;
    }
    catch (DavException e)
    {
      return 3;
    }
    catch (RemoteException | InterruptedException | TimeoutException | NoSuchElementException e)
    {
      return 3;
    }
    catch (SecretException e)
    {
      return 1;
    }
    catch (NoSuchAlgorithmException | java.security.cert.CertificateException | KeyStoreException e)
    {
      return 3;
    }
    catch (ServiceException e)
    {
      return 3;
    }
  }

  /**
   * Code 5 offers to trust failedCert, code 116 shows an HTML message with clickable links, and
   * any other code shows nothing here.
   */
  @Override
  protected void onVerificationFinished(int result)
  {
    AlertDialog.Builder alert;
    switch (result)
    {
      case 5:
        if (failedCert == null)
        {
          // this shouldn't happen
          return;
        }

        String certInfo = describeCertificate(failedCert);
        alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(getString(AppResources.StringResources.dlg_error));
        alert.setMessage(getString(AppResources.StringResources.dlg_ssl_error) + certInfo);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            AccountManager accountManager = getAccountManager();
            PasswordQueryActivity.this.pinnedCert = failedCert;
            PasswordQueryActivity.this.skipHostnameCheck = false;
            try
            {
              // The host of serverUrl from the failed run is checked against the accepted
              // certificate; hostname checking is skipped only if the default verifier rejects it.
              SSLSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(serverUrl).getHost(), pinnedCert);
            }
            catch (SSLException e)
            {
              PasswordQueryActivity.this.skipHostnameCheck = true;
            }
            // Runs verification again; this time pinnedCert is set, so it is added as trusted and
            // the same certificate no longer fails.
            startVerification();
          }

        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        alert.create().show();
        break;
      case 116:

        TextView txtMsg = new TextView(this);
        txtMsg.setText(Html.fromHtml(getString(AppResources.StringResources.dlg_login_error_icloud)));
        txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
        // Converts 8 dp to pixels; at density 2.0 this gives 16 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        txtMsg.setPadding(padding, padding, padding, padding);
        alert = new AlertDialog.Builder(this)
            .setTitle(getString(AppResources.StringResources.dlg_error))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setView(txtMsg)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
        alert.create().show();
        break;
      default:
        break;
    }
  }
}
