/*
 * Drives the account setup screen for a CalDAV sync account: it checks the server URL as the user
 * types, builds a secret from the entered credentials, discovers calendar collections on a
 * background thread and finally registers an Android account with calendars and task lists. URL
 * checks are debounced through the shared handler and end in an asynchronous host lookup that
 * reports back through onLookupFinished. onOkClick must set secret and authTokenType before
 * startDiscovery runs; its thread fills calendarResources and the parallel name, URL, color and
 * summary lists and posts every UI step back through handler. Results then pass through the
 * calendar selection activity, optionally the account name activity, and end in finishLogin2,
 * whose result finish hands to the account authenticator.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.info.InfoBuilder;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.tools.AddressLookupTask;
import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.calendarsync.CalendarStore;
import org.dmfs.carddav.authenticator.UrlMapper;
import org.dmfs.caldav.lib.AppResources;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.SSLSocketFactory;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.Privileged;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.log.Log2;
import org.dmfs.oauth2.FragmentParameters;
import org.dmfs.sync2.PeriodicSyncHelper;
import org.dmfs.tasks.TaskListStore;
import org.dmfs.webcal.WebCalResource;


/**
 * Activity which displays login screen to the user.<br/>
 * <br/>
 * You can provide following intent's extras:<br/>
 * <b>url</b> (String, optional): URL to the server, which you want to use for authentication. If it's provided the url EditText will be filled up with it.<br/>
 * <b>username</b> (String, optional): Username, which you want to use at authentication on the server. If it's provided together with an url the password
 * EditText will be focused.<br/>
 */
public class AuthenticatorActivity extends AppCompatActivity implements AddressLookupTask.LookupListener
{
    /**
     * Default calendar colors.
     */
    public final static int[] CALENDAR_COLORS = {
            -1499549,
            -769226,
            -43230,
            -26624,
            -16121,
            -5317,
            -3285959,
            -7617718,
            -11751600,
            -16738680,
            -16728876,
            -16537100,
            -14575885,
            -12627531,
            -10011977,
            -6543440,
            -5434281,
            -3790808,
            -2604267,
            -1086464,
            -28928,
            -415707,
            -6382300,
            -11171025,
            -13730510,
            -16750244,
            -16743537,
            -16615491,
            -15374912,
            -14142061,
            -12245088,
            -9823334
    };

    /**
     * Tag for the log.
     */
    private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

    /**
     * The pattern to parse ip addresses.
     */
    private final static Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+\\.)0*([0-9]+)");
    /**
     * The pattern to parse mailto URIs.
     */
    private final static Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

    /**
     * Indicates, whether this platform supports client certificates at all.
     */
    public final static boolean noClientCertSupport = android.os.Build.VERSION.SDK_INT < 14 || android.os.Build.VERSION.SDK_INT == 16;

    /**
     * Username used for discovery and account naming; taken from the intent extra in onCreate, and
     * for new accounts replaced in onOkClick by the trimmed content of the username field.
     */
    private String username;
    private String password;
    /**
     * Normalized server URL: the intent's "url" extra at start, and for new accounts the value
     * getServerUrl returns when OK is pressed. Discovery, account naming and the stored HOST user
     * data all read this field rather than the edit field.
     */
    private String serverUrl;
    /**
     * Uri whose string form picks the secret kind: onOkClick treats a "password:" prefix as user
     * credentials and anything else as a client certificate login, and reads a realm from its
     * fragment. Its string also selects the SecretStore during discovery and is stored as
     * "authtoken_type".
     */
    private Uri authTokenType;
    /**
     * KeyChain alias chosen in onPickClientCert; null or empty means no client certificate. It
     * only reaches a secret when authTokenType does not start with "password:".
     */
    private String clientCertAlias;
    /**
     * Secret built in onOkClick; discovery gets server settings from it and finishLogin2 stores
     * its toString() as the account password. It is parcelled across recreation and re-initialized
     * with this activity on restore.
     */
    private StoredSecret secret;
    private AuthToken authToken;
    /**
     * Null for new accounts until discovery or handleLoginSuccess fills it; discovery may take it
     * from a mailto collection URL, handleLoginSuccess derives it from username otherwise, and the
     * account name activity may replace it.
     */
    private String accountName;

    /**
     * Resources found by discovery. After discovery drops unsupported ones, index i here lines up
     * with index i of calendarUrls, calendarNames, calendarColors and calendarSummaries, which
     * finishLogin2 relies on when it checks selectedCalendars.contains(i).
     */
    private List<AbstractCalendarResource> calendarResources;
    private View okButton;
    /**
     * True when the intent carried no "accountname" extra. For existing accounts the URL field is
     * disabled, onOkClick only rereads the password, and finishLogin2 skips account and calendar
     * creation.
     */
    private boolean isNewAccount;
    private EditText serverEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox sslCheckBox;
    private TextInputLayout serverInputLayout;
    private ImageButton removeCertButton;
    private Button clientCertButton;
    private AccountManager accountManager;
    /**
     * The running discovery thread; cancelling the progress dialog interrupts it and finishes the
     * activity.
     */
    private Thread loginThread = null;
    /**
     * Created with the activity on the UI thread, so runnables posted from the discovery thread
     * and the KeyChain callback run there. The handler object itself is used as the token for
     * scheduled URL checks, so removeCallbacksAndMessages(handler) drops only those checks and not
     * the discovery result posts, which carry no token.
     */
    private Handler handler = new Handler();
    /**
     * Set when the last URL check failed; the URL watcher then reschedules the next check after
     * 100 ms instead of 1500 ms so the error clears quickly once the input becomes valid.
     */
    private boolean invalidAddress = false;
    /**
     * Account-wide read-only flag stored as "RO"; it is OR-ed with the "rw" result of the account
     * name activity and passed to that activity as "romessage".
     */
    private boolean readOnly = false;
    /**
     * Becomes false when the calendar selection activity reports changed colors or names;
     * finishLogin2 then stores "sync_color_and_name" as "false" so later syncs do not overwrite
     * the user's edits.
     */
    private boolean updateColorOrName = true;
    /**
     * Setup options as strings; every flag is read with Boolean.parseBoolean, so a missing key or
     * null value counts as false. Filled with defaults in onCreate, replaced by the options
     * activity result and saved across recreation.
     */
    private Bundle options;
    /**
     * Certificate the user accepted in the SSL warning dialog (or the trusted_cert resource when
     * storing it fails); discovery passes it to the client and finishLogin2 stores its encoding as
     * "CERT".
     */
    private X509Certificate trustedCertificate = null;
    /**
     * Certificate taken from the last SSL failure; dialog 5 describes it and, when accepted, it is
     * saved to the TrustStore.
     */
    private X509Certificate sslCertificate;
    /**
     * When true, discovery installs a hostname verifier that accepts any host, and finishLogin2
     * stores the flag as "no_hostname_verification".
     */
    private boolean noHostVerification = false;
    /**
     * Reset at the start of every discovery run and set only when the client throws
     * HostnameMismatchException; the SSL dialog uses it to decide noHostVerification.
     */
    private boolean hostMismatch = false;
    /**
     * calendarNames, calendarUrls, calendarSummaries and calendarColors hold one entry per
     * supported resource in the same order; selectedCalendars holds indices into them as returned
     * by the selection activity.
     */
    private ArrayList<String> calendarNames = new ArrayList<String>();
    private ArrayList<String> calendarUrls = new ArrayList<String>();
    private ArrayList<String> calendarSummaries = new ArrayList<String>();
    private ArrayList<Integer> selectedCalendars = new ArrayList<Integer>();
    private ArrayList<Integer> calendarColors = new ArrayList<Integer>();
    /**
     * First principal URL reported by the client during discovery, or null if none was reported.
     */
    private String userPrincipalUrl = null;
    /**
     * Set in onCreate from the authenticator intent extra; finish() answers it once and then
     * clears it.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;
    /**
     * Result handed to the authenticator response in finish(); while it stays null, finish()
     * reports cancellation instead.
     */
    private Bundle resultBundle = null;

    /**
     * Sets the result for this login attempt.
     */
    public final void setResultBundle(Bundle result)
    {
        // finishLogin2 passes the result intent's extras here just before finishing, so the
        // authenticator caller learns the new account name and type.
        resultBundle = result;
    }

    /**
     * A TextWatcher which enables the OK button if the user has input some name and the server url check has not failed.
     */
    private final TextWatcher fieldWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // nothing to do

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // nothing to do

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Shared by the username and password fields, yet only a non-empty username and the
            // absence of a URL error enable OK; an empty password does not disable it.
            okButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()) && serverInputLayout.getError() == null);
        }
    };

    /**
     * A Runnable to check the server url.
     */
    private Runnable checkHostRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // getServerUrl returns null for text that fails validation and "" for an empty field,
            // so the three branches below handle invalid, non-empty and empty input.
            String host = getServerUrl();
            if (host == null)
            {
                showUrlError(getString(AppResources.StringResources.error_invalid_address));
                invalidAddress = true;
            }
            else if (host.length() > 0)
            {
                try
                {
                    // URI.create throws IllegalArgumentException on malformed text, which the
                    // catch below turns into the same invalid-address error as a missing host.
                    host = URI.create(host).getHost();
                    if (host != null)
                    {
                        invalidAddress = false;
                        clearUrlError();
                        Log2.verbose(TAG, "looking up host: " + host);
                        // The lookup runs asynchronously; onLookupFinished compares the looked-up
                        // name with the host of the current text, so a lookup for text the user
                        // has since changed is ignored.
                        new AddressLookupTask(AuthenticatorActivity.this).execute(host);
                    }
                    else
                    {
                        showUrlError(getString(AppResources.StringResources.error_invalid_address));
                        invalidAddress = true;
                    }
                }
                catch (Exception e)
                {
                    showUrlError(getString(AppResources.StringResources.error_invalid_address));
                    invalidAddress = true;
                }
            }
            else
            {
                // An empty field is not an error; only the error marker is removed and the OK
                // button follows the username.
                clearUrlError();
            }
        }
    };

    /**
     * Construct a human readable string which describes a certificate.
     * 
     * @param certificate
     *            the certificate to describe.
     * @return the human readable description.
     */
    private String describeCertificate(X509Certificate certificate)
    {
        // Builds subject CN, issuer CN and SHA-1 fingerprint, separated by blank lines, each after
        // its localized label; a null certificate yields an empty string.
        return certificate != null ? (getString(AppResources.StringResources.ssl_subject) + getCommonName(certificate.getSubjectX500Principal()) + "\n\n"
                + getString(AppResources.StringResources.ssl_issuer) + getCommonName(certificate.getIssuerX500Principal()) + "\n\n"
                + getString(AppResources.StringResources.ssl_sha1_fingerprint) + getFingerprint(certificate)) : "";
    }

    /**
     * Get the common name of a subject provided as {@link X500Principal}.
     * 
     * @param subject
     *            The subject.
     * @return The common name of the subject or an empty string, if there was no common name.
     */
    private String getCommonName(X500Principal subject)
    {
        /*
         * Get the common name(s).
         */
        String commonName = "";

        // getName() returns the distinguished name as comma-separated attributes. Every part
        // starting with CN= in one of three spellings contributes the text after its first three
        // characters, so "CN=host,O=Org" yields "host" and several CN parts are concatenated
        // without a separator.
        String name = subject.getName();

        for (String part : name.split(","))
        {
            if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
            {
                commonName += part.substring(3);
            }
        }

        return commonName;
    }

    /**
     * Get a sha1 fingerprint of the provided certificate.
     * 
     * @param certificate
     *            The certificate to fingerprint.
     * @return The fingerprint as hex string separated with colons.
     */
    private String getFingerprint(X509Certificate certificate)
    {
        // Digests the DER encoding with SHA1 and formats the bytes as hex joined by colons; any
        // exception, including a failing getEncoded(), yields an empty string.
        try
        {
            /*
             * Get the SHA1 fingerprint.
             */
            byte[] sha1 = CertificateCodec.digest("SHA1", certificate.getEncoded());
            return CertificateCodec.toHex(":", sha1);
        }
        catch (Exception e)
        {
            return "";
        }

    }

    /**
     * Retrieve the error message for the given dialog id.
     * 
     * @param id
     *            The id of the dialog to show.
     * @return The respective error message.
     */
    private String getErrorMessage(int id)
    {
        // Maps the error dialog ids used by onCreateDialog to HTML messages: 2 network, 3 login, 4
        // CalDAV or no calendars, 6 invalid address, 7 the long login help. Ids 1 and 5 are not
        // error dialogs and get null.
        switch (id)
        {
        case 2:
            return getString(AppResources.StringResources.dlg_network_error);
        case 3:
            return getString(AppResources.StringResources.dlg_login_error);
        case 4:
            return getString(AppResources.StringResources.dlg_caldav_error);
        case 6:
            return getString(AppResources.StringResources.dlg_invalid_address);
        case 7:
            return getString(AppResources.StringResources.dlg_login_error_icloud);
        }

        return null;

    }

    /**
     * Creates the account, returns the result to the caller and finishes the activity.
     */
    protected void finishLogin2()
    {
        // Reached from handleLoginSuccess, from the account name activity result, or directly from
        // showUnauthorizedDialog for existing accounts; it must run on the UI thread because it
        // shows a toast and starts an activity.
        Log2.info(TAG, "finishLogin()");

        /*
         * Determine whether a tasks provider is installed and we can sync tasks.
         */
        final boolean supportsTasks = isTasksProviderInstalled(this);
        /*
         * Determine whether we can sync calendars.
         */
        final boolean supportsCalendars = isCalendarSyncAvailable(this);

        // Null when no tasks provider is installed; every later use is guarded by supportsTasks.
        final String tasksAuthority = supportsTasks ? getTasksAuthority(this) : null;

        // create account
        Account account = new Account(accountName, getString(AppResources.StringResources.account_type));
        Log2.info(TAG, "account created");

        // Only new accounts get user data, calendars and task lists; existing accounts only
        // receive the password, proxy settings and sync settings below.
        if (isNewAccount)
        {
            // This bundle is handed to addAccountExplicitly; the same keys are then written again
            // with setUserData, together with keys the bundle lacks (no_hostname_verification,
            // sync_color_and_name, paranoid_tls).
            Bundle userdata = new Bundle();
            // The first discovered URL becomes the account URL; calendarUrls is non-empty here
            // because the selection activity is only launched for at least one supported resource.
            userdata.putString("URL", calendarUrls.get(0));
            // The user agent string is stored only when the fake user agent option is true;
            // otherwise an empty string is stored.
            userdata.putString("fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
            userdata.putString("HOST", serverUrl);
            if (Boolean.parseBoolean(options.getString("preemptive_auth")))
            {
                userdata.putString("PREEMPTIVEAUTH", "true");
            }
            if (Boolean.parseBoolean(options.getString("convergence_workaround")))
            {
                userdata.putString("enforce_dtend", "true");
            }
            userdata.putString("USER", username);
            userdata.putString("VERSION", "1"); // version 1
            userdata.putString("RO", Boolean.toString(readOnly));
            if (trustedCertificate != null)
            {

                // Present only when a certificate was accepted through the SSL dialog, or when
                // saving the resource certificate in onCreate failed and trustedCertificate kept
                // its value.
                userdata.putString("CERT", CertificateCodec.encode(trustedCertificate));
            }
            userdata.putString("USER", username);
            userdata.putString("PERIODICSYNC", "true");

            userdata.putString("long_term_sync", "true");

            userdata.putString("SYNCINTERVAL", getString(AppResources.StringResources.default_sync_interval));
            userdata.putString("long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
            userdata.putString("SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
            userdata.putString("SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
            userdata.putString("long_term_sync_range_past", getString(AppResources.StringResources.long_term_sync_range_past_default));
            userdata.putString("long_term_sync_range_future", getString(AppResources.StringResources.long_term_sync_range_future_default));
            userdata.putString("sync_attendees", getString(AppResources.StringResources.sync_attendees_default));
            // Set in onOkClick, so this path assumes OK was pressed in this activity instance or
            // its state was restored.
            userdata.putString("authtoken_type", authTokenType.toString());

            Log2.info(TAG, "add account ");
            // The secret's string form serves as the account password; setPassword below writes it
            // again for new and existing accounts alike.
            accountManager.addAccountExplicitly(account, secret.toString(), userdata);
            accountManager.setUserData(account, "URL", calendarUrls.get(0));
            accountManager.setUserData(account, "fake_user_agent",
                    Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
            accountManager.setUserData(account, "HOST", serverUrl);
            if (Boolean.parseBoolean(options.getString("preemptive_auth")))
            {
                accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
            }
            if (Boolean.parseBoolean(options.getString("convergence_workaround")))
            {
                accountManager.setUserData(account, "enforce_dtend", "true");
            }
            accountManager.setUserData(account, "VERSION", "1"); // version 1
            accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
            if (trustedCertificate != null)
            {
                String cert = CertificateCodec.encode(trustedCertificate);

                accountManager.setUserData(account, "CERT", cert);
            }
            accountManager.setUserData(account, "USER", username);
            accountManager.setUserData(account, "PERIODICSYNC", "true");

            accountManager.setUserData(account, "long_term_sync", "true");

            accountManager.setUserData(account, "SYNCINTERVAL", getString(AppResources.StringResources.default_sync_interval));
            accountManager.setUserData(account, "long_term_sync_interval", getString(AppResources.StringResources.long_term_default_sync_interval));
            accountManager.setUserData(account, "SYNCRANGEPAST", getString(AppResources.StringResources.sync_range_past_default));
            accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(AppResources.StringResources.sync_range_future_default));
            accountManager.setUserData(account, "long_term_sync_range_past", getString(AppResources.StringResources.long_term_sync_range_past_default));
            accountManager.setUserData(account, "long_term_sync_range_future", getString(AppResources.StringResources.long_term_sync_range_future_default));
            accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
            accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));

            // Stored only when one of the two conditions disables color and name sync; if neither
            // does, the key stays unset.
            if (!updateColorOrName || !Boolean.parseBoolean(getString(AppResources.StringResources.sync_calendar_colors_and_names_default)))
            {
                accountManager.setUserData(account, "sync_color_and_name", "false");
            }
            // sync ATTENDEEs
            accountManager.setUserData(account, "sync_attendees", getString(AppResources.StringResources.sync_attendees_default));
            // onCreate always supplies a default, but a bundle returned by the options activity
            // replaces options entirely, so this value can be null then.
            accountManager.setUserData(account, "paranoid_tls", options.getString("paranoid_tls"));

            /*
             * Create the stores. Only add a TaskListStore if there's a provider installed.
             */

            CalendarStore caldomain = new CalendarStore(this, accountName, getString(AppResources.StringResources.account_type));
            // Null without a tasks provider; the insert and commit below check supportsTasks
            // first.
            TaskListStore taskdomain = supportsTasks ? new TaskListStore(this, accountName, getString(AppResources.StringResources.account_type), tasksAuthority)
                    : null;

            //
            // for each calendar resource, create a new calendar
            //

            for (int i = 0; i < calendarResources.size(); i++)
            {
                // The loop index i is compared with selectedCalendars, which holds indices of the
                // selection list; this only matches because discovery removed unsupported
                // resources in the same order the lists were built. Unselected resources are still
                // inserted, with the sync flag false.
                AbstractCalendarResource calres = calendarResources.get(i);
                String calendarUri = calres.getUri().toString();
                // Local flag that shadows the readOnly field; the field goes into the account
                // data, this one into each calendar.
                boolean readOnly;
                if (calres instanceof CalDavCalendarResource)
                {
                    // we got a CalDAV resource

                    calendarUri = "caldav" + calendarUri.substring(4);

                    // A CalDAV calendar counts as read-only when it lacks all four of the write,
                    // write-content, all and write-acl privileges; any one of them makes it
                    // writable.
                    CalDavCalendarResource caldavCalres = (CalDavCalendarResource) calres;
                    // determine whether this calendar is readonly
                    readOnly = !caldavCalres.hasPrivilege(Privileged.Privilege.write)
                            && !caldavCalres.hasPrivilege(Privileged.Privilege.write_content)
                            && !caldavCalres.hasPrivilege(Privileged.Privilege.all)
                            && !caldavCalres.hasPrivilege(Privileged.Privilege.write_acl);

                }
                else if (calres instanceof WebCalResource)
                {
                    // we got a WebCalResource, these are always read only

                    calendarUri = "webcal" + calendarUri.substring(4);
                    // remember the WebCalResource
                    ((WebCalResource) calres).save(this);
                    readOnly = true;
                }
                else
                {
                    // Resource types other than CalDAV and webcal are treated as writable.
                    readOnly = false;
                }

                // insert calendar to provider
                if (supportsCalendars && (calres.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT) || calres.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE)))
                {
                    // A calendar is inserted when calendar sync is available and the resource
                    // offers events or time zones, so a collection announcing only tasks and time
                    // zones becomes both a calendar and a task list.
                    caldomain.insertCalendarWithOptions(calres.getDisplayName(), calendarUri, calres.getColor().intValue(),
                            selectedCalendars.contains(i), readOnly);
                }

                // insert task list to provider
                if (supportsTasks && (calres.supportsComponent(AbstractCalendarResource.ComponentType.VTODO) || calres.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE)))
                {
                    // Task lists follow the same rule with VTODO instead of VEVENT and get the
                    // same display name, URI, color and selection flag.
                    taskdomain.insertList(calres.getDisplayName(), calendarUri, calres.getColor().intValue(),
                            selectedCalendars.contains(i));
                }
            }

            if (supportsCalendars)
            {
                // Calendar inserts are batched in the store and written here; task list changes
                // are committed the same way. Both are skipped when the matching provider is
                // missing.
                caldomain.flushPendingBatches();
            }
            if (supportsTasks)
            {
                taskdomain.commitChanges();
            }

        }

        // Runs for existing accounts too, which is how changed credentials replace the stored
        // password after a re-login.
        accountManager.setPassword(account, secret.toString());

        // Proxy settings are rewritten from options on every login, so an existing account picks
        // up the proxy chosen in the options activity.
        accountManager.setUserData(account, "proxy_type", options.getString("proxy_type"));
        accountManager.setUserData(account, "http_proxy_host", options.getString("http_proxy_host"));

        // enable sync (calendar providers)
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, supportsCalendars);
        // A negative syncable value leaves the calendar sync state unknown instead of enabling it
        // when calendar sync is not available.
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, supportsCalendars ? 1 : -1);

        // set tasks to sync and syncable
        if (supportsTasks)
        {
            // Task sync is configured only when a tasks provider exists; otherwise the task
            // authority is not touched at all.
            ContentResolver.setSyncAutomatically(account, tasksAuthority, supportsTasks);
            ContentResolver.setIsSyncable(account, tasksAuthority, 1);
        }

        Log2.info(TAG, "set sync auto");

        // finish
        Intent i = new Intent();
        // Account name and type form the result extras that setResultBundle forwards to the
        // authenticator caller.
        i.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(AppResources.StringResources.account_type));

        // set calendar sync interval

        Bundle extras = new Bundle();
        // Adds the default periodic sync with empty extras; when calendars are supported a second
        // periodic sync with the long-term interval is added for the calendar authority only,
        // marked by the sync_window extra.
        PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(AppResources.StringResources.default_sync_interval)).longValue(), extras);

        if (supportsCalendars)
        {
            // The extras bundle passed to the first call is modified here after that call
            // returned.
            extras.putString("sync_window", "long_term");

            PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(getString(AppResources.StringResources.long_term_default_sync_interval)).longValue(), extras,
                    CalendarContract.AUTHORITY);
        }

        // Must run before finish() so the authenticator response receives the result instead of a
        // cancellation.
        setResultBundle(i.getExtras());
        setResult(RESULT_OK, i);
        Toast.makeText(this, getString(AppResources.StringResources.account_created), Toast.LENGTH_LONG).show();
        Log2.info(TAG, "finish");

        // show some information
        NextStepsActivity.launch(this, getString(AppResources.StringResources.next_steps_congrats),
                getString(AppResources.StringResources.next_steps_message, getString(AppResources.StringResources.app_name),
                        org.dmfs.carddav.authenticator.AuthenticatorActivity.buildAccountNamesText(this, account)), account);
        // NextStepsActivity is launched first, so it comes up as this activity closes.
        finish();
    }

    /**
     * Reset the server url field.
     */
    public void clearUrlError()
    {
        // Removing the error leaves the OK button dependent only on a non-empty username, matching
        // fieldWatcher's rule when no error is set.
        serverInputLayout.setError(null);
        // enable the ok button if the user has entered some username
        okButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()));
    }

    @Override
    public void finish()
    {
        // The response is answered once and then cleared, so a second finish() call does not
        // report again.
        if (authenticatorResponse != null)
        {
            // deliver the result or report cancellation to the account authenticator
            if (resultBundle != null)
            {
                authenticatorResponse.onResult(resultBundle);
            }
            else
            {
                authenticatorResponse.onError(4, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Handles the three sub-activities started here: request 1 is the account name activity, 2 the
     * calendar selection and 3 the setup options. A separate log file is opened for this handling
     * and closed in the finally block.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras)
    {
        try
        {
            Log2.open(this, "1-setup2", true);
            Log2.setLogLevel(1);
            Log2.setFileLogLevel(2);
            Log2.info(TAG, "activity result log:");
        }
        catch (IOException e)
        {
            Log2.error(TAG, "couldn't open log file", e);
        }

        try
        {
            try
            {

                // Request 1 either completes the login with the chosen name or, when cancelled,
                // shows the calendar selection again so the user can go back a step.
                if (requestCode == 1)
                {
                    // finish login
                    if (resultCode == RESULT_OK)
                    {
                        // GetAccountNameActivity finished ok
                        accountName = extras.getStringExtra("aname");
                        // The GetAccountNameActivity may ask whether the user want's to make this account read/write.
                        readOnly |= extras.getBooleanExtra("rw", true);

                        // finish login dialog
                        finishLogin2();
                    }
                    else
                    {
                        // GetAccountNameActivity was cancelled
                        showCalendarSelection();
                    }
                }
                else if (requestCode == 2)
                {
                    // calendar selection finished
                    if (resultCode == RESULT_OK)
                    {
                        // changes might have been performed, therefore update names, colors and selected, create
                        // calendars and authorities here
                        calendarNames = extras.getStringArrayListExtra("names");
                        // The selection activity returns the ticked indices and the possibly
                        // edited colors; names arrive in the line above. All three replace the
                        // lists built during discovery.
                        selectedCalendars = extras.getIntegerArrayListExtra("keys");
                        calendarColors = extras.getIntegerArrayListExtra("colors");
                        // The extra reports whether the user edited colors or names, so the flag
                        // is its inverse.
                        updateColorOrName = !extras.getBooleanExtra("changed_color_or_name", false);

                        // store names and colors found
                        for (AbstractCalendarResource calres : calendarResources)
                        {
                            // Resources are matched to the returned names and colors by URL
                            // string; both sides come from calres.getUri().toString(), so every
                            // remaining resource finds its entry.
                            String url = calres.getUri().toString();
                            int index = calendarUrls.indexOf(url);
                            if (index > -1)
                            {
                                // Copying the edits onto the resources is required because
                                // finishLogin2 reads display name and color from the resources,
                                // not from the lists.
                                calres.setColor(calendarColors.get(index).intValue());
                                calres.setDisplayName(calendarNames.get(index));
                            }
                        }
                        // try to add this account!
                        showDialog(1);
                        // The progress dialog shown just above is removed again inside
                        // handleLoginSuccess.
                        handleLoginSuccess();
                    }
                }
                else if (requestCode == 3 && resultCode == RESULT_OK)
                {
                    // The options activity returns a complete bundle that replaces options; keys
                    // it lacks read as false through parseBoolean.
                    options = extras.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
                }
            }
            catch (Exception e)
            {
                // Any failure while completing the login is logged, the log file is read fully
                // into memory and offered as a bug notification, and the activity finishes without
                // a result, which finish() reports as cancellation.
                Log2.debug(TAG, "Exception", e);
                try
                {
                    InputStream is = Log2.openLogFile(this, "1-setup2.log");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[64 * 1024];
                    int read;
                    do
                    {
                        // Reads 64 KB chunks until read returns -1 at end of stream; a zero-length
                        // read would also stop the loop.
                        read = is.read(buf, 0, buf.length);
                        if (read > 0)
                        {
                            bytes.write(buf, 0, read);
                        }
                    }
                    while (read > 0);
                    is.close();

                    BugNotification.Builder builder = new BugNotification.Builder(this);

                    builder.setTitle("Log " + "1-setup2.log"); //$NON-NLS-1$ /$NON-NLS-2$
                    builder.setMessage(bytes.toString());
                    builder.setShowSendButton(true);
                    builder.setAutoCancel(true);
                    builder.showNotification(false);
                }
                catch (IOException e1)
                {
                    e.printStackTrace();
                }

                // resultBundle is still null on this path, so the authenticator caller sees a
                // cancellation.
                finish();
            }

        }
        finally
        {
            try
            {
                // Closes the log opened at the start of this method on every path, including the
                // exception path.
                Log2.close();
            }
            catch (IOException e)
            {
                Log2.error(TAG, "couldn't close log file", e);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Present when the account manager started this screen; onRequestContinued tells it the
        // request is now handled by this UI.
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null)
        {
            authenticatorResponse.onRequestContinued();
        }

        accountManager = AccountManager.get(this);
        Intent intent = getIntent();
        // The service discovery action passes the found service as intent data and the requested
        // login as a secret extra; the intent is rewritten into the plain form the rest of
        // onCreate reads.
        if ("org.dmfs.authenticator.action.SETUP_ACCOUNT".equals(intent.getAction()))
        {
            // service discovery hands on the service it found as data and the login it asked for as secret
            UserCredentialsSecret secret = intent.getParcelableExtra("auth_secret");
            intent = new Intent(intent).setData(Uri.parse("password:")).putExtra("url", intent.getDataString().replaceFirst("caldav", "http"));
            if (secret != null)
            {
                // Username and password from the secret are copied into the extras read further
                // down.
                intent.putExtra("username", secret.getUsername()).putExtra("password", secret.getPassword());
            }
            // setIntent is needed because later code, including getServerUrl and onOkClick, reads
            // getIntent() rather than this local variable.
            setIntent(intent);
        }
        serverUrl = intent.getStringExtra("url");
        accountName = intent.getStringExtra("accountname");
        // A missing account name marks a new account; with a name the screen re-authenticates that
        // account.
        isNewAccount = accountName == null;
        // May be replaced in onOkClick, which reads the intent data again on newer platforms and
        // picks fixed values otherwise.
        authTokenType = intent.getData();

        // Provider defaults also serve as the options bundle further down, so keys such as
        // provider_name, hide_url and the setup flags share one bundle.
        Bundle providerDefaults = intent.getBundleExtra("defaults");
        if (providerDefaults != null)
        {
            String provider_name = providerDefaults.getString("provider_name");
            if (!TextUtils.isEmpty(provider_name))
            {
                // A provider name turns the generic login title into one that names the provider.
                setTitle(getString(AppResources.StringResources.login_title_generic, provider_name));
            }
        }
        setContentView(AppResources.LayoutResources.authenticate);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdResources.toolbar);
        setSupportActionBar(toolbar);

        serverInputLayout = (TextInputLayout) findViewById(AppResources.IdResources.server_input_layout);
        // Error display is enabled once here so showUrlError and clearUrlError only need to set or
        // clear the message.
        serverInputLayout.setErrorEnabled(true);

        serverEdit = (EditText) findViewById(AppResources.IdResources.server);
        sslCheckBox = (CheckBox) findViewById(AppResources.IdResources.ssl);
        usernameEdit = (EditText) findViewById(AppResources.IdResources.username_edit);
        passwordEdit = (EditText) findViewById(AppResources.IdResources.password_edit);

        TextView btn_need_help = (TextView) findViewById(AppResources.IdResources.btn_need_help);
        if (btn_need_help != null)
        {
            // LinkMovementMethod makes links in the HTML help text clickable; the view is optional
            // in the layout, hence the null check.
            btn_need_help.setMovementMethod(LinkMovementMethod.getInstance());
            btn_need_help.setText(Html.fromHtml(getString(AppResources.StringResources.need_help)));

        }

        // hide the url related views if the provider asks for it
        if (!TextUtils.isEmpty(serverUrl) && providerDefaults != null
                && !TextUtils.isEmpty(providerDefaults.getString("provider_name"))
                && Boolean.parseBoolean(providerDefaults.getString("hide_url")))
        {
            // All URL and client certificate views are hidden only when a URL is preset, a
            // provider name is given and hide_url parses as true. Hiding serverInputLayout also
            // disables the URL watcher below.
            serverEdit.setVisibility(View.GONE);
            findViewById(AppResources.IdResources.server_url).setVisibility(View.GONE);
            sslCheckBox.setVisibility(View.GONE);
            findViewById(AppResources.IdResources.btn_need_help).setVisibility(View.GONE);
            serverInputLayout.setVisibility(View.GONE);
            findViewById(AppResources.IdResources.select_client_cert_button).setVisibility(View.GONE);
            findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
            findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);

            // In the hidden-URL layout an optional sign-up link built from the provider name and
            // the sign_up_link extra is shown.
            TextView btn_signup = (TextView) findViewById(AppResources.IdResources.btn_sign_up);

            String sign_up_link = intent.getStringExtra("sign_up_link");

            if (btn_signup != null && !TextUtils.isEmpty(sign_up_link))
            {
                btn_signup.setMovementMethod(LinkMovementMethod.getInstance());
                btn_signup.setText(Html.fromHtml(getString(AppResources.StringResources.account_setup_sign_up,
                        providerDefaults.getString("provider_name"), sign_up_link)));
                btn_signup.setVisibility(View.VISIBLE);
            }
        }

        // make sure it isn't restoring a previous state
        if (savedInstanceState == null)
        {
            // Runs only on a fresh start; after recreation the fields come back through the
            // platform's view state and onRestoreInstanceState.
            if (!TextUtils.isEmpty(serverUrl))
            {
                URI uri = URI.create(serverUrl);

                sslCheckBox.setChecked(uri.getScheme().startsWith("https"));

                serverEdit.setText(serverUrl.toString());

                // Existing accounts keep their server, so URL field and SSL box are disabled.
                if (!isNewAccount)
                {
                    // grey out to state that the URL can not be changed
                    serverEdit.setEnabled(false);
                    sslCheckBox.setEnabled(false);
                }
            }

            // handle options here
            options = intent.getBundleExtra("defaults");

            // Without provider defaults a fresh bundle is used; each option below is filled only
            // when the caller did not set it.
            if (options == null)
            {
                options = new Bundle();
            }

            // General
            if (!options.containsKey("fake_ios_user_agent"))
            {
                // generic ios relevant options
                options.putString("fake_ios_user_agent", "false");
            }

            // The preemptive auth default comes from a resource string, parsed later with
            // parseBoolean.
            if (!options.containsKey("preemptive_auth"))
            {
                options.putString("preemptive_auth", getString(AppResources.StringResources.wizard_preemptive_auth));
            }

            // An "enforce_dtend" value from the caller takes precedence over the resource default
            // for the convergence workaround.
            if (!options.containsKey("convergence_workaround"))
            {
                options.putString("convergence_workaround",
                        options.containsKey("enforce_dtend") ? options.getString("enforce_dtend")
                                : getString(AppResources.StringResources.default_convergence_workaround));
            }

            // Defaults paranoid TLS to off; discovery passes this flag to setSkipSystemTrustStore.
            if (!options.containsKey("paranoid_tls"))
            {
                options.putString("paranoid_tls", "false");
            }

            // Http Proxy Options
            options.putString("http_proxy_host", null);
            // default values from resource file
            options.putString("proxy_type", getString(AppResources.StringResources.default_proxy_type));

            // Proxy host is reset to null and the proxy type to the resource default; a non-empty
            // "http_proxy" extra switches to a custom HTTP proxy with that host.
            if (intent.getStringExtra("http_proxy") != null)
            {
                String proxy = intent.getStringExtra("http_proxy");
                if (!TextUtils.isEmpty(proxy))
                {
                    options.putString("http_proxy_host", proxy);
                    options.putString("proxy_type", "custom_http_proxy");
                }
            }

            // Username password
            username = intent.getStringExtra("username");
            // With a known URL the cursor goes straight to the password; a provider name
            // additionally locks the username field.
            password = intent.getStringExtra("password");
            if (username != null)
            {
                usernameEdit.setText(username);
                // only switch focus if the URL was already given
                if (!TextUtils.isEmpty(serverUrl))
                {
                    // enter password
                    passwordEdit.requestFocus();
                    if (providerDefaults != null && !TextUtils.isEmpty(providerDefaults.getString("provider_name")))
                    {
                        // grey out to state that the username can not be changed
                        usernameEdit.setEnabled(false);
                    }
                }
            }
            // A preset password is only filled in; focus stays where the username handling put it.
            if (password != null)
            {
                passwordEdit.setText(password);
            }

            // A non-empty trusted_cert resource is decoded and added to the app TrustStore. On
            // success trustedCertificate is reset to null so the certificate is not stored per
            // account; if saving throws, the assignment is skipped and the decoded certificate
            // stays set.
            String trustedCertString = getString(AppResources.StringResources.trusted_cert);
            if (!TextUtils.isEmpty(trustedCertString))
            {
                trustedCertificate = CertificateCodec.decode(trustedCertString);
                try
                {
                    TrustStore ks = new TrustStore(this);
                    ks.addCertificate(trustedCertificate);
                    ks.save();

                    // only add the certificate to the truststore so no persistent trust path gets created.
                    trustedCertificate = null;
                }
                catch (NoSuchAlgorithmException e)
                {
                    e.printStackTrace();
                }
                catch (CertificateException e)
                {
                    e.printStackTrace();
                }
                catch (KeyStoreException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        // check the url and watch for changes
        if (serverInputLayout.getVisibility() != View.GONE)
        {
            // check host once
            handler.postAtTime(checkHostRunnable, handler, SystemClock.uptimeMillis() + 100);

            // Runs only while the URL views are visible; a first check is scheduled 100 ms after
            // creation with handler as its token before this watcher is installed.
            serverEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // nothing to do
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // nothing to do
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Keeps the SSL box and the client certificate views in step with a typed
                    // scheme; text with no scheme leaves them unchanged. clientCertButton is
                    // assigned further down in onCreate, before any later edit can invoke this
                    // watcher.
                    String url = serverEdit.getText().toString();
                    if (url.startsWith("https:"))
                    {
                        sslCheckBox.setChecked(true);
                        clientCertButton.setVisibility(!noClientCertSupport ? View.VISIBLE : View.GONE);
                        findViewById(AppResources.IdResources.client_certificate_header).setVisibility(!noClientCertSupport ? View.VISIBLE : View.GONE);
                        findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(noClientCertSupport ? View.GONE : View.VISIBLE);
                    }
                    else if (url.startsWith("http:"))
                    {
                        sslCheckBox.setChecked(false);
                        clientCertButton.setVisibility(View.GONE);
                        findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);
                        findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
                    }

                    // Debounces checks: every edit drops the pending check and schedules a new
                    // one. Typing five characters within one second therefore leads to a single
                    // check 1.5 s after the last key, or 0.1 s when the previous check had failed.
                    handler.removeCallbacksAndMessages(handler);
                    handler.postAtTime(checkHostRunnable, handler, SystemClock.uptimeMillis() + (invalidAddress ? 100 : 1500));
                }
            });
        }

        // removeCertButton is only assigned in the supported branch; with no client certificate
        // support the button and its header stay hidden.
        if (noClientCertSupport)
        {
            // client certs not supported on this platform
            clientCertButton = (Button) findViewById(AppResources.IdResources.select_client_cert_button);
            clientCertButton.setVisibility(View.GONE);
            findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(View.GONE);
            findViewById(AppResources.IdResources.client_certificate_header).setVisibility(View.GONE);

        }
        else
        {
            clientCertButton = (Button) findViewById(AppResources.IdResources.select_client_cert_button);

            // Shows the chosen alias or the "none" label; on a fresh start clientCertAlias is
            // still null here.
            clientCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(AppResources.StringResources.ssl_client_certificate_none) : clientCertAlias);

            removeCertButton = (ImageButton) findViewById(AppResources.IdResources.remove_client_cert_button);
            removeCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));
            removeCertButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Log2.debug(TAG, "on drop");
                    // Clearing the alias means the next onOkClick builds a ClientCertSecret
                    // without an alias.
                    clientCertAlias = null;
                    ((Button) findViewById(AppResources.IdResources.select_client_cert_button)).setText(AppResources.StringResources.ssl_client_certificate_none);
                    removeCertButton.setEnabled(false);
                }
            });
        }

        // The OK button starts enabled only with a preset username; fieldWatcher, showUrlError and
        // clearUrlError update it later.
        okButton = findViewById(AppResources.IdResources.ok_button);
        // enable the ok button if the user has entered some username
        okButton.setEnabled(!TextUtils.isEmpty(usernameEdit.getText().toString()));

        // install this on the username and password field
        usernameEdit.addTextChangedListener(fieldWatcher);
        // Both fields share fieldWatcher, so edits to either one recompute the OK state.
        passwordEdit.addTextChangedListener(fieldWatcher);

        // activate the privacy policy TextView
        TextView privacy_policy = (TextView) findViewById(AppResources.IdResources.privacy_policy);
        // Activates links in the optional privacy policy text.
        if (privacy_policy != null)
        {
            privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, which is why callers
     * remove dialogs 1 and 5 before showing them again. Ids 2, 3, 4 and 6 are plain error alerts,
     * 7 is a long linked message, 1 the progress dialog and 5 the certificate warning.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 6:
        case 2:
        case 3:
        case 4:

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Messages are HTML resources rendered with Html.fromHtml; the neutral button offers
            // the discovery log.
            builder.setTitle(getString(AppResources.StringResources.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert).setMessage(Html.fromHtml(getErrorMessage(id)))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    }).setNeutralButton(AppResources.StringResources.show_log, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // The discovery thread writes this log through Log2.open with name
                                // "1-setup"; the button reads it whole and shows it as a bug
                                // notification with a send button. Read errors are only printed.
                                InputStream is = Log2.openLogFile(AuthenticatorActivity.this, "1-setup.log");
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                byte[] buf = new byte[64 * 1024];
                                int read;
                                read = is.read(buf, 0, buf.length);
                                while (read > 0)
                                {
                                    bytes.write(buf, 0, read);
                                    read = is.read(buf, 0, buf.length);
                                }
                                is.close();

                                BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);

                                builder.setTitle("Log " + "1-setup.log"); //$NON-NLS-1$ /$NON-NLS-2$
                                builder.setMessage(bytes.toString());
                                builder.setShowSendButton(true);
                                builder.setAutoCancel(true);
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
                    });

            return builder.create();
        // Id 7 uses its own TextView so links in the message become clickable, which setMessage
        // alone does not provide.
        case 7:
            /*
             * Create a long description dialog.
             */

            /*
             * Do HTML formating on the error message.
             */
            String errorMessage = getErrorMessage(id);
            TextView messageView = new TextView(this);
            messageView.setText(Html.fromHtml(errorMessage));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            // Converts 8 dp to pixels: at density 2.0 the padding is 16 px on each side.
            int dpAsPixels = (int) (8 * getResources().getDisplayMetrics().density);
            messageView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);

            return new AlertDialog.Builder(this).setTitle(getString(AppResources.StringResources.dlg_error)).setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(messageView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing if we press OK
                        }
                    }).setNeutralButton(AppResources.StringResources.show_log, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                InputStream is = Log2.openLogFile(AuthenticatorActivity.this, "1-setup.log");
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                byte[] buf = new byte[64 * 1024];
                                int read;
                                read = is.read(buf, 0, buf.length);
                                while (read > 0)
                                {
                                    bytes.write(buf, 0, read);
                                    read = is.read(buf, 0, buf.length);
                                }
                                is.close();

                                BugNotification.Builder builder = new BugNotification.Builder(AuthenticatorActivity.this);

                                builder.setTitle("Log " + "1-setup.log"); //$NON-NLS-1$ /$NON-NLS-2$
                                builder.setMessage(bytes.toString());
                                builder.setShowSendButton(true);
                                builder.setAutoCancel(true);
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

        case 1:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(AppResources.StringResources.dlg_wait_for_verification));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            // Cancelling interrupts a running discovery thread and closes the activity, which
            // reports cancellation; before any discovery thread exists, cancelling only closes the
            // dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (loginThread != null)
                    {
                        loginThread.interrupt();
                        finish();
                    }

                }
            });
            return dialog;
        case 5:
            String certDescription;
            // Dialog 5 is only shown after sslCertificate was set, so the fallback text covers an
            // unexpected null.
            if (sslCertificate != null)
            {
                certDescription = describeCertificate(sslCertificate);
            }
            else
            {
                // this shouldn't happen
                certDescription = "Could not retrieve certificate.";
            }

            return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(AppResources.StringResources.dlg_warning))
                    .setMessage(getString(AppResources.StringResources.dlg_ssl_error) + certDescription)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The warning dialog is removed, not dismissed, so a later warning is
                            // rebuilt with the description of the new certificate.
                            removeDialog(5);
                            // show please wait dialog
                            showDialog(1);

                            // install trusted certificate
                            trustedCertificate = sslCertificate;
                            try
                            {
                                // The accepted certificate is stored permanently in the app
                                // TrustStore and also kept in trustedCertificate so finishLogin2
                                // saves it with the account.
                                new TrustStore(AuthenticatorActivity.this).addCertificate(sslCertificate).save();
                                try
                                {
                                    // If the default verifier accepts the host, hostname checks
                                    // are disabled only when the last failure was a hostname
                                    // mismatch; a verifier SSLException disables them in any case.
                                    // For a self-signed certificate whose CN matches the host,
                                    // verify passes and hostMismatch is false, so checks stay on.
                                    String hostName = Uri.parse(getServerUrl()).getHost();
                                    SSLSocketFactory.DEFAULT_VERIFIER.verify(hostName, sslCertificate);
                                    // only apply the noHostVerification workaround if there was a host mismatch but the
                                    // default hostname verifier accepts the certificate.
                                    noHostVerification = hostMismatch;
                                }
                                catch (SSLException e)
                                {
                                    // hostname is not considered to match this certificate
                                    noHostVerification = true;
                                }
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

                            // restart the discovery
                            startDiscovery(serverUrl, username, password);

                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Do nothing
                        }
                    }).create();
        default:
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu holds the setup options entry and the about entry handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(AppResources.MenuResources.account_setup_menu, menu);
        return true;

    }

    /**
     * Invoked when the user clicks OK. This handles the login to the CalDAV server.
     * 
     * @param target
     *            the ok button
     */
    public void onOkClick(View target)
    {
        // New accounts reread URL and username here; existing accounts keep serverUrl and username
        // from the intent, and only the password is reread below.
        if (isNewAccount)
        {
            /*
             * When creating a new account set the account name to null. It will be set later when finishLogin() is reached.
             */
            accountName = null;

            /*
             * Get the server URL. It returns null, if there is something wrong with it.
             */
            String newServerUrl = getServerUrl();

            if (newServerUrl == null)
            {
                // getServerUrl returned null because the text failed validation; the invalid
                // address dialog is shown and nothing else happens.
                Log2.debug(TAG, "invalid url: " + newServerUrl);
                showDialog(6);
                return;
            }
            serverUrl = newServerUrl;

            /*
             * If there's no error then store the username.
             */
            username = usernameEdit.getText().toString().trim();
        }
        password = passwordEdit.getText().toString();

        // With an empty username or URL the click does nothing and no dialog appears.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(serverUrl))
        {
            showDialog(1);
            StoredSecret secret;

            // Icloud workaround
            if (serverUrl.startsWith("https://caldav.icloud.com"))
            {
                // For the host prefix tested above the token type is forced to "mmeauthtoken:" and
                // a credentials secret without realm is built, ignoring the intent data.
                authTokenType = Uri.parse("mmeauthtoken:");
                secret = new UserCredentialsSecret(this, username, password, null);
            }
            else if (Build.VERSION.SDK_INT >= 14)
            {
                // On API level 14 and above the intent data decides: a "password:" type yields a
                // credentials secret, any other type a client certificate secret using
                // clientCertAlias. Both take the realm that FragmentParameters reads from the Uri
                // fragment.
                authTokenType = getIntent().getData();

                if (authTokenType.toString().startsWith("password:"))
                {
                    secret = new UserCredentialsSecret(this, username, password, new FragmentParameters(authTokenType.getFragment()).getValue("realm"));
                }
                else
                {
                    secret = new ClientCertSecret(this, username, password, clientCertAlias, new FragmentParameters(authTokenType.getFragment()).getValue("realm"));
                }
            }
            else
            {
                // Older platforms always use plain credentials; the fragment of "password:" is
                // empty, so FragmentParameters gets null.
                authTokenType = Uri.parse("password:");
                secret = new UserCredentialsSecret(this, username, password, new FragmentParameters(authTokenType.getFragment()).getValue("realm"));
            }

            // Stored in the field so the discovery thread, finishLogin2 and onSaveInstanceState
            // can reach it.
            this.secret = secret;

            // fake ios if we contact calendar.apple.com
            if (serverUrl.startsWith("https://calendar.apple.com"))
            {
                // For this second hard-coded host prefix the fake user agent option is forced on
                // before discovery reads options.
                options.putString("fake_ios_user_agent", "true");
            }

            // Start discovery
            startDiscovery(serverUrl, username, password);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The options activity receives the current options and returns a replacement bundle under
        // request code 3.
        if (item.getItemId() == AppResources.IdResources.account_setup_options)
        {
            Intent intent = new Intent(this, SetupOptionsActivity.class);
            intent.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
            startActivityForResult(intent, 3);
            return true;
        }
        else if (item.getItemId() == AppResources.IdResources.about)
        {
            // Shows the bundled about.html asset in a dialog-themed info screen with a dismiss
            // button.
            InfoBuilder infoBuilder = new InfoBuilder(this);
            infoBuilder.enableDialogTheme();
            InfoBuilder.ContentBuilder cb = InfoBuilder.ContentBuilder.forAsset("about.html");
            infoBuilder.addContent(cb);

            // dismiss button
            InfoBuilder.ButtonBuilder db = InfoBuilder.ButtonBuilder.forTitleId(AppResources.StringResources.dismiss);
            infoBuilder.addButton(db);
            infoBuilder.show();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Event handler if the client certificate button is clicked.
     * 
     * @param target
     *            the respective button.
     */
    @SuppressLint("NewApi")
    public void onPickClientCert(View target)
    {

        // Host and port of the current URL are passed as hints to the key chooser; without a valid
        // URL the host stays null and the port -1.
        String hostName = null;
        int portNumber = -1;
        String serverUrl = getServerUrl();

        // Cleared before the chooser opens, so cancelling the chooser leaves no certificate
        // selected.
        clientCertAlias = null;

        if (serverUrl != null)
        {
            Uri uri = Uri.parse(serverUrl);
            hostName = uri.getHost();
            portNumber = uri.getPort();
        }

        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback()
        {
            @Override
            public void alias(final String alias)
            {
                // Button updates go through handler so they run on the thread that created it, the
                // UI thread, wherever this callback is invoked.
                clientCertAlias = alias;
                handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        clientCertButton.setText(TextUtils.isEmpty(clientCertAlias) ? getString(AppResources.StringResources.ssl_client_certificate_none)
                                : clientCertAlias);
                        removeCertButton.setEnabled(!TextUtils.isEmpty(clientCertAlias));

                    }
                });

            }
        }, new String[] {
                "RSA"
        }, null, hostName, portNumber, null);
    }

    /**
     * Event handler for the SSL check box.
     * 
     * @param target
     *            the SSL checkbox
     */
    public void clickUseSsl(View target)
    {
        String newUrl = serverEdit.getText().toString().trim();
        boolean ssl = sslCheckBox.isChecked();
        if (newUrl.startsWith("http:") && ssl)
        {
            serverEdit.setText(newUrl.replaceFirst("http:", "https:"));
        }
        else if (newUrl.startsWith("https:") && !ssl)
        {
            serverEdit.setText(newUrl.replaceFirst("https:", "http:"));
        }
        // Client certificate views are visible only for SSL on platforms with client certificate
        // support.
        clientCertButton.setVisibility(ssl && !noClientCertSupport ? View.VISIBLE : View.GONE);
        findViewById(AppResources.IdResources.client_certificate_header).setVisibility(ssl && !noClientCertSupport ? View.VISIBLE : View.GONE);
        findViewById(AppResources.IdResources.remove_client_cert_button).setVisibility(!ssl || noClientCertSupport ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Mirrors onSaveInstanceState key for key; options falls back to an empty bundle so later
        // parseBoolean reads do not fail on null.
        super.onRestoreInstanceState(savedInstanceState);
        options = savedInstanceState.getBundle("_options");
        if (options == null)
        {
            options = new Bundle();
        }

        calendarUrls = savedInstanceState.getStringArrayList("_urls");
        calendarNames = savedInstanceState.getStringArrayList("_names");
        calendarColors = savedInstanceState.getIntegerArrayList("_colors");
        calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
        selectedCalendars = savedInstanceState.getIntegerArrayList("_selected");
        username = savedInstanceState.getString("_user");
        serverUrl = savedInstanceState.getString("murl");

        // The raw cast turns the parcelable list back into resources in saved order, which must
        // stay aligned with the restored lists.
        calendarResources = (List) savedInstanceState.getParcelableArrayList("_caldata");

        updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);

        clientCertAlias = savedInstanceState.getString("_alias");

        accountName = savedInstanceState.getString("_accountname");
        authTokenType = savedInstanceState.getParcelable("_authtokentype");
        authToken = savedInstanceState.getParcelable("_authtoken");

        // Missing keys read as false, matching a discovery that never saw an SSL problem.
        noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
        hostMismatch = savedInstanceState.getBoolean("_HostMismatch");

        // Parcelled secrets and tokens are tied to this activity again with initialize before use.
        if (authToken != null)
        {
            authToken.initialize(this);
        }

        secret = savedInstanceState.getParcelable("_secret");
        if (secret != null)
        {
            secret.initialize(this);
        }
        // "_cert" is only written when a trusted certificate exists, so the decoder receives null
        // otherwise.
        trustedCertificate = CertificateCodec.decode(savedInstanceState.getString("_cert"));

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The password is not among the saved keys; the secret and the restored views carry what a
        // later OK click needs.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBundle("_options", options);

        savedInstanceState.putStringArrayList("_urls", calendarUrls);
        savedInstanceState.putStringArrayList("_names", calendarNames);
        savedInstanceState.putIntegerArrayList("_colors", calendarColors);
        savedInstanceState.putStringArrayList("_descriptions", calendarSummaries);
        savedInstanceState.putIntegerArrayList("_selected", selectedCalendars);
        savedInstanceState.putString("murl", serverUrl);

        // The discovered resources are saved as parcelables together with the parallel lists so
        // their indices still match after recreation.
        savedInstanceState.putParcelableArrayList("_caldata", (ArrayList) calendarResources);

        savedInstanceState.putBoolean("_update_color_or_names", updateColorOrName);

        savedInstanceState.putBoolean("_noHostVerification", noHostVerification);
        savedInstanceState.putBoolean("_HostMismatch", hostMismatch);

        savedInstanceState.putParcelable("_secret", secret);
        savedInstanceState.putParcelable("_authtoken", authToken);

        savedInstanceState.putString("_user", username);
        savedInstanceState.putString("_accountname", accountName);
        savedInstanceState.putParcelable("_authtokentype", authTokenType);

        savedInstanceState.putString("_alias", clientCertAlias);

        // Written only when a certificate is pending, so the key is absent otherwise.
        if (trustedCertificate != null)
        {
            savedInstanceState.putString("_cert", CertificateCodec.encode(trustedCertificate));
        }

    }

    /**
     * Start the calendar discovery process.
     * 
     * @param serverUrl
     *            The url to discover.
     * @param username
     *            The username to use for discovery.
     * @param password
     *            The password to use for discovery.
     */

    public void startDiscovery(final String serverUrl, final String username, final String password)
    {
        // Runs discovery on a new thread using the fields options, secret, authTokenType,
        // trustedCertificate and noHostVerification, which must already be set. It writes
        // calendarResources, the calendar lists, accountName, sslCertificate and hostMismatch from
        // that thread and posts every UI change through handler.
        loginThread = new Thread()
        {

            @Override
            public void run()
            {
                UserAgentInfo ua;
                String agent;

                // Cleared first so only a mismatch raised by this run can switch off hostname
                // verification later.
                hostMismatch = false;

                try
                {
                    // This log is what the Show log button of the error dialogs reads; it is
                    // closed in the finally block of this run.
                    Log2.open(AuthenticatorActivity.this, "1-setup", false);
                    Log2.setLogLevel(1);
                    Log2.setFileLogLevel(2);
                    Log2.info(TAG, "calendar discovery log:");
                }
                catch (IOException e)
                {
                    Log2.error(TAG, "couldn't open log file", e);
                }

                final boolean supportsTasks = isTasksProviderInstalled(AuthenticatorActivity.this);
                final boolean supportsCalendars = isCalendarSyncAvailable(AuthenticatorActivity.this);

                CalDavClient client = new CalDavClient(AuthenticatorActivity.this, serverUrl);

                // Proxy configuration comes from options through the contact authenticator's
                // helper.
                client.setProxy(org.dmfs.carddav.authenticator.AuthenticatorActivity.createProxyHost(AuthenticatorActivity.this, options));

                client.setSocketTimeout(300);

                // With the fake user agent option the fixed string is sent without extra agent
                // info; otherwise the resource user agent plus UserAgentInfo is used.
                if (Boolean.parseBoolean(options.getString("fake_ios_user_agent")))
                {
                    // fake iOS for iCloud
                    agent = "iOS/5.0.1 (9A405) dataaccessd/1.0";
                    ua = null;
                }
                else
                {
                    agent = getString(AppResources.StringResources.default_user_agent);
                    ua = new UserAgentInfo(getApplicationContext());
                }

                client.setUserAgent(agent, ua);

                // A certificate accepted in the SSL dialog is trusted for this client.
                if (trustedCertificate != null)
                {
                    client.addTrustedCertificate(trustedCertificate);
                }

                try
                {
                    /*
                     * Get the Server settings (extra headers and auth info), and invoke the resource discovery.
                     */
                    ServerSettings serverSettings;
                    // The SecretStore chosen by the token type string turns the secret into server
                    // settings holding auth scheme and request headers; authentication problems
                    // here surface as SecretException and lead to the unauthorized dialog.
                    serverSettings = SecretStore.forType(AuthenticatorActivity.this, authTokenType.toString()).getSecretProvider(AuthenticatorActivity.this, secret)
                            .getServerSettings(AuthenticatorActivity.this);

                    // install a HostnameVerifier which allows any hostname if noHostVerification is set
                    if (noHostVerification)
                    {
                        client.setHostnameVerifier(new AllowAllHostnameVerifier());
                    }

                    // The key store comes from the app TrustStore, which includes certificates
                    // saved by the SSL dialog and the trusted_cert resource.
                    client.setKeyStore(new TrustStore(AuthenticatorActivity.this).keyStore);

                    // add an request interceptor which adds the user credentials (or auth tokens, cookies, etc.) to
                    // every request sent to the server
                    client.addRequestInterceptor(serverSettings);
                    // pick the right authscheme
                    client.setAuthScheme(serverSettings.getAuthScheme(), Boolean.parseBoolean(options.getString("preemptive_auth")));
                    if (Build.VERSION.SDK_INT < 14 && trustedCertificate != null)
                    {
                        client.addTrustedCertificate(trustedCertificate);
                    }
                    // With paranoid TLS the system trust store is skipped, so only certificates in
                    // the app TrustStore or added to the client are trusted.
                    client.setSkipSystemTrustStore(Boolean.parseBoolean(options.getString("paranoid_tls")));

                    // A configured check header must be present in the server response; otherwise
                    // the run ends with the no-calendars dialog and no discovery.
                    if (!checkWizardHeader(client))
                    {
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                showNoCalendarsDialog();
                            }
                        });
                        return;
                    }

                    calendarResources = client.findCalendars(URI.create(serverUrl).getRawPath());
                    List<String> principalUrls = client.getPrincipalUrls();
                    // Only the first principal URL is kept.
                    if (principalUrls != null && principalUrls.size() > 0)
                    {
                        userPrincipalUrl = principalUrls.get(0);
                    }
                    if (calendarResources == null)
                    {
                        Log2.debug(TAG, "no calendars found!");
                    }

                    /*
                     * Try to get the current user address and use a mailto URL as account name.
                     */
                    Set<String> urls = client.getCollectionUrls();
                    // A mailto collection URL becomes the account name only when the username
                    // lacks an "@"; the last matching entry wins, and "mailto:a%40b" gives "a@b"
                    // after URL decoding.
                    if (urls != null && !AuthenticatorActivity.this.username.contains("@"))
                    {
                        for (String s : urls)
                        {
                            /*
                             * If it's a mailto URL set it as account name.
                             */
                            Matcher m = mailtoPattern.matcher(s);
                            if (m.matches())
                            {
                                accountName = URLDecoder.decode(m.group(1));
                                Log2.info(TAG, "using accountname " + accountName);
                            }
                        }
                    }

                    /*
                     * Collection of resources that are incompatible with the respective sync adapters.
                     */
                    List<AbstractCalendarResource> notsup = new ArrayList<AbstractCalendarResource>(16);

                    /*
                     * If some calendars were discovered, let the user select one.
                     */
                    if (calendarResources != null && calendarResources.size() > 0)
                    {
                        /*
                         * Determine the names of the selected calendars and store the calendar resources for each of them.
                         */
                        calendarNames.clear();
                        calendarSummaries.clear();
                        calendarUrls.clear();
                        selectedCalendars.clear();
                        calendarColors.clear();
                        // Colors are handed out round-robin from a random start: with 32 palette
                        // entries and a start of 31, the first resource without a color gets entry
                        // 31 and the next entry 0.
                        int h = (int) (Math.random() * CALENDAR_COLORS.length);
                        for (AbstractCalendarResource calres : calendarResources)
                        {
                            Log2.debug(TAG, "found calendar at " + calres.getDisplayName() + " name: " + calres.getUri().toString());
                            // A resource is unsupported when it offers neither tasks with a tasks
                            // provider present, nor events with calendar sync available, nor time
                            // zones. A task-only collection on a device without a tasks provider
                            // is dropped.
                            if (!(calres.supportsComponent(AbstractCalendarResource.ComponentType.VTODO) && supportsTasks)
                                    && !(calres.supportsComponent(AbstractCalendarResource.ComponentType.VEVENT) && supportsCalendars)
                                    && !calres.supportsComponent(AbstractCalendarResource.ComponentType.VTIMEZONE))
                            {
                                notsup.add(calres);
                            }
                            else
                            {
                                // Each supported resource adds exactly one entry to each of the
                                // four lists, in resource order; after the removeAll below, list
                                // index i describes calendarResources.get(i).
                                calendarSummaries.add(calres.getUri().getPath());
                                calendarUrls.add(calres.getUri().toString());
                                calendarNames.add(calres.getDisplayName());
                                Integer color = calres.getColor();
                                if (color != null)
                                {
                                    calendarColors.add(color);
                                }
                                else
                                {
                                    calendarColors.add(CALENDAR_COLORS[h]);
                                    calres.setColor(CALENDAR_COLORS[h]);
                                    h = (++h) % CALENDAR_COLORS.length;
                                }
                            }
                        }

                        // remove all not supported calendar resources
                        calendarResources.removeAll(notsup);

                        /*
                         * If there are supported calendars, let the user select the calendars to sync.
                         */
                        if (calendarSummaries.size() > 0)
                        {
                            // Selection starts with no entries ticked because selectedCalendars
                            // was cleared above; the selection activity decides whether to
                            // preselect all.
                            handler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    showCalendarSelection();
                                }
                            });
                        }
                        else
                        {
                            // Every resource was unsupported, which is reported the same way as
                            // finding nothing.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showNoCalendarsDialog();
                                }
                            });
                        }
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showNoCalendarsDialog();
                            }
                        });
                    }
                }
                catch (ClientProtocolException e)
                {
                    // Each failure type maps to a dialog: protocol and other errors to the network
                    // error dialog, secret and DAV errors to the unauthorized handling, and
                    // certificate problems to the SSL warning.
                    Log2.info(TAG, "protocol exception", e);
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showErrorDialog();
                        }
                    });
                }
                catch (SecretException e)
                {
                    Log2.info(TAG, "authentication failed", e);
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showUnauthorizedDialog();
                        }
                    });
                }
                catch (DavWrappedException e)
                {
                    Log2.info(TAG, "authentication failed", e);
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showUnauthorizedDialog();
                        }
                    });
                }
                catch (HostnameMismatchException e)
                {
                    // The certificate is kept for the warning dialog, and hostMismatch tells the
                    // dialog that only the hostname failed.
                    sslCertificate = e.getCertificate();
                    hostMismatch = true;
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showSslWarningDialog();
                        }
                    });
                }
                catch (SSLException e)
                {
                    Log2.error(TAG, "ssl error", e);
                    Throwable cause = e.getCause();
                    // An untrusted chain arrives as SSLException caused by a CertificateException
                    // that wraps a CertPathValidatorException; only then can a certificate be
                    // shown.
                    if (cause instanceof CertificateException && cause.getCause() instanceof CertPathValidatorException)
                    {
                        CertPath cp = ((CertPathValidatorException) cause.getCause()).getCertPath();

                        if (cp != null)
                        {
                            // The first certificate of the path is the one described in the
                            // warning and saved if the user accepts.
                            sslCertificate = (X509Certificate) cp.getCertificates().get(0);
                            handler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    showSslWarningDialog();
                                }
                            });
                        }
                        else
                        {
                            handler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    showErrorDialog();
                                }
                            });
                        }
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                showErrorDialog();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    Log2.info(TAG, "can't find calendars", e);
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            showErrorDialog();
                        }
                    });
                }
                finally
                {
                    try
                    {
                        // Closing here makes the log complete before the user can open it from an
                        // error dialog.
                        Log2.close();
                    }
                    catch (IOException e)
                    {
                        Log2.error(TAG, "couldn't close log file", e);
                    }

                }

            }
        };
        // Starting the thread returns at once; the progress dialog stays up until a posted result
        // removes it.
        loginThread.start();

    }

    /**
     * Show the error, which indicates that the server url is invalid.
     * 
     * @param error
     *            The message to show.
     */
    public void showUrlError(String error)
    {
        // An error keeps OK disabled until clearUrlError runs after a later successful check.
        serverInputLayout.setError(error);
        okButton.setEnabled(false);
    }

    /**
     * Check the given server url.
     */
    @Override
    public void onLookupFinished(String name, InetAddress address)
    {
        // Lookups are matched to the current text by host name: a lookup for "exa" that finishes
        // after the user typed "example.test" matches neither branch and is ignored.
        String serverUrl = getServerUrl();
        if (address == null && !TextUtils.isEmpty(serverUrl) && name.equals(Uri.parse(serverUrl).getHost()))
        {
            // no host found
            showUrlError(getString(AppResources.StringResources.error_could_not_find_server_name));
        }
        else if (!TextUtils.isEmpty(serverUrl) && name.equals(Uri.parse(serverUrl).getHost()))
        {
            // host found
            clearUrlError();
        }
    }

    /**
     * An empty wizard_check_header resource disables the check; otherwise the header must be
     * found, and if it is missing and throttleRequests returns true, the request is retried once.
     */
    public boolean checkWizardHeader(CalDavClient client) throws IOException, DavWrappedException
    {
        String testHeader = getString(AppResources.StringResources.wizard_check_header);
        if (TextUtils.isEmpty(testHeader))
        {
            // nothing to check
            return true;
        }

        if (client.getHeader(testHeader) != null)
        {
            // header found
            return true;
        }
        else if (client.throttleRequests())
        {
            // header not found, but retrying could help
            return client.getHeader(testHeader) != null;
        }

        return false;
    }

    /**
     * Retrieve the url the user entered. Since we only accept valid URLs this should never return <code>null</code> unless the URL is invalid.
     * 
     * @return The server url entered by the user or <code>null</code> if it's invalid.
     */
    public String getServerUrl()
    {
        // Produces the URL to use: trimmed text, optionally mapped, placeholders replaced, scheme
        // added, then validated. It returns "" for an empty field, null for invalid text and the
        // possibly rewritten URL otherwise.
        String server = serverEdit.getText().toString().trim();
        if (server.length() == 0)
        {
            return "";
        }

        // The URL mapper runs only when the intent gave no URL with a host, so a preset server is
        // never remapped.
        String intentUrl = getIntent().getStringExtra("url");
        if (intentUrl == null || Uri.parse(intentUrl).getHost() == null)
        {
            // URL mapper if host is not provided
            String newUrl = UrlMapper.INSTANCE.resolveUrl(this, server);
            if (newUrl != null)
            {
                server = newUrl;
            }
        }

        if (server.contains("@@@@@:"))
        {
            // Placeholders are replaced by the URL-encoded username in full, lower and upper case,
            // then by the part before the last "@". For the username "Ab@Cd", USERNAME_LOWER gives
            // "ab%40cd" and USERNAME_LOCAL gives "Ab".
            String user = usernameEdit.getText().toString().trim();
            // replace all occurrences of @@@@@:org.dmfs.USERNAME:@@@@@
            try
            {
                server = server.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", URLEncoder.encode(user.toLowerCase(), "UTF-8"));
                server = server.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", URLEncoder.encode(user.toUpperCase(), "UTF-8"));
                server = server.replace("@@@@@:org.dmfs.USERNAME:@@@@@", URLEncoder.encode(user, "UTF-8"));
                // replace org.dmfs.USERNAME_LOCAL if there was an @ sign
                int at = user.lastIndexOf('@');
                // The local forms need the truncated name, so they are replaced after the
                // full-name forms; without an "@" both give the same text.
                if (at >= 0)
                {
                    user = user.substring(0, at);
                }
                server = server.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", URLEncoder.encode(user.toLowerCase(), "UTF-8"));
                server = server.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", URLEncoder.encode(user.toUpperCase(), "UTF-8"));
                server = server.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", URLEncoder.encode(user, "UTF-8"));
            }
            catch (Exception e)
            {
                // should never fail
                Log2.debug(TAG, "could not process username", e);
            }

        }
        // make sure the URL starts with http:// or https://
        if (!server.startsWith("http://") && !server.startsWith("https://"))
        {
            server = (sslCheckBox.isChecked() ? "https://" : "http://") + server;
        }
        // check the url format: domain names, numeric IPv4 or IPv6 hosts
        boolean validUrl = server.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?")
                || isIpv4Host(server) || isIpv6Host(server);

        if (validUrl)
        {
            try
            {
                URI checkUri = URI.create(server);
                // make sure the host is present
                if (checkUri.getHost() == null)
                {
                    Matcher matcher = ipAddressPattern.matcher(server);
                    // maybe we can fix it
                    if (matcher.find())
                    {
                        // there was an ip address but with leading zeroes
                        // fix it by removing the leading zeroes

                        server = matcher.replaceFirst("$1$3$4$5$6");
                        Log2.debug(TAG, "fixed URL: " + server);
                    }

                }
            }
            catch (IllegalArgumentException e)
            {
                // seems to be some invalid url, so return escaped
                server = Uri.encode(server, ":/.%");
            }
            return server;
        }
        else
        {
            return null;
        }
    }

    /**
     * Check if the server's address can be interpreted as numeric IPv4 host address.
     * 
     * @param host
     *            The host to test.
     * @return <code>true</code> if the host is a valid numeric address, <code>false</code> otherwise.
     */
    private boolean isIpv4Host(String host)
    {
        // Returns true when the URI has a host and the static getByName inherited from InetAddress
        // returns without UnknownHostException; a malformed URI counts as false through the
        // RuntimeException catch.
        try
        {
            host = URI.create(host).getHost();
            if (host == null)
            {
                return false;
            }
            Inet4Address.getByName(host);
            return true;
        }
        catch (UnknownHostException u)
        {
            return false;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Check if the server's address can be interpreted as numeric IPv6 host address.
     * 
     * @param host
     *            The host to test.
     * @return <code>true</code> if the host is a valid numeric address, <code>false</code> otherwise.
     */
    private boolean isIpv6Host(String host)
    {
        // Same test as isIpv4Host, called through Inet6Address; getServerUrl accepts the URL if
        // either helper returns true.
        try
        {
            host = URI.create(host).getHost();
            if (host == null)
            {
                return false;
            }
            Inet6Address.getByName(host);
            return true;
        }
        catch (UnknownHostException u)
        {
            return false;
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Continues the login flow and triggers the calendar selection, which is created as dialog.
     */
    public void showCalendarSelection()
    {
        // Launches the multiselect activity with the parallel lists under request code 2; at least
        // one calendar must be ticked. With no resources nothing is launched and the progress
        // dialog is left in place.
        if (calendarResources.size() > 0)
        {
            removeDialog(1);
            Intent selectCalendars = new Intent(getBaseContext(), MultiselectActivity.class);
            selectCalendars.putExtra("title", getString(AppResources.StringResources.select_calendar));
            selectCalendars.putExtra("back", getString(AppResources.StringResources.back));
            selectCalendars.putExtra("next",
                    getString(Boolean.parseBoolean(getString(AppResources.StringResources.auto_account_name)) ? AppResources.StringResources.account_name_finish
                            : AppResources.StringResources.next));
            selectCalendars.putExtra("multiselect", true);
            selectCalendars.putExtra("allowmodify", true);
            selectCalendars.putExtra("editcolor", true);
            selectCalendars.putExtra("showsummary", true);
            selectCalendars.putExtra("showcolors", true);
            selectCalendars.putExtra("minsel", 1);
            selectCalendars.putExtra("select_all", Boolean.parseBoolean(getString(AppResources.StringResources.wizard_select_all_calendars)));
            selectCalendars.putStringArrayListExtra("names", calendarNames);
            selectCalendars.putIntegerArrayListExtra("keys", selectedCalendars);
            selectCalendars.putIntegerArrayListExtra("colors", calendarColors);
            selectCalendars.putStringArrayListExtra("summaries", calendarSummaries);
            startActivityForResult(selectCalendars, 2);
        }
    }

    private void showNoCalendarsDialog()
    {
        // Dialog 4 reports both an empty discovery and a failed wizard header check.
        removeDialog(1);
        showDialog(4);

    }

    /**
     * Continue the login flow and query the user name. The user has to make sure that he/she sets the correct user name or email address. We can not guarantee
     * that we get an email address or user name at all.
     */
    protected void handleLoginSuccess()
    {
        removeDialog(1);
        Log2.info(TAG, "login succeded");

        // try to come up with an account name

        URI hostUri = URI.create(serverUrl);

        if (TextUtils.isEmpty(accountName))
        {
            if (!username.contains("@"))
            {
                // if no email name available fall back to server url
                if (!TextUtils.isEmpty(getString(AppResources.StringResources.account_name_auto_domain)))
                {
                    // if domain name given in xml use this one
                    accountName = username + "@" + getString(AppResources.StringResources.account_name_auto_domain);
                }
                else
                {
                    accountName = username + "@" + hostUri.getHost();
                }
            }
            else
            {
                // use the user name
                accountName = username;
            }
        }

        // With automatic naming, duplicate names are rejected here and the login finishes
        // directly; otherwise the account name activity (request 1) lets the user choose, starting
        // with rw false.
        boolean askForAccountName = !Boolean.parseBoolean(getString(AppResources.StringResources.auto_account_name));

        if (!askForAccountName)
        {
            if (accountExists(accountName, getString(AppResources.StringResources.account_type)))
            {
                Toast.makeText(this, "Account already exists", Toast.LENGTH_LONG).show();
                // Finishing without a result makes finish() report cancellation to the
                // authenticator.
                finish();
                return;
            }
        }

        if (askForAccountName)
        {
            /*
             * Start an activity which asks the user whether the username or the email address is the desired account name.
             */

            Intent nextActivity = new Intent(getBaseContext(), GetAccountNameActivity.class);
            nextActivity.putExtra("aname", accountName);
            nextActivity.putExtra("atype", getString(AppResources.StringResources.account_type));
            nextActivity.putExtra("rw", false);
            nextActivity.putExtra("romessage", readOnly);

            startActivityForResult(nextActivity, 1);

        }
        else
        {
            finishLogin2();
        }
    }

    /**
     * Checks whether an {@link Account} for the given name and type already exists.
     * 
     * @param accountName
     *            The account name, use the username with the part after the @ as domain if unsure.
     * @param accountType
     *            The account type.
     * @return <code>true</code> if the account already exists, <code>false</code> otherwise.
     */
    private boolean accountExists(String accountName, String accountType)
    {
        // Compares exact, case-sensitive names among accounts of the given type.
        Account[] existing = accountManager.getAccountsByType(accountType);
        for (Account account : existing)
        {
            if (account.name.equals(accountName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Show a warning dialog because the server reported an invalid SSL certificate.
     */
    private void showSslWarningDialog()
    {
        // Dialog 5 is removed first so onCreateDialog rebuilds it with the current certificate
        // instead of reusing an older one.
        removeDialog(1);
        removeDialog(5);
        showDialog(5);
    }

    private void showErrorDialog()
    {
        // Replaces the progress dialog with the network error dialog; any exception raised while
        // doing so is swallowed.
        try
        {
            removeDialog(1);
            showDialog(2);
        }
        catch (Exception e)
        {
            // ignore
        }

    }

    /**
     * Show an error dialog because the user could not be authenticated.
     */
    private void showUnauthorizedDialog()
    {
        try
        {
            removeDialog(1);
            Log2.info(TAG, "unauthorized");

            // Existing accounts go straight to finishLogin2 even after an authentication failure,
            // storing the new secret; new accounts get dialog 7 when the URL contains the host
            // name tested here and dialog 3 otherwise.
            if (!isNewAccount)
            {
                finishLogin2();
            }
            else
            {
                showDialog(serverUrl != null && serverUrl.contains("caldav.icloud.com") ? 7 : 3);
            }
        }
        catch (Exception e)
        {
            // ignore
        }

    }

    /**
     * Check whether a tasks provider is installed.
     * 
     * @param context
     *            The {@link Context}.
     * @return <code>true</code> if and only if one of the supported providers is installed on the device.
     */

    public static boolean isTasksProviderInstalled(Context context)
    {
        // True only when getTasksAuthority finds a responding provider.
        return getTasksAuthorities(context).size() > 0;
    }

    /**
     * Check which tasks providers can be used.
     * 
     * @param context
     *            The {@link Context}.
     * @return A {@link List} of the usable tasks authorities.
     */
    public static List<String> getTasksAuthorities(Context context)
    {
        // At most one authority is returned, the one from getTasksAuthority.
        String tasksAuthority = getTasksAuthority(context);
        if (tasksAuthority == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return Collections.singletonList(tasksAuthority);
        }
    }

    /**
     * Get the authority of the tasks provider.
     * 
     * @param context
     *            The {@link Context}.
     * @return The authority or <code>null</code> if no existing tasks provider was found.
     */

    public static String getTasksAuthority(Context context)
    {
        try
        {
            String authority = null;
            // The authority name comes from a string resource looked up by name; if it is missing,
            // getIdentifier returns 0, getString throws, and the catch returns null.
            int resourceId = context.getResources().getIdentifier("opentasks_authority", "string", context.getPackageName());

            authority = context.getString(resourceId);
            // A provider client is acquired only to test that the provider exists and is released
            // at once; no client means null is returned.
            ContentProviderClient p = context.getContentResolver().acquireContentProviderClient(authority);

            if (p != null)
            {
                p.release();
            }

            return p != null ? authority : null;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Returns all providers able to sync calendars. Currently just the CalendarProvider.
     * 
     * @return A {@link List} of available calendar authorities.
     */
    public static List<String> getCalendarAuthorities(Context context)
    {
        // Only the platform calendar authority is ever returned, so the list always has one entry.
        return Collections.singletonList(CalendarContract.AUTHORITY);
    }

    /**
     * Checks if at least one calendar sync adapter is installed on the device.
     * 
     * @param context
     *            The {@link Context}.
     * @return <code>true</code> if and only if one of the supported providers is installed on the device.
     */
    public static boolean isCalendarSyncAvailable(Context context)
    {
        // Also requires the sync_calendars resource to equal "true" exactly; any other value
        // disables calendar sync.
        return getCalendarAuthorities(context).size() > 0 && "true".equals(context.getString(AppResources.StringResources.sync_calendars));
    }

}
