/*
 * Runs the CardDAV account setup screen. The user enters a server address, a user name, a password
 * and optionally a client certificate; the address is normalized and its host is looked up in the
 * background while typing. When the user confirms, a worker thread checks the server and discovers
 * address books. Its results come back to the UI thread through the shared handler, which shows an
 * error, certificate or progress dialog, or moves on to address book selection. The steps then run
 * in order: selectAddressBooks, onLoginSuccess (possibly via the account name screen), and
 * finishLogin6, which writes the account, its settings and its address books and then finishes.
 * Wizard state lives in fields that onSaveInstanceState writes out and onCreate reads back.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authorityservices.AuthorityUtils;
import org.dmfs.android.info.InfoBuilder;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.tools.AddressLookupTask;
import org.dmfs.android.verify.Verifier;
import org.dmfs.android.verify.VerifierFactory;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.ProxyUtils;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.android.authorityservices.AuthorityUtils;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.tools.CertificateCodec;

/**
 * The activity used for the authentication process. This activity is shown when the user adds an account or tries to edit an existing account. It makes sure
 * that the provided credentials and server URL are valid and it tries to find the available address books.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements AddressLookupTask.LookupListener
{
    /**
     * An integer flag for the progress dialog, that is shown while the server is being checked.
     */
    private final static int DIALOG_PROGRESS = 1;

    /**
     * An integer flag for a dialog, that is shown in case of network problems.
     */
    private final static int DIALOG_NETWORKERROR = 2;

    /**
     * An integer flag for a dialog, that is shown if the login failed.
     */
    private final static int DIALOG_LOGIN_ERROR = 3;

    /**
     * An integer flag for a dialog, that is shown if the server couldn't be verified.
     */
    private final static int DIALOG_CARDDAV_ERROR = 4;

    /**
     * An integer flag for a dialog, that is shown if we were unable to establish a secure connection.
     */
    private final static int DIALOG_SSL_ERROR = 5;

    /**
     * An integer flag for a dialog, that is shown if an invalid server address was provided.
     */
    private final static int DIALOG_INVALID_ADDRESS = 6;

    /**
     * An integer flag for a dialog, that is shown if the login to iCloud failed.
     */
    private final static int DIALOG_LOGIN_ERROR_ICLOUD = 7;

    /**
     * Log tag passed to Log2 for every message this activity writes, including the entries in the
     * discovery log file opened by startDiscovery.
     */
    private final static String TAG = "org.dmfs.carddav.authenticator.AuthenticatorActivity";

    /**
     * An instance of the account manager.
     */
    private AccountManager accountManager;

    /**
     * The account name, used when creating/modifying the account.
     */
    private String accountName;

    /**
     * The token type, used when creating/modifying the account.
     */
    private Uri authTokenType;

    /**
     * An instance of the credentials used for authentication.
     */
    private StoredSecret secret;

    /**
     * The credentials used for authentication.
     */
    private String password, userName, clientCertAlias;

    /**
     * The authentication token used if we're talking to an OAuth 2 provider.
     */
    private AuthToken authToken;

    /**
     * The server URL, used when creating/modifying the account.
     */
    private String serverUrl;

    /**
     * A flag if this is a new account.
     */
    private boolean isNewAccount;

    /**
     * A thread the account discovery is running in.
     */
    private Thread discoveryThread = null;

    /**
     * The pattern we use to remove leading zeros from the parts of an IPv4 address.
     */
    private final static Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");

    /**
     * Input fields read by getServerUrl, onOkClick and the text watchers; the server field is
     * disabled for existing accounts and hidden when the provider defaults ask to hide the URL.
     */
    private EditText serverUrlField, usernameField, passwordField;
    /**
     * When true, the client certificate controls stay hidden; onCreate, clickUseSsl and the server
     * field watcher all check it before showing them.
     */
    public final static boolean useLegacyTls;

    static
    {
        // Evaluated once when the class loads: true below API 14 and on API 16 exactly. For
        // example, API 10 gives true, API 15 false, API 16 true and API 17 false.
        useLegacyTls = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * The client certificate picker, assigned in onCreate in both TLS branches; its label shows
     * the chosen alias or the "none" text, and it is shown only while https is selected on
     * non-legacy platforms.
     */
    private Button selectCertButton;
    /**
     * Only assigned when useLegacyTls is false; enabled exactly while a client certificate alias
     * is set, and clearing it resets clientCertAlias to null.
     */
    private ImageButton removeCertButton;
    private CheckBox sslCheckBox;
    /**
     * addressBooks maps each discovered address book URL to the display name returned by
     * discovery. selectedAddressBooks maps the URLs the user picked to their names; finishLogin6
     * uses it to decide which books are selected.
     */
    private Bundle addressBooks, selectedAddressBooks;
    /**
     * Stored as the "RO" user data of a new account; the only change shown is in onActivityResult,
     * where it is ORed with the account name screen's flag, so it can go from false to true but
     * never back.
     */
    private boolean readOnly;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted from the
     * discovery thread or the KeyChain callback run on the UI thread. Host lookups are posted with
     * this handler as their token, so they can be cancelled without touching other posts.
     */
    private Handler handler = new Handler();
    private View okButton;
    private TextInputLayout serverInputLayout;
    private int discoveryState = 2;

    /**
     * Compute the corresponding title for a given error type
     *
     * @param idx
     *            The id of the error dialog.
     * @return The (usually localized) error-message for the given index
     */
    private int getErrorMessageId(int idx)
    {

        // Maps an alert dialog id to its message resource. DIALOG_PROGRESS and DIALOG_SSL_ERROR
        // fall through to default and give 0, so only the ids that onCreateDialog turns into plain
        // or iCloud error alerts should be passed here.
        switch (idx)
        {
            case DIALOG_NETWORKERROR:
                return R.string.dlg_network_error;

            case DIALOG_CARDDAV_ERROR:
                return R.string.dlg_carddav_error;

            case DIALOG_LOGIN_ERROR:
                return R.string.dlg_login_error;

            case DIALOG_LOGIN_ERROR_ICLOUD:
                return R.string.dlg_login_error_icloud;
            case DIALOG_INVALID_ADDRESS:
                return R.string.dlg_invalid_address;
            default:
                return 0;
        }
    }

    /**
     * Converts a Map<String, String> into a Bundle by converting all values one at a time.
     *
     * @param map
     *            The Map.
     * @return A new Bundle containing all values of the original map.
     */
    private Bundle toBundle(Map<String, String> map)
    {
        // A null map, for example when discovery returned nothing, gives a null Bundle; callers
        // such as startDiscovery test for null before iterating.
        if (map == null)
        {
            return null;
        }
        Bundle out = new Bundle();
        // Each entry is copied as a string under the same key. Bundles are looked up by key, so
        // the map's iteration order is not preserved or needed.
        for (String key : map.keySet())
        {
            out.putString(key, map.get(key));
        }
        return out;
    }

    /**
     * Retrieves the labels of the authorities this account syncs. The labels are put together in a nice string, using ", " as a separator and " and " as
     * 'last' separator.
     *
     * @param context
     *            The context in which this method will be used (e.g. an Activity)
     * @param account
     *            The account for which the names should be retrieved
     * @return A text listing the authority labels.
     */
    public static String buildAccountNamesText(Context context, Account account)
    {
        // The two true flags are passed straight to AuthorityUtils; the resulting authority list
        // is turned into human-readable labels below.
        List<String> accountNameSet = AuthorityUtils.getSyncableAuthorities(account, true, true);
        List<String> accountNames = new ArrayList<String>();

        // use the label of the authority, if there is one
        for (String authority : accountNameSet)
        {

            // The raw authority string stands in for the label when AuthorityUtils finds none, so
            // every authority contributes some text.
            String label = AuthorityUtils.getAuthorityLabel(context, authority);

            if (label == null)
                label = authority;

            // Duplicate labels are dropped, so two authorities that share a label are named once
            // and do not inflate the count that picks the join format below.
            if (!accountNames.contains(label))
                accountNames.add(label);
        }

        // return an empty string if empty set
        if (accountNames.size() == 0)
        {
            // With no syncable authorities the caller receives an empty string, which is then
            // embedded as-is in the next-steps message.
            return "";
        }
        // more than two names
        else if (accountNames.size() > 2)
        {

            // Sorted so the output order is stable. For example, labels Tasks, Contacts and
            // Calendar become "Calendar, Contacts" joined with ", ", then the localized "and"
            // word, then "Tasks".
            Collections.sort(accountNames);

            return CertificateCodec.join(", ", accountNames.subList(0, accountNames.size() - 1)) + " "
                    + context.getString(R.string.and) + " " + accountNames.get(accountNames.size() - 1);
        }
        // exactly two names
        else if (accountNames.size() > 1)
        {

            Collections.sort(accountNames);

            // For two labels, no comma is used: Contacts and Calendar give "Calendar" plus the
            // localized "and" plus "Contacts".
            return accountNames.get(0) + " " + context.getString(R.string.and) + " " + accountNames.get(1);
        }
        // return a lonely name, no sorting needed
        else
        {
            // For exactly one label, it is returned unchanged.
            return accountNames.get(0);
        }
    }

    /**
     * Build a localized description of the issuers and the subject of the certificate.
     *
     * @param certificate
     *            The cerificate.
     * @return String containing information about the certificat.
     */
    private String describeCertificate(X509Certificate certificate)
    {
        // Builds three blocks separated by blank lines: the localized subject prefix plus the
        // subject CN, then the issuer prefix plus the issuer CN, then the SHA1 prefix plus the
        // colon-separated fingerprint. A null certificate gives an empty string.
        return (certificate == null) ? ""
                : getString(R.string.ssl_subject) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n" + getString(R.string.ssl_issuer)
                        + getCommonName(certificate.getIssuerX500Principal()) + "\n\n" + getString(R.string.ssl_sha1_fingerprint)
                        + getSha1Fingerprint(certificate);
    }

    /**
     * Retrieves the "CN" part from a {@link X500Principal}.
     *
     * @param principal
     *            A {@link X500Principal}.
     * @return The "CN" part of the given principal.
     */
    private String getCommonName(X500Principal principal)
    {
        String commonName = "";

        /*
         * build common name from DN
         */

        for (String part : principal.getName().split(","))
        {
            // Splits the distinguished name on commas and appends the text after every part
            // starting with CN=, cn= or Cn=. For example, "CN=dav.example.org,O=Example" gives
            // "dav.example.org"; a name without a CN part gives an empty string.
            if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
                commonName += part.substring(3);
        }

        return commonName;
    }

    /**
     * Create an HTTP proxy from a setting {@link Bundle}. The values in the bundle are: <dl> <dt>proxy_type</dt> <dd>A string telling us if a proxy is used or
     * not ({@code no_proxy}, {@code system_http_proxy} or {@code custom_http_proxy})</dd> <dt>http_proxy_host</dt> <dd>A string representing the proxy to use,
     * if proxy_type is {@code custom_http_proxy}.</dd> </dl>
     *
     * @param context
     *            The current Context.
     * @param bundle
     *            The setup options Bundle.
     * @return A proxy according to the given settings, or {@code null} to make a direct connection.
     */
    public static HttpHost createProxyHost(Context context, Bundle bundle)
    {
        // Reads the proxy_type setting. A missing value or "no_proxy" skips the branch and returns
        // null, which means a direct connection; an unknown type does the same after both checks
        // fail.
        AccountManager am = AccountManager.get(context);
        String proxyType = bundle.getString("proxy_type");
        if (proxyType != null && !"no_proxy".equals(proxyType))
        {
            try
            {
                // The system proxy is taken from the platform through ProxyUtils, ignoring the
                // http_proxy_host value in the bundle.
                if ("system_http_proxy".equals(proxyType))
                {
                    // get the system proxy address
                    return ProxyUtils.getProxy(context);
                }

                // The custom proxy is built from the http_proxy_host string. An
                // IllegalArgumentException from either ProxyUtils call is logged and turns into a
                // null result, not an error for the user.
                if ("custom_http_proxy".equals(proxyType))
                {
                    // get the HTTP proxy address for synchronization
                    return ProxyUtils.getProxy(context, bundle.getString("http_proxy_host"));
                }
            }
            catch (IllegalArgumentException e)
            {
                // we won't set the proxy then.
                Log2.error("org.dmfs.settings", "can't determine proxy address", e);
            }
        }
        return null;
    }

    /**
     * Finds out if an account exists for the given user name and account type.
     *
     * @param name
     *            The user name of the account.
     * @param type
     *            The account type of the account.
     * @return {@code true} if such an account exists, {@code false} otherwise.
     */
    private boolean accountExists(String name, String type)
    {
        Account[] accounts = accountManager.getAccountsByType(type);
        for (Account account : accounts)
        {
            if (account.name.equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the SHA1 fingerprint of the given certificate.
     *
     * @param certificate
     *            The certificate.
     * @return The fingerprint as colon separated hex string or an empty string if it couldn't be computed.
     */
    private String getSha1Fingerprint(X509Certificate certificate)
    {
        String sha1 = "";
        try
        {
            // Hashes the DER encoding with SHA1 and renders the bytes as hex joined by colons. Any
            // exception, including an encoding failure, leaves the empty string so the certificate
            // dialog still builds.
            sha1 = CertificateCodec.toHex(":", CertificateCodec.digest("SHA1", certificate.getEncoded()));
        }
        catch (Exception e)
        {
        }
        return sha1;
    }

    /**
     * Checks if the given URL is a valid IPv6 URL.
     *
     * @param url
     *            IPv6 URL to check
     * @return TRUE if given URL is a valid IPv6, otherwise FALSE
     */
    private boolean isIpv6Address(String url)
    {
        try
        {
            // URI.create throws IllegalArgumentException for malformed input; that exception and a
            // null host both lead to false.
            String host = URI.create(url).getHost();
            if (host == null)
                return false;
            // Returns true whenever getByName accepts the host without throwing; the returned
            // address is not inspected.
            Inet6Address.getByName(host);
            return true;
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Checks if the given address is a valid IPv4 address.
     *
     * @param url
     *            IPv4 address to check
     * @return TRUE if address is a valid IPv4 address, otherwise FALSE
     */
    private boolean isIpv4Address(String url)
    {
        try
        {
            // Same shape as isIpv6Address: a malformed URI, a null host or a getByName failure
            // gives false, and any accepted host gives true.
            String host = URI.create(url).getHost();
            if (host == null)
                return false;
            Inet4Address.getByName(host);
            return true;
        }

        catch (UnknownHostException e)
        {
            return false;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Called when the login succeeded.
     */
    private void onLoginSuccess()
    {
        // The progress dialog may still be showing from discovery or from the address book
        // selection result, so it is removed before the next screen or toast.
        removeDialog(DIALOG_PROGRESS);
        Log2.info(TAG, "login succeded");

        // When the auto_account_name resource is not "true", the user names the account in
        // GetAccountNameActivity. Its result returns as request code 1 to onActivityResult, which
        // then calls finishLogin6.
        if (!Boolean.parseBoolean(getString(R.string.auto_account_name)))
        {

            if (!userName.contains("@"))
                accountName = userName + "@" + Uri.parse(serverUrl).getHost();
            else
                accountName = userName;

            Intent intent = new Intent(getBaseContext(), GetAccountNameActivity.class);

            // propose account name from URL
            intent.putExtra("aname", accountName);
            intent.putExtra("atype", getString(R.string.account_type));
            intent.putExtra("rw", readOnly);

            intent.putExtra("romessage", readOnly);

            startActivityForResult(intent, 1);
        }
        else
        {

            // With automatic naming, a single address book account is named after the login;
            // otherwise the name already set by selectAddressBooks or the intent is used.
            if ("true".equals(getString(R.string.single_addressbook_account)))
            {
                accountName = userName;
            }

            // check if account exists
            if (!accountExists(accountName, getString(R.string.account_type)))
            {
                finishLogin6();
            }
            else
            {
                Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Called when a network error occurred. Shows the proper error message dialog.
     */
    private void showNetworkErrorDialog()
    {
        // Removes the progress dialog, then shows the network error alert. Any exception from
        // either call is swallowed, so a failure to show the dialog does not reach the handler.
        try
        {
            removeDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_NETWORKERROR);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Called if the server verification failed. Shows the proper error message dialog.
     */
    private void showCardDavErrorDialog()
    {
        try
        {
            // Same pattern as the network error: drop the progress dialog, then show the CardDAV
            // error alert.
            removeDialog(DIALOG_PROGRESS);
            showDialog(DIALOG_CARDDAV_ERROR);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Called when we were unable to establish a secure connection. Shows a dialog that displays the certificate to the user and lets him decide whether to
     * accept the certificate or to abort the connection.
     */
    private void showCertificateWarning()
    {
        try
        {
            removeDialog(DIALOG_PROGRESS);
            // Managed dialogs are cached after their first creation. Removing DIALOG_SSL_ERROR
            // first forces onCreateDialog to rebuild it with the current serverCertificate, rather
            // than reusing an older one showing a previous certificate.
            removeDialog(DIALOG_SSL_ERROR);
            showDialog(DIALOG_SSL_ERROR);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Called when the login was rejected by the server. Shows a dialog with an error message.
     */
    private void onUnauthorized()
    {
        try
        {
            removeDialog(DIALOG_PROGRESS);
            Log2.info(TAG, "unauthorized");
            // Picks the iCloud variant, whose message is rendered as HTML with clickable links,
            // when the server URL contains the iCloud contacts host; any other server gets the
            // plain login error.
            showDialog(serverUrl != null && serverUrl.contains("contacts.icloud.com") ? DIALOG_LOGIN_ERROR_ICLOUD : DIALOG_LOGIN_ERROR);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shared by the user name and password fields. It enables OK only while the user name is
     * non-empty and the server field shows no error; the password does not count toward the check.
     */
    private final TextWatcher credentialsWatcher = new TextWatcher()
    {

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString())
                    && serverInputLayout.getError() == null);
        }
    };

    /**
     * Called if the user needs to choose the address books in which he wants the contacts to be synced to.
     */
    private void selectAddressBooks()
    {

        // More than one book opens MultiselectActivity, which requires at least one selection
        // ("minsel" is 1). The result returns as request code 2. A single book skips the picker
        // entirely.
        if (addressBooks.size() > 1)
        {
            removeDialog(DIALOG_PROGRESS);

            Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
            intent.putExtra("title", getString(R.string.select_addressbook));
            intent.putExtra("back", getString(R.string.back));
            intent.putExtra("next", getString(R.string.next));
            intent.putExtra("multiselect", true);
            intent.putExtra("allowmodify", true);
            intent.putExtra("editcolor", false);
            intent.putExtra("showsummary", true);
            intent.putExtra("showcolors", false);
            intent.putExtra("minsel", 1);

            ArrayList<String> descriptions = new ArrayList<String>();

            // urls and summaries are rebuilt as parallel lists in the Bundle's key order, so the
            // indices returned by the picker map back to URLs through urls. They are also saved
            // with the instance state for that reason.
            urls.clear();
            summaries.clear();

            for (String url : addressBooks.keySet())
            {
                descriptions.add(addressBooks.getString(url));
                try
                {
                    summaries.add(new URI(url).getPath());
                }
                catch (URISyntaxException e)
                {
                    summaries.add(url);
                }
                urls.add(url);
            }

            intent.putStringArrayListExtra("names", descriptions);
            intent.putStringArrayListExtra("summaries", summaries);
            startActivityForResult(intent, 2);
        }
        else
        {
            // With exactly one book, the server URL is replaced by that book's URL, the account
            // name is derived from its host, and that single book becomes the selection. This
            // branch requires a non-empty addressBooks.
            serverUrl = addressBooks.keySet().toArray(new String[1])[0];
            if (!userName.contains("@"))
                accountName = userName + "@" + Uri.parse(serverUrl).getHost();
            else
                accountName = userName;
            selectedAddressBooks = new Bundle();
            selectedAddressBooks.putString(serverUrl, accountName);

            onLoginSuccess();
        }
    }

    /**
     * Called if the wizard header check failed.
     */
    private void dismissProgressDialog()
    {
        try
        {
            removeDialog(DIALOG_PROGRESS);
            int state = discoveryState;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the server url normalized to a proper URL. Users tend to type random stuff, so this will remove any invalid characters.
     *
     * @return A server URL we accept and can understand. Hopefully.
     */
    public String getServerUrl()
    {
        // Returns an empty string for an empty field, null when the input is rejected, and
        // otherwise an absolute http or https URL. The host lookup and onOkClick rely on these
        // three cases.
        String sUrl = serverUrlField.getText().toString().trim();

        if (sUrl.length() == 0)
        {
            return "";
        }

        // Only when the intent carries no URL with a host is the typed text passed through
        // UrlMapper; a non-null mapping replaces it, and null keeps the text as typed.
        String intentUrl = getIntent().getStringExtra("url");
        if (intentUrl == null || Uri.parse(intentUrl).getHost() == null)
        {
            String u = UrlMapper.INSTANCE.resolveUrl(this, sUrl);
            sUrl = u != null ? u : sUrl;
        }

        if (sUrl.contains("@@@@@:"))
        {
            final String loweUserName = usernameField.getText().toString().trim();

            try
            {
                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", URLEncoder.encode(loweUserName.toLowerCase(Locale.ENGLISH), "UTF-8"));
                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", URLEncoder.encode(loweUserName.toUpperCase(Locale.ENGLISH), "UTF-8"));
                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME:@@@@@", URLEncoder.encode(loweUserName, "UTF-8"));

                // The local part is everything before the last '@', or the whole name when there
                // is none, so "a@b@c" gives "a@b".
                int idx = loweUserName.lastIndexOf('@');
                String localPart = idx >= 0 ? loweUserName.substring(0, idx) : loweUserName;

                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", URLEncoder.encode(localPart.toLowerCase(Locale.ENGLISH), "UTF-8"));
                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", URLEncoder.encode(localPart.toUpperCase(Locale.ENGLISH), "UTF-8"));
                sUrl = sUrl.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", URLEncoder.encode(localPart, "UTF-8"));
            }
            catch (Exception e)
            {
                // Any encoding failure only logs; placeholders not yet replaced stay in the URL.
                Log2.debug(TAG, "could not process username", e);
            }
        }

        // Add protocol to URL if it's missing, https is used if the SSL check box is checked.
        if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://"))
        {
            sUrl = (sslCheckBox.isChecked() ? "https://" : "http://") + sUrl;
        }

        // reject anything that looks neither like a URL nor like an IP address
        if (!sUrl.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?") && !isIpv4Address(sUrl)
                && !isIpv6Address(sUrl))
            return null;

        try
        {
            if (URI.create(sUrl).getHost() == null)
            {
                // URI couldn't determine a host, try to remove leading zeros from an IPv4 address
                Matcher matcher = ipAddressPattern.matcher(sUrl);
                if (matcher.find())
                {
                    sUrl = matcher.replaceFirst("$1$3$4$5$6");
                    Log2.debug(TAG, "fixed URL: " + sUrl);
                }

            }
        }
        catch (IllegalArgumentException e)
        {
            // URL is most probably escaped already, so we'll just replace some harmful characters.
            return Uri.encode(sUrl, ":/.%");
        }

        // URLs that URI.create parses with a host are returned as built above, unchanged by the
        // zero-stripping step.
        return sUrl;
    }

    public void showServerError(String msg)
    {
        // Shows the message under the server field and disables OK. credentialsWatcher keeps OK
        // disabled while this error is set, and resetErrorState clears it.
        serverInputLayout.setError(msg);
        okButton.setEnabled(false);
    }

    public void startDiscovery(final String url, final String username, final String password)
    {

        // Discovery runs on a new thread; every UI effect is posted through handler. The
        // DIALOG_PROGRESS cancel listener interrupts this thread reference.
        discoveryThread = new Thread()
        {
            @Override
            public void run()
            {

                // set up logging
                try
                {

                    // Opens the "1-setup" log that the error dialogs' show-log button later reads.
                    // A failure to open only logs, and discovery still proceeds.
                    Log2.open(AuthenticatorActivity.this, "1-setup", false);
                    Log2.setLogLevel(1);
                    Log2.setFileLogLevel(2);
                    Log2.setLogcatLevel(2);

                    Log2.info(TAG, "addressbook discovery log:");

                }
                catch (IOException e1)
                {
                    Log2.error(TAG, "couldn't open log file", e1);
                }

                CardDavSyncClient davClient = new CardDavSyncClient(url);

                // The proxy comes from setupOptions, so options changed through the setup options
                // screen apply to the next discovery run.
                davClient.setProxy(AuthenticatorActivity.createProxyHost(AuthenticatorActivity.this, setupOptions));

                String verifyTag = getString(R.string.verify_tag);
                final String verifyTagNS = getString(R.string.verify_tag_ns);
                Verifier verifier = VerifierFactory.createVerifier(AuthenticatorActivity.this);

                // The verify tag and namespace are handed to the client only when both resources
                // are non-empty. The same condition enables the principal check after discovery.
                if (!TextUtils.isEmpty(verifyTag) && !TextUtils.isEmpty(verifyTagNS))
                {
                    davClient.setCredentials(verifyTag, verifyTagNS);
                }

                // A non-empty default_user_agent resource sets the User-Agent through
                // UserAgentInfo; an empty one leaves the client default.
                String userAgentTag = getString(R.string.default_user_agent);
                if (!TextUtils.isEmpty(userAgentTag))
                {
                    davClient.setUserAgent(userAgentTag, new UserAgentInfo(AuthenticatorActivity.this));
                }

                try
                {

                    // The secret built in onOkClick, together with authTokenType, selects the
                    // SecretStore provider. Its ServerSettings supply the request interceptor and
                    // authentication scheme, so onOkClick must run first or both fields are null.
                    ServerSettings settings = SecretStore.forType(AuthenticatorActivity.this, authTokenType.toString()).getSecretProvider(
                            AuthenticatorActivity.this, secret).getServerSettings(AuthenticatorActivity.this);
                    // noHostnameVerification becomes true only after the user accepts a
                    // certificate in the SSL dialog; when set, host names are accepted for any
                    // certificate.
                    if (noHostnameVerification)
                    {
                        davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }
                    // The app's TrustStore key store includes certificates accepted earlier in the
                    // SSL dialog, which is how a retried discovery succeeds with a self-signed
                    // certificate.
                    davClient.setKeyStore(new TrustStore(AuthenticatorActivity.this).keyStore);
                    davClient.addRequestInterceptor(settings);
                    davClient.setAuthScheme(settings.getAuthScheme(), Boolean.parseBoolean(setupOptions.getString("preemptive_auth")));

                    // Below API 14 the pinned or accepted certificate is added to the client
                    // directly as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && trustedCertificate != null)
                        davClient.addTrustedCertificate(trustedCertificate);

                    // When "paranoid_tls" is "true", only the app's own trust store is consulted,
                    // not the system one.
                    davClient.setSkipSystemTrustStore(Boolean.parseBoolean(setupOptions.getString("paranoid_tls")));

                    // A failed wizard header check only removes the progress dialog, with no error
                    // shown, and discovery stops there.
                    if (!checkWizardHeader(davClient))
                    {

                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                dismissProgressDialog();
                            }
                        });
                    }
                    else
                    {
                        addressBooks = toBundle(davClient.discoverAddressBooks(URI.create(url).getRawPath()));

                        if (addressBooks != null)
                        {
                            for (String addressbook : addressBooks.keySet())
                            {
                                Log2.debug(TAG, "found ab at " + addressbook + " name: " + addressBooks.get(addressbook));
                            }
                        }
                        else
                            Log2.debug(TAG, "no addressbooks found!");

                        // if verify string was specified, verify and abort if verification failed
                        if (!TextUtils.isEmpty(verifyTag) && !TextUtils.isEmpty(verifyTagNS))
                        {
                            // Passes the current user principal returned by the server, with the
                            // URL, to the verifier; a false result shows the CardDAV error and
                            // ends the thread without selecting books.
                            final String uid = davClient.getCurrentUserPrincipal();
                            final boolean verification;

                            verification = verifier.verify(AuthenticatorActivity.this, URI.create(url), uid);

                            if (!verification)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showCardDavErrorDialog();
                                    }
                                });

                                return;
                            }
                        }

                        // Zero books, or a null result, is reported as a network error rather than
                        // as an empty selection.
                        if (addressBooks != null && addressBooks.size() > 0)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    selectAddressBooks();
                                }
                            });
                        }
                        else
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    showNetworkErrorDialog();
                                }
                            });

                        }

                    }
                }
                catch (org.apache.http.client.ClientProtocolException e)
                {
                    // Protocol errors from the HTTP client are logged in short form and shown as a
                    // network error.
                    Log2.info(TAG, e.toString());
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            showNetworkErrorDialog();
                        }
                    });
                }
                catch (DavWrappedException e)
                {
                    // A DavWrappedException from any step is reported through onUnauthorized as a
                    // login error.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            onUnauthorized();
                        }
                    });
                }
                catch (HostnameMismatchException e)
                {
                    // Host name mismatches keep the certificate and set hostMismatch, which the
                    // SSL dialog uses when the user accepts the certificate.
                    serverCertificate = e.getCertificate();
                    hostMismatch = true;
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            showCertificateWarning();
                        }
                    });
                }
                catch (javax.net.ssl.SSLException e)
                {
                    Log2.error(TAG, "ssl error", e);

                    // check if this exception was thrown because the certificate is self-signed
                    Throwable e1 = e.getCause();
                    // Looks two levels down the cause chain: an SSLException caused by a
                    // CertificateException caused by a CertPathValidatorException with a path
                    // offers the first certificate in that path for acceptance. Every other shape
                    // of SSL failure becomes a network error.
                    if (e1 instanceof CertificateException)
                    {
                        e1 = e1.getCause();
                        if (e1 instanceof CertPathValidatorException)
                        {

                            CertPath certPath = ((CertPathValidatorException) e1).getCertPath();
                            if (certPath != null)
                            {
                                List<? extends Certificate> certificateChain = certPath.getCertificates();
                                serverCertificate = (X509Certificate) certificateChain.get(0);
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showCertificateWarning();
                                    }
                                });
                            }
                            else
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showNetworkErrorDialog();
                                    }
                                });
                            }
                        }
                        else
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    showNetworkErrorDialog();
                                }
                            });
                        }
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                showNetworkErrorDialog();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // Any other exception, including runtime errors from parsing the URL, ends as
                    // a network error after its stack trace is printed.
                    Log2.info(TAG, e.toString());
                    e.printStackTrace();
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            showNetworkErrorDialog();
                        }
                    });
                }

                finally
                {
                    try
                    {
                        // Runs on every exit, including the early return after a failed
                        // verification, so the setup log is closed before anyone reads it.
                        Log2.close();
                    }
                    catch (IOException e)
                    {
                        Log2.error(TAG, "couldn't close log file", e);
                    }
                }
            }
        };

        discoveryThread.start();
    }

    @Override
    public void onLookupFinished(String host, InetAddress address)
    {
        // Re-reads the field so that a lookup result is compared with the URL as it is now.
        final String url = getServerUrl();

        // Results are applied only when the looked-up host still equals the current URL's host. If
        // the user typed "a.example" and then "b.example", the late result for "a.example" is
        // ignored. A null address means the name did not resolve.
        if (address == null && !TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
        {
            showServerError(getString(R.string.error_could_not_find_server_name));
        }
        else if (!TextUtils.isEmpty(url) && host.equals(Uri.parse(url).getHost()))
        {
            resetErrorState();
        }
    }

    public boolean checkWizardHeader(CardDavSyncClient calConn) throws DavWrappedException, DavException
    {
        // An empty wizard_check_header resource disables the check, so every server passes.
        String wizardCheckHeader = getString(R.string.wizard_check_header);
        if (TextUtils.isEmpty(wizardCheckHeader))
        {
            return true;
        }
        // When the header is missing, a second look is taken only if throttleRequests returns
        // true; the server passes if the header is then present, and fails otherwise.
        if (calConn.getHeaderValue(wizardCheckHeader) == null)
        {
            if (calConn.throttleRequests() && calConn.getHeaderValue(wizardCheckHeader) != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Called when the user successfully logged in and selected the address books.
     */
    protected void finishLogin6()
    {
        Log2.info(TAG, "finishLogin()");

        String accountType = getString(R.string.account_type);
        String addressbookAuthority = getString(R.string.addressbook_authority);

        final Account account = new Account(accountName, accountType);

        Log2.info(TAG, "account created");

        // Full setup happens only for new accounts; an existing account only gets its password
        // replaced below.
        if (isNewAccount)
        {
            ContentValues ctv = new ContentValues();
            ctv.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
            ctv.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
            ctv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
            ctv.put(ContactsContract.Settings.SHOULD_SYNC, 1);
            // Adds a contacts settings row for the account with ungrouped contacts visible and
            // sync enabled.
            getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, ctv);

            // userData is the setupOptions Bundle itself, not a copy, so every key written below
            // also ends up in setupOptions and in the saved instance state.
            Bundle userData = setupOptions;

            userData.putString("URL", serverUrl);
            userData.putString("address_book_url", serverUrl);
            userData.putString("USER", userName);
            userData.putString("RO", Boolean.toString(readOnly));
            userData.putString("SYNCINTERVAL", getString(R.string.default_sync_interval));
            userData.putString("sync_im", "true");
            userData.putString("sync_relations", "true");
            userData.putString("socket_timeout", getString(R.string.default_socket_timeout));
            userData.putString("sync_phonetic_names", "true");
            userData.putString("authtoken_type", authTokenType.toString());
            if (trustedCertificate != null)
            {
                userData.putString("CERT", CertificateCodec.encode(trustedCertificate));
            }
            userData.putString("no_hostname_verification", Boolean.toString(noHostnameVerification));
            userData.putString("USER", userName);

            userData.putString("group_type", getString(R.string.group_type_default_value));

            if (Boolean.parseBoolean(setupOptions.getString("preemptive_auth")))
            {
                userData.putString("PREEMPTIVEAUTH", "true");
            }

            Log2.info(TAG, "add account");
            userData.putString("PERIODICSYNC", "true");

            // insert account into AccountManager
            this.accountManager.addAccountExplicitly(account, secret.toString(), userData);

            // After the account is created, the same settings are written again one by one with
            // setUserData, followed by the proxy and TLS options from setupOptions.
            this.accountManager.setUserData(account, "URL", serverUrl);
            this.accountManager.setUserData(account, "USER", userName);
            this.accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
            this.accountManager.setUserData(account, "SYNCINTERVAL", getString(R.string.default_sync_interval));
            this.accountManager.setUserData(account, "sync_im", "true");
            this.accountManager.setUserData(account, "sync_relations", "true");
            this.accountManager.setUserData(account, "socket_timeout", getString(R.string.default_socket_timeout));
            this.accountManager.setUserData(account, "sync_phonetic_names", "true");
            this.accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
            if (trustedCertificate != null)
            {
                String certString = CertificateCodec.encode(trustedCertificate);
                this.accountManager.setUserData(account, "CERT", certString);
            }
            this.accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostnameVerification));
            this.accountManager.setUserData(account, "USER", userName);

            if (Boolean.parseBoolean(setupOptions.getString("preemptive_auth")))
            {
                this.accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
            }

            Log2.info(TAG, "add account");
            this.accountManager.setUserData(account, "PERIODICSYNC", "true");

            // store PROXY settings
            this.accountManager.setUserData(account, "proxy_type", setupOptions.getString("proxy_type"));
            this.accountManager.setUserData(account, "http_proxy_host", setupOptions.getString("http_proxy_host"));

            // store PARANOID_TLS settings
            this.accountManager.setUserData(account, "paranoid_tls", setupOptions.getString("paranoid_tls"));

            // The password is set to the secret's string form. The periodic sync interval then
            // comes from default_sync_interval, which Integer.parseInt must be able to read as a
            // whole number.
            accountManager.setPassword(account, secret.toString());

            // init periodic sync
            PeriodicSyncHelper.addPeriodicSync(account, Integer.parseInt(getString(R.string.default_sync_interval)), Bundle.EMPTY);
        }
        else
        {
            // For an existing account, only the stored secret is refreshed; its settings and
            // periodic sync stay unchanged.
            this.accountManager.setPassword(account, secret.toString());
        }

        // An auth token is stored under the token type's string only when one exists.
        if (authToken != null)
        {
            accountManager.setAuthToken(account, authTokenType.toString(), authToken.toString());
        }

        // set syncable
        ContentResolver.setSyncAutomatically(account, addressbookAuthority, true);
        // The app's own address book authority is made syncable; the line below marks the platform
        // contacts authority as not syncable for this account.
        ContentResolver.setIsSyncable(account, addressbookAuthority, 1);

        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);

        Log2.info(TAG, "set sync auto");

        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

        ContactsManager manager = new ContactsManager(this, account);
        // Every discovered book is inserted, not only the selected ones. A book named "card" is
        // shown with the contacts authority's label instead. This loop requires addressBooks to be
        // non-null.
        for (String url : addressBooks.keySet())
        {
            String name = addressBooks.getString(url);
            if ("card".equals(name))
            {
                name = AuthorityUtils.getAuthorityLabel(this, ContactsContract.AUTHORITY);
            }
            // With a single book, both flags are true. With several, the first flag is false and
            // the second is true only for URLs in selectedAddressBooks.
            manager.insertAddressBook(url, name, addressBooks.size() == 1, addressBooks.size() == 1 || selectedAddressBooks.containsKey(url));
        }

        // The account name and type are returned both to the account authenticator caller and as
        // the activity result.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);

        Log2.info(TAG, "finish");

        Toast.makeText(this, R.string.account_created, Toast.LENGTH_LONG).show();

        // Shows the next-steps screen, whose message names the app and the authorities the account
        // now syncs, before this activity finishes.
        NextStepsActivity.launch(this, getString(R.string.next_steps_congrats),
                getString(R.string.next_steps_message, getString(R.string.app_name), buildAccountNamesText(this, account)), account);
        finish();
    }

    public void resetErrorState()
    {
        // Clears the server error and re-enables OK based only on the user name, matching
        // credentialsWatcher once the error is gone.
        serverInputLayout.setError(null);
        okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString()));
    }

    public void clickUseSsl(View view)
    {
        String url = serverUrlField.getText().toString().trim();
        boolean checked = sslCheckBox.isChecked();
        // If the user explicitely specified the scheme we will switch it
        // but not append anything because we have no idea which one the user wants here
        if (url.startsWith("http:") && checked)
        {
            serverUrlField.setText(url.replaceFirst("http:", "https:"));
        }
        else if (url.startsWith("https:") && !checked)
        {
            serverUrlField.setText(url.replaceFirst("https:", "http:"));
        }
        // the client certificate button is only visible if https is checked
        selectCertButton.setVisibility(checked && !useLegacyTls ? View.VISIBLE : View.GONE);
        // The header and remove button follow the same rule as the picker button: visible only
        // with https and without legacy TLS.
        findViewById(R.id.client_certificate_header).setVisibility(checked && !useLegacyTls ? View.VISIBLE : View.GONE);
        findViewById(R.id.remove_client_cert_button).setVisibility(checked && !useLegacyTls ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 1 is the account name screen, 2 is the address book picker and 3 is the
        // setup options screen.
        switch (requestCode)
        {
        // returning from GetAccountName activity
            case 1:
                if (resultCode == RESULT_OK)
                {
                    // The chosen account name replaces the proposed one; the result's "rw" flag
                    // can only make the account read-only, never writable again.
                    accountName = data.getStringExtra("aname");

                    // if not readonly already, get new value
                    readOnly = readOnly || data.getBooleanExtra("rw", false);

                    // Cancelling the naming step with several books reopens the picker, so the
                    // user can go back a step.
                    finishLogin6();
                }
                else
                {
                    // select new account name
                    if (addressBooks != null && addressBooks.size() > 1)
                    {
                        selectAddressBooks();
                    }
                    else
                    {
                        Bundle books = addressBooks;
                    }

                }
                break;
            // returning from SelectAddessBooks activity
            case 2:
                if (resultCode == RESULT_OK)
                {
                    // Each returned index is looked up in urls for the URL and in the returned
                    // names list for its name, which may have been edited in the picker. Both
                    // lists must be in the order built by selectAddressBooks.
                    selectedAddressBooks = new Bundle();
                    ArrayList<String> names = data.getStringArrayListExtra("names");
                    for (Integer key : data.getIntegerArrayListExtra("keys"))
                    {
                        String url2 = urls.get(key);
                        // The progress dialog is shown because onLoginSuccess starts by removing
                        // it.
                        selectedAddressBooks.putString(url2, names.get(key));
                    }

                    // set temporary progress dialog
                    showDialog(DIALOG_PROGRESS);

                    // do login and create account
                    onLoginSuccess();
                }
                break;
            // returning from setup Options
            case 3:
                if (resultCode == RESULT_OK)
                {
                    // The returned bundle replaces setupOptions entirely; it is what
                    // createProxyHost and finishLogin6 read next.
                    setupOptions = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
                }
                break;
        }
    }

    /**
     * Certificate pinned from the trusted_cert resource or accepted in the SSL dialog; it is
     * stored as the account's "CERT" and saved across restarts.
     */
    private X509Certificate trustedCertificate = null;
    /**
     * Set from the SSL dialog and stored as the account's "no_hostname_verification"; when true,
     * startDiscovery accepts any host name.
     */
    private boolean noHostnameVerification = false;
    /**
     * Records that the last certificate problem was a host name mismatch. It seeds
     * noHostnameVerification when the accepted certificate still verifies for the host.
     */
    private boolean hostMismatch = false;
    /**
     * Parallel lists of book paths and URLs at the same indices, built for the picker and resolved
     * by index in onActivityResult.
     */
    private ArrayList<String> summaries = new ArrayList<String>();
    private ArrayList<String> urls = new ArrayList<String>();
    /**
     * The certificate from the last failed TLS handshake; the SSL dialog displays it and, if the
     * user accepts, trusts it.
     */
    private X509Certificate serverCertificate;
    /**
     * Connection and account options edited in SetupOptionsActivity; it is also reused as the new
     * account's user data bundle in finishLogin6.
     */
    private Bundle setupOptions;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.accountManager = AccountManager.get(this);

        // load url, user name and password from intent
        Intent intent = getIntent();
        // The intent may pre-fill URL, account name, user name and password; a present account
        // name marks this as editing an existing account.
        serverUrl = intent.getStringExtra("url");

        accountName = intent.getStringExtra("accountname");
        userName = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        Bundle providerDefaults = intent.getBundleExtra("defaults");
        if (providerDefaults != null)
        {
            String providerName = providerDefaults.getString("provider_name");
            if (!TextUtils.isEmpty(providerName))
            {
                setTitle(getString(R.string.login_title_generic, providerName));
            }

        }

        isNewAccount = (accountName == null);
        // The intent data URI is the auth token type; onOkClick re-reads it on API 14 and later,
        // and its scheme picks the kind of secret.
        authTokenType = intent.getData();

        setContentView(R.layout.authenticate);

        TextView needHelp = (TextView) findViewById(R.id.btn_need_help);
        if (needHelp != null)
        {
            needHelp.setMovementMethod(LinkMovementMethod.getInstance());
            needHelp.setText(Html.fromHtml(getString(R.string.need_help)));
        }

        // get pointers to UI elements
        serverInputLayout = (TextInputLayout) findViewById(R.id.server_input_layout);
        serverUrlField = (EditText) findViewById(R.id.server);
        sslCheckBox = (CheckBox) findViewById(R.id.ssl);
        usernameField = (EditText) findViewById(R.id.username_edit);
        passwordField = (EditText) findViewById(R.id.password_edit);

        // A preset URL sets the SSL box from its scheme and hides the client certificate controls;
        // the scheme must be present, since its value is read without a null check.
        if (!TextUtils.isEmpty(serverUrl))
        {
            // we have a URL and probably don't want to show the URL entry part
            URI serverUri = URI.create(serverUrl);
            sslCheckBox.setChecked(serverUri.getScheme().startsWith("https"));
            serverUrlField.setText(serverUrl);

            // Editing an existing account locks the URL and the SSL choice, so only the
            // credentials can change.
            if (!isNewAccount)
            {
                // don't allow changes
                serverUrlField.setEnabled(false);
                sslCheckBox.setEnabled(false);
            }

            // remove certificate button for now.
            ((Button) findViewById(R.id.select_client_cert_button)).setVisibility(View.GONE);
            findViewById(R.id.remove_client_cert_button).setVisibility(View.GONE);
            findViewById(R.id.client_certificate_header).setVisibility(View.GONE);

            // Provider defaults with a name and hide_url "true" hide all URL entry widgets. Since
            // serverInputLayout then becomes GONE, no host lookup or URL watcher is set up further
            // down.
            if (providerDefaults != null && !TextUtils.isEmpty(providerDefaults.getString("provider_name"))
                    && Boolean.parseBoolean(providerDefaults.getString("hide_url")))
            {
                // don't show server URL input, if "provider_name" is set and "hide_url" is true
                serverUrlField.setVisibility(View.GONE);
                findViewById(R.id.server_url).setVisibility(View.GONE);
                sslCheckBox.setVisibility(View.GONE);
                findViewById(R.id.btn_need_help).setVisibility(View.GONE);

                serverInputLayout.setVisibility(View.GONE);

                TextView signUp = (TextView) findViewById(R.id.btn_sign_up);
                String signUpLink = intent.getStringExtra("sign_up_link");

                // The sign-up link appears only when the intent supplies a non-empty
                // "sign_up_link".
                if (signUp != null && !TextUtils.isEmpty(signUpLink))
                {
                    // provide a sign up link, if there is one
                    signUp.setMovementMethod(LinkMovementMethod.getInstance());
                    signUp.setText(Html.fromHtml(getString(R.string.account_setup_sign_up, providerDefaults.getString("provider_name"), signUpLink)));
                    signUp.setVisibility(View.VISIBLE);
                }
            }
        }

        usernameField.setText(userName);
        passwordField.setText(password);

        // check, if we have a certificate to pin
        String certString = getString(R.string.trusted_cert);
        // A non-empty trusted_cert resource pins that certificate. A decode failure is logged and
        // leaves no pinned certificate.
        if (!TextUtils.isEmpty(certString))
        {
            try
            {
                trustedCertificate = CertificateCodec.decode(certString);
            }
            catch (Exception e)
            {
                Log2.error(TAG, "could not decode certificate");
            }
        }

        // Restored values override those from the intent, so a recreated activity continues the
        // step it was on with the same secret, books and options. The secret and token are
        // re-initialized with this context after unparcelling.
        if (savedInstanceState != null)
        {

            // restore instance state
            urls = savedInstanceState.getStringArrayList("_urls");
            summaries = savedInstanceState.getStringArrayList("_descriptions");
            clientCertAlias = savedInstanceState.getString("_alias");
            accountName = savedInstanceState.getString("_accountname");
            authTokenType = savedInstanceState.getParcelable("_at");
            authToken = savedInstanceState.getParcelable("_authtoken");
            hostMismatch = savedInstanceState.getBoolean("_HostMismatch");
            userName = savedInstanceState.getString("_username");
            if (authToken != null)
                authToken.initialize(this);
            secret = savedInstanceState.getParcelable("_secret");
            if (secret != null)
                secret.initialize(this);
            serverUrl = savedInstanceState.getString("murl");
            readOnly = savedInstanceState.getBoolean("_ro");
            addressBooks = savedInstanceState.getBundle("_addressbooks");
            selectedAddressBooks = savedInstanceState.getBundle("absbundle");

            setupOptions = savedInstanceState.getBundle("_options");
            trustedCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));
            noHostnameVerification = savedInstanceState.getBoolean("_noHostVerification");
        }
        // default values
        else
        {
            // The same bundle as providerDefaults, so provider keys such as provider_name also
            // become setup options.
            setupOptions = intent.getBundleExtra("defaults");
            if (setupOptions == null)
            {
                setupOptions = new Bundle();
            }
            // Proxy settings are always reset to the app's default type; only a non-empty
            // "http_proxy" extra switches them to a custom proxy with that host.
            setupOptions.putString("http_proxy_host", null);
            setupOptions.putString("proxy_type", getString(R.string.default_proxy_type));
            if (intent.getStringExtra("http_proxy") != null)
            {
                String proxy = intent.getStringExtra("http_proxy");
                if (!TextUtils.isEmpty(proxy))
                {
                    setupOptions.putString("http_proxy_host", proxy);
                    setupOptions.putString("proxy_type", "custom_http_proxy");
                }
            }
            // Preemptive auth and paranoid TLS keep values supplied in the defaults and fall back
            // to the resource default and "false".
            if (!setupOptions.containsKey("preemptive_auth"))
            {
                setupOptions.putString("preemptive_auth", getString(R.string.wizard_preemptive_auth));
            }
            if (!setupOptions.containsKey("paranoid_tls"))
            {
                setupOptions.putString("paranoid_tls", "false");
            }
        }

        // An initial lookup runs 100 ms after creation for any pre-filled URL, posted with the
        // handler itself as token like all later lookups.
        if (serverInputLayout.getVisibility() != View.GONE)
        {
            // run the host lookup with a delay
            handler.postAtTime(hostLookupRunnable, handler, SystemClock.uptimeMillis() + 100);
            // Typing an explicit scheme keeps the SSL box and the certificate controls in step
            // with the URL.
            serverUrlField.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    String url = serverUrlField.getText().toString();

                    if (url.startsWith("https:"))
                    {
                        sslCheckBox.setChecked(true);
                        selectCertButton.setVisibility(!useLegacyTls ? View.VISIBLE : View.GONE);
                        findViewById(R.id.client_certificate_header).setVisibility(!useLegacyTls ? View.VISIBLE : View.GONE);
                        findViewById(R.id.remove_client_cert_button).setVisibility(!useLegacyTls ? View.VISIBLE : View.GONE);
                    }
                    else if (url.startsWith("http:"))
                    {
                        sslCheckBox.setChecked(false);
                        selectCertButton.setVisibility(View.GONE);
                        findViewById(R.id.client_certificate_header).setVisibility(View.GONE);
                        findViewById(R.id.remove_client_cert_button).setVisibility(View.GONE);
                    }

                    // Cancels pending lookups posted with the handler as token, leaving other
                    // posted runnables alone, then schedules a new one. Each keystroke restarts a
                    // 1500 ms wait, or 100 ms after a failed lookup, so "dav.example.org" typed
                    // quickly is looked up once.
                    handler.removeCallbacksAndMessages(handler);
                    // wait for 1500 ms after last key stroke or 100 ms if the host lookup for this URL has previously failed
                    handler.postAtTime(hostLookupRunnable, handler, SystemClock.uptimeMillis() + (hostLookupFailed ? 100 : 1500));
                }
            });
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // Legacy TLS hides the client certificate controls; removeCertButton is left unassigned in
        // this branch.
        if (useLegacyTls)
        {
            // hide client certificate button for legacy TLS
            selectCertButton = (Button) findViewById(R.id.select_client_cert_button);
            selectCertButton.setVisibility(View.GONE);
            findViewById(R.id.remove_client_cert_button).setVisibility(View.GONE);
            findViewById(R.id.client_certificate_header).setVisibility(View.GONE);
        }
        else
        {
            // use the supplied client certificate alias or show "none"
            selectCertButton = (Button) findViewById(R.id.select_client_cert_button);
            // The label shows a restored alias, or the "none" text when there is no alias.
            selectCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(R.string.ssl_client_certificate_none) : clientCertAlias);
            removeCertButton = (ImageButton) findViewById(R.id.remove_client_cert_button);
            removeCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));

            removeCertButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log2.debug(TAG, "on drop");
                    clientCertAlias = null;
                    Button btn = (Button) findViewById(R.id.select_client_cert_button);
                    btn.setText(R.string.ssl_client_certificate_none);
                    removeCertButton.setEnabled(false);
                }
            });
        }

        // OK starts enabled only when the user name field already has text.
        okButton = findViewById(R.id.ok_button);
        okButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString()));

        // Both fields share credentialsWatcher, so editing either one re-runs the same enable
        // check.
        usernameField.addTextChangedListener(credentialsWatcher);
        passwordField.addTextChangedListener(credentialsWatcher);

        TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
        if (privacyPolicy != null)
        {
            privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Set when the last lookup found no usable host; it shortens the typing delay to 100 ms so a
     * corrected URL is checked quickly.
     */
    private boolean hostLookupFailed = false;

    private Runnable hostLookupRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String host = null;
            // Three outcomes of getServerUrl: null means rejected input and shows an error, an
            // empty string clears the error state, and anything else is parsed for a host.
            final String url = getServerUrl();
            if (url != null && url.length() > 0)
            {
                try
                {
                    // A URL with a host clears the error and starts an asynchronous address lookup
                    // that reports back to onLookupFinished.
                    host = URI.create(url).getHost();
                    if (host != null)
                    {
                        hostLookupFailed = false;
                        resetErrorState();

                        // perform lookup in background and invoke display method directly
                        Log2.verbose(TAG, "looking up host: " + host);
                        new AddressLookupTask(AuthenticatorActivity.this).execute(host);
                    }
                    else
                    {
                        // A URL without a host, or one that URI.create rejects, is shown as
                        // invalid and shortens the next lookup delay.
                        showServerError(getString(R.string.error_invalid_address));
                        hostLookupFailed = true;
                    }
                }
                catch (Exception e)
                {
                    // something went wrong, show error
                    showServerError(getString(R.string.error_invalid_address));
                    hostLookupFailed = true;
                }
            }
            else if (url != null)
            {
                // we have an empty URL, reset
                resetErrorState();
            }
            else
            {
                // the URL is invalid
                showServerError(getString(R.string.error_invalid_address));
                hostLookupFailed = true;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The progress dialog can be cancelled; once discovery has started, cancelling
            // interrupts its thread and closes the whole setup.
            case DIALOG_PROGRESS:
                ProgressDialog pworkaround = new ProgressDialog(this);
                pworkaround.setMessage(getString(R.string.dlg_wait_for_verification));
                pworkaround.setIndeterminate(true);
                pworkaround.setCancelable(true);
                pworkaround.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (discoveryThread != null)
                        {
                            discoveryThread.interrupt();
                            finish();
                        }
                    }
                });
                return pworkaround;
            case DIALOG_NETWORKERROR:
            case DIALOG_LOGIN_ERROR:
            case DIALOG_CARDDAV_ERROR:
            case DIALOG_INVALID_ADDRESS:
                // The four plain error alerts share one builder; the message comes from
                // getErrorMessageId, and OK only dismisses.
                return new AlertDialog.Builder(AuthenticatorActivity.this).setTitle(getString(R.string.dlg_error))
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(getErrorMessageId(id)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).setNeutralButton(R.string.show_log, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Reads the whole setup log into memory in 64 KiB chunks until read
                            // returns zero or less, then posts it as a shareable notification with
                            // a send button. A missing log only prints a stack trace.
                            InputStream is = Log2.openLogFile(AuthenticatorActivity.this, "1-setup.log");
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            byte[] buffer = new byte[65536];
                            int read = is.read(buffer, 0, buffer.length);
                            while (read > 0)
                            {
                                bs.write(buffer, 0, read);
                                read = is.read(buffer, 0, buffer.length);
                            }
                            is.close();
                            BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);
                            builder.setTitle("Log " + "1-setup.log");
                            builder.setMessage(bs.toString());
                            builder.setShowSendButton(true);
                            builder.setShareable(true);
                            builder.showNotification(false);

                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).create();

            case DIALOG_SSL_ERROR:
                // The message shows the subject, issuer and fingerprint of the offending
                // certificate, or a fixed text when none was captured.
                String msgString = (serverCertificate != null ? describeCertificate(serverCertificate)
                        : "Could not retrieve certificate.");
                return new AlertDialog.Builder(AuthenticatorActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.dlg_warning)).setMessage(getString(R.string.dlg_ssl_error) + msgString)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accepting trusts the certificate for this session and saves it into the
                        // app's TrustStore, then runs discovery again with the same URL and user
                        // name.
                        removeDialog(DIALOG_SSL_ERROR);
                        // add certificate to local store and try again
                        showDialog(DIALOG_PROGRESS);
                        trustedCertificate = serverCertificate;
                        try
                        {
                            trustedCertificate = serverCertificate;
                            new TrustStore(AuthenticatorActivity.this).addCertificate(serverCertificate).save();
                            try
                            {
                                // If the certificate verifies for the current URL's host, host
                                // name checks are disabled only if the failure had been a
                                // mismatch; if verification throws, they are disabled regardless.
                                // TrustStore failures only print stack traces, and discovery still
                                // restarts.
                                SSLSocketFactory.DEFAULT_VERIFIER.verify(Uri.parse(getServerUrl()).getHost(), serverCertificate);
                                noHostnameVerification = hostMismatch;
                            }
                            catch (SSLException e)
                            {
                                noHostnameVerification = true;
                            }
                        }
                        catch (KeyStoreException e)
                        {
                            e.printStackTrace();
                        }
                        catch (final NoSuchAlgorithmException e)
                        {
                            e.printStackTrace();
                        }
                        catch (final CertificateException e)
                        {
                            e.printStackTrace();
                        }
                        catch (final FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                        }

                        startDiscovery(serverUrl, userName, password);
                    }

                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();

            case DIALOG_LOGIN_ERROR_ICLOUD:
                TextView vTextView = new TextView(AuthenticatorActivity.this);
                vTextView.setText(Html.fromHtml(getString(getErrorMessageId(id))));
                vTextView.setMovementMethod(LinkMovementMethod.getInstance());
                // Builds 8 density-independent pixels of padding; for example, a density of 2.0
                // gives 16 pixels on each side of the HTML message.
                int vPadd = (int) (8 * getResources().getDisplayMetrics().density);
                vTextView.setPadding(vPadd, vPadd, vPadd, vPadd);
                return new AlertDialog.Builder(AuthenticatorActivity.this).setTitle(getString(R.string.dlg_error))
                        .setIcon(android.R.drawable.ic_dialog_alert).setView(vTextView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).setNeutralButton(R.string.show_log, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            InputStream is = Log2.openLogFile(AuthenticatorActivity.this, "1-setup.log");
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            byte[] buffer = new byte[65536];
                            int read = is.read(buffer, 0, buffer.length);
                            while (read > 0)
                            {
                                bs.write(buffer, 0, read);
                                read = is.read(buffer, 0, buffer.length);
                            }
                            is.close();
                            BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);
                            builder.setTitle("Log " + "1-setup.log");
                            builder.setMessage(bs.toString());
                            builder.setShowSendButton(true);
                            builder.setShareable(true);
                            builder.showNotification(false);

                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).create();

            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.account_setup_menu, menu);
        return true;
    }

    public void onOkClick(View view)
    {

        // set up authenticator

        if (isNewAccount)
        {
            // A new account takes its URL and user name from the fields. An existing account keeps
            // the ones from the intent or saved state, because those fields are locked.
            String url = getServerUrl();
            if (url == null)
            {
                Log2.debug(TAG, "invalid url: " + url);
                showDialog(DIALOG_INVALID_ADDRESS);
                return;
            }
            else
            {
                serverUrl = url;
            }
            // The password is always re-read, so an edited password is used for both new and
            // existing accounts.
            userName = usernameField.getText().toString().trim();
        }
        // In case the password has been changed
        password = passwordField.getText().toString();
        // Missing user name or URL stops silently; an empty server field reaches this check as an
        // empty URL.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(serverUrl))
        {
            return;
        }
        showDialog(DIALOG_PROGRESS);

        // iCloud contacts URLs always use the "mmeauthtoken:" token type with plain user
        // credentials and no realm.
        if (serverUrl.startsWith("https://contacts.icloud.com"))
        {
            authTokenType = Uri.parse("mmeauthtoken:");
            secret = new UserCredentialsSecret(this, userName, password, null);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                authTokenType = getIntent().getData();

                // A "password:" token type uses user credentials; any other type uses a client
                // certificate secret with the chosen alias. Both take the realm from the type's
                // fragment parameters.
                if (authTokenType.toString().startsWith("password:"))
                {
                    secret = new UserCredentialsSecret(this, userName, password, new FragmentParameters(authTokenType.getFragment()).getValue("realm"));
                }
                else
                {
                    // use client certificate
                    secret = new ClientCertSecret(this, userName, password, clientCertAlias, new FragmentParameters(authTokenType.getFragment())
                            .getValue("realm"));
                }
            }
            else
            {
                // Below API 14, password authentication is always used, regardless of the intent
                // data.
                authTokenType = Uri.parse("password:");
                secret = new UserCredentialsSecret(this, userName, password, new FragmentParameters(authTokenType.getFragment()).getValue("realm"));
            }
        }

        Log2.debug(TAG, "checking url " + serverUrl);

        // run discovery
        startDiscovery(serverUrl, userName, password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // item selection
        if (item.getItemId() == R.id.account_setup_options)
        {
            // The current options go to the setup options screen; its result arrives as request
            // code 3 and replaces setupOptions.
            Intent intent = new Intent(this, SetupOptionsActivity.class);
            intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", setupOptions);
            startActivityForResult(intent, 3);
            return true;
        }
        else if (item.getItemId() == R.id.about)
        {
            // The about screen shows the bundled about.html asset with a single dismiss button.
            InfoBuilder ib = new InfoBuilder(this);
            ib.setDefaultTitle();
            ib.addContent(InfoBuilder.ContentBuilder.forAsset("about.html"));
            ib.addButton(InfoBuilder.ButtonBuilder.forTitleId(R.string.dismiss));
            ib.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPickClientCert(View view)
    {
        String url = getServerUrl();

        // The previous alias is cleared before the chooser opens. Host and port come from the
        // current URL, with a port of -1 when there is no URL or no explicit port.
        clientCertAlias = null;
        String hostname = null;
        int port = -1;

        if (url != null)
        {
            Uri u = Uri.parse(url);
            hostname = u.getHost();
            port = u.getPort();
        }

        // The chooser offers RSA and DSA keys. A null alias, for example after cancelling, brings
        // back the "none" label and disables the remove button.
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback()
        {
            @Override
            public void alias(String alias)
            {
                // The alias callback may arrive off the UI thread, so the field is set here and
                // the buttons are updated in a runnable posted to handler.
                clientCertAlias = alias;
                // update the UI on the main thread
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        selectCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(R.string.ssl_client_certificate_none) : clientCertAlias);
                        removeCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));
                    }
                });
            }
        }, new String[] { "RSA", "DSA" }, null, hostname, port, null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the plain error alerts, the message view is made to follow links; with no break,
        // control falls through so the superclass also prepares every dialog id.
        switch (id)
        {
        // make sure links inside the dialog are shown properly.
            case DIALOG_NETWORKERROR:
            case DIALOG_LOGIN_ERROR:
            case DIALOG_CARDDAV_ERROR:
            case DIALOG_INVALID_ADDRESS:
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                if (message != null)
                {
                    message.setMovementMethod(LinkMovementMethod.getInstance());
                    message.setLinksClickable(true);
                }
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves under the same keys onCreate restores, including the parallel url lists needed to
        // resolve picker results after a restart.
        super.onSaveInstanceState(outState);

        // store my state
        outState.putStringArrayList("_urls", urls);
        outState.putStringArrayList("_descriptions", summaries);
        outState.putString("murl", serverUrl);
        outState.putString("_alias", clientCertAlias);
        outState.putString("_accountname", accountName);
        outState.putParcelable("_at", authTokenType);
        outState.putParcelable("_secret", secret);
        outState.putParcelable("_authtoken", authToken);
        outState.putBoolean("_ro", readOnly);
        outState.putBundle("_addressbooks", addressBooks);
        outState.putBundle("absbundle", selectedAddressBooks);
        outState.putBoolean("_noHostVerification", noHostnameVerification);
        outState.putBundle("_options", setupOptions);
        outState.putBoolean("_HostMismatch", hostMismatch);
        outState.putString("_username", userName);
        // The pinned or accepted certificate is saved in encoded form only when one exists.
        if (trustedCertificate != null)
        {
            outState.putString("_cert", CertificateCodec.encode(trustedCertificate));
        }
    }

    @Override
    public void startActivity(Intent intent)
    {

        // Intents whose data URI uses the "asset" scheme, such as links in this screen's HTML
        // text, are limited to this app's package so they resolve inside the app.
        Uri data = intent.getData();
        if (data != null && "asset".equals(data.getScheme()))
        {

            intent.setPackage(getPackageName());

        }

        super.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options)
    {

        // Same package restriction for the overload that takes launch options.
        Uri data = intent.getData();
        if (data != null && "asset".equals(data.getScheme()))
        {

            intent.setPackage(getPackageName());

        }

        super.startActivity(intent, options);
    }
}
