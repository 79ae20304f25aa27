package org.dmfs.android.davpush;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.davpush.subscription.SelectedTransport;
import org.dmfs.android.davpush.subscription.SubscribeRequest;
import org.dmfs.android.davpush.subscription.SubscriptionErrorHandler;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.davpush.config.PushHandlerConfig;
import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;
import org.dmfs.android.davpush.config.SubscriptionConfig;
import org.dmfs.android.davpush.config.SubscriptionConfig.AccountSubscription;
import org.dmfs.android.davpush.config.SubscriptionConfig.Topic;
import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.android.xml.AndroidParseContext;
import org.dmfs.apachehttp.ApacheExecutor;
import org.dmfs.apachehttp.ApacheExecutorBuilder;
import org.dmfs.httpclient.ExecutionPolicy;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.HttpProtocolError;
import org.dmfs.httpclient.exceptions.HttpRequestException;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.httpclient.requests.SizeLimitedRequest;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * IntentService that keeps push subscriptions per account, persists them as XML in the files
 * directory, registers them with transport handlers and a push server, and passes incoming GCM
 * messages to the handlers. It is also the SyncTrigger given to those handlers.
 */
public class PushService extends IntentService implements org.dmfs.android.davpush.client.PushService, SyncTrigger
{
    /**
     * The base class of the binder that exposes the public API of the push service.
     */
    public abstract class PushBinder extends Binder implements org.dmfs.android.davpush.client.PushService
    {
    }

    private static final String TAG = "PushService";

    private Map<URI, Handler> handlers;
    private Map<Account, AccountSubscription> accountConfigs;
    private ApacheExecutorBuilder httpClientBuilder;
    private AccountManager accountManager;
    /**
     * Set when accountConfigs changes without being written out. onDestroy saves only when this is
     * set.
     */
    private boolean dirty = false;

    /**
     * The one and only binder object. This is exposed via {@link #onBind(Intent)}.
     */
    private final IBinder binder = new PushBinder()
	{
		@Override
		public String getRegistrationId(Account pAccount)
		{
			return PushService.this.getRegistrationId(pAccount);
		}


		@Override
		public boolean registerTransport(Account pAccount, String pAuthority, Map<URI, Transport> pTransports, URI pEndpoint, KeyStore pKeyStore,
			X509HostnameVerifier pHostnameVerifier, PushCallback pPushCallback)
		{
			return PushService.this.registerTransport(pAccount, pAuthority, pTransports, pEndpoint, pKeyStore, pHostnameVerifier, pPushCallback);
		}


		@Override
		public void subscribe(Account pAccount, String pAuthority, String pTopic, String pClientToken, int pTtl)
		{
			PushService.this.subscribe(pAccount, pAuthority, pTopic, pClientToken, pTtl);
		}

	};


	/**
	 * Create an {@link File} instance that points to the subscriptions file. This is just a convenience method since this code occurs several times.
	 *
	 * @param pContext
	 *            The current {@link Context}.
	 */
	private static File getSubscriptionsFile(Context pContext)
	{
		return new File(pContext.getFilesDir(), "com.davpush.subscriptions.xml");
	}

	/**
	 * This loads the transport handlers from Android XML resources. It's a static method, just to keep the {@link #onCreate()} method clean and simple.
	 *
	 * @param pContext
	 *            The current {@link Context}.
	 * @param pXmlConfigId
	 *            The ID of the XML config we should load.
	 */
	private static Map<URI, Handler> loadHandlers(Context pContext, int pXmlConfigId)
	{
		// Returns null on any parse failure. Otherwise it returns only the handlers whose
		// transport is available on this device.
		XmlResourceParser xmlParser = pContext.getResources().getXml(pXmlConfigId);

		try
		{
			XmlObjectPull parser = new XmlObjectPull(xmlParser, new AndroidParseContext(pContext, null));
			parser.useContext(PushHandlerConfig.root);

			Map<URI, Handler> handlers = parser.pull(PushHandlerConfig.handlers, null, new ParserContext());

			// okay now let's see what handlers are available and keep only the available ones

			Set<URI> keys = new HashSet<URI>(handlers.keySet());

			// Loops over a copy of the keys because entries are removed from handlers inside the
			// loop.
			for (URI key : keys)
			{
				if (!handlers.get(key).getTransportHandler().isAvailable(pContext))
				{
					handlers.remove(key);
				}
			}
			return handlers;
		}
		catch (XmlPullParserException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
		catch (ParserException e)
		{
			return null;
		}
	}

	/**
	 * This method loads the subscription config from the given subscriptions file. It always returns a non-<code>null</code> map.
	 *
	 * @param pFile
	 *            A {@link File} instance that points to the subscription config.
	 * @return The map of {@link AccountSubscription} objects which is never <code>null</code>.
	 */
	private static Map<Account, AccountSubscription> loadAccountConfigs(File pFile)
	{
		FileReader reader = null;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlParser = factory.newPullParser();
			reader = new FileReader(pFile);
			xmlParser.setInput(reader);

			XmlObjectPull parser = new XmlObjectPull(xmlParser);
			parser.useContext(SubscriptionConfig.root);

			// A missing or unreadable file, or one without subscriptions, ends in the empty map
			// below, so the service starts with no subscriptions.
			Map<Account, AccountSubscription> config = parser.pull(SubscriptionConfig.subscriptionsKey, null, new ParserContext());
			if (config != null)
			{
				return config;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParserException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return new HashMap<Account, AccountSubscription>(8);
	}

	private static Set<String> subscribe(HttpRequestExecutor pClient, URI pServerAddress, SelectedTransport pSelectedTransport, Set<String> pTopics, long pExpire)
	{
		try
		{
			// The response is capped at 65536 bytes. Returns the topic names the server reports
			// back, or null after a request failure, which is only logged.
			return pClient.execute(pServerAddress,
				new SizeLimitedRequest<Set<String>>(new SubscriptionErrorHandler(new SubscribeRequest(pSelectedTransport, pTopics, pExpire)), 65536),
				ExecutionPolicy.defaultPolicy());
		}
		catch (HttpProtocolError e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		catch (ProtocolException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		catch (HttpRequestException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		return null;
	}

	/**
	 * Find the handler with the highest priority that has the fallback flag set.
	 *
	 * @return The selected {@link Handler} or <code>null</code> if no fallback could be found.
	 */
	private Handler findDefaultHandler()
	{
		List<Handler> list = new ArrayList<Handler>(handlers.values());
		Collections.sort(list, new Comparator<Handler>()
			{
				@Override
				public int compare(Handler pLhs, Handler pRhs)
				{
					// Sorts by descending priority, so the first fallback found is the one with
					// the highest priority.
					return pRhs.priority - pLhs.priority;
				}
			});
		for (Handler handler : list)
		{
			if (handler.fallback)
			{
				return handler;
			}
		}
		return null;
	}

	/**
	 * Select a transport handler for the current transport protocol.
	 *
	 * @param pAccountTransports
	 *            The mapping of all available protocol URIs to transport IDs. It doesn't need to contain an entry for the currently used protocol (which means,
	 *            we have to now select a new protocol).
	 * @param pCurrentProtocol
	 *            The currently transport protocol (or <code>null</code> if none is currently used). If there are more than one protocols available for this
	 *            account, the current protocol will keep on being used if it is available. Otherwise another one will be chosen.
	 * @return The transport handler for the current protocol or <code>null</code> if there's no suitable handler.
	 */
	private TransportHandler selectTransportHandler(Map<URI, Transport> pAccountTransports, URI pCurrentProtocol)
	{
		if (pAccountTransports == null)
		{
			return null;
		}

		// first: if the currently used protocol is still supported, let's keep it for now
		if (pCurrentProtocol != null && pAccountTransports.containsKey(pCurrentProtocol) && handlers.containsKey(pCurrentProtocol))
		{
			// our service still supports the same protocol, so let's keep it for now
			return handlers.get(pCurrentProtocol).getTransportHandler();
		}
		else
		{
			// build the set of common keys
			Set<URI> commonHandlers = new HashSet<URI>(pAccountTransports.keySet());

			// remove not supported URIs
			commonHandlers.retainAll(handlers.keySet());

			// With no protocol in common, a local fallback handler is used only if the server also
			// offers the default transport URI.
			if (commonHandlers.size() == 0)
			{
				if (pAccountTransports.containsKey(Transport.defaultUri))
				{
					// we don't have anything in common, but there's a fallback on the server side so we could use the default instead
					Handler handler = findDefaultHandler();
					if (handler != null)
					{
						return handler.getTransportHandler();
					}
				}
				return null;
			}
			else if (commonHandlers.size() == 1)
			{
				// this is easy, we take what is common
				return handlers.get(commonHandlers.iterator().next()).getTransportHandler();
			}
			else if (commonHandlers.size() > 1)
			{
				// more than one handler is supported, pick the one with the highest priority
				Handler chosen = null;
				// Starts below every priority so that the first handler is always taken. On equal
				// priorities, HashSet iteration order decides.
				int priority = Integer.MIN_VALUE;
				for (URI key : commonHandlers)
				{
					Handler handler = handlers.get(key);
					if (handler.priority > priority)
					{
						priority = handler.priority;
						chosen = handler;
					}
				}
				return chosen.getTransportHandler();
			}
			else
			{
				// there should never be a negative set
				return null;
			}
		}
	}

	/**
	 * Overwrites the file with the whole map. Errors are printed and swallowed, so callers cannot
	 * tell whether the write succeeded.
	 */
	private static void saveAccountConfigs(File pFile, Map<Account, AccountSubscription> pAccountConfigs)
	{
		Writer writer = null;
		try
		{
			writer = new FileWriter(pFile);
			SerializerContext context = new SerializerContext(SubscriptionConfig.root);
			XmlObjectSerializer s = new XmlObjectSerializer();
			s.setOutput(context, writer);
			s.serialize(context, SubscriptionConfig.subscriptionsKey, pAccountConfigs);
			writer.close();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SerializerException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public PushService()
	{
		// The name is used for the IntentService worker thread.
		super(PushService.class.getSimpleName());
	}

	private void dispatchPush(String pFrom, Bundle pBundle)
	{
		Collection<AccountSubscription> configValues = new ArrayList<AccountSubscription>(accountConfigs.values());
		for (AccountSubscription subscription : configValues)
		{
			// Only subscriptions whose transport URI has a loaded handler get the push.
			Handler handler = handlers.get(subscription.getTransportUri());
			if (handler != null)
			{
				handler.getTransportHandler().handlePush(this, subscription, pBundle, this);
			}
		}
	}

	/**
	 * Checks if the account equals any of the accounts in the array.
	 *
	 * @param pAccount
	 *            The {@link Account}.
	 * @param pAccounts
	 *            And array of accounts.
	 * @return <code>true</code> if one of the elements in pAccounts equals pAccount, <code>false</code> otherwise.
	 */
	private static boolean containsAccount(Account pAccount, Account[] pAccounts)
	{
		for (Account account : pAccounts)
		{
			if (account.equals(pAccount))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getRegistrationId(Account pAccount)
	{
		AccountSubscription subscription = accountConfigs.get(pAccount);
		if (subscription != null)
		{
			return subscription.getClientToken();
		}

		return null;
	}

	@Override
	public void subscribe(Account pAccount, String pAuthority, String pTopic, String pClientToken, int pTtl)
	{
		AccountSubscription subscription = accountConfigs.get(pAccount);
		if (subscription == null)
		{
			// The first call for an account creates its subscription. The topic map for the
			// authority is also created on demand.
			subscription = new AccountSubscription(pAccount);
			accountConfigs.put(pAccount, subscription);
		}
		Map<String, Topic> topics = subscription.getTopics(pAuthority);
		if (topics == null)
		{
			topics = new HashMap<String, Topic>(16);
			subscription.putAuthority(pAuthority, topics);
		}
		Topic topic = topics.get(pTopic);

		if (topic == null)
		{
			topic = new Topic();
			topic.name = pTopic;
			topic.lastSubscribed = -1; // subscription will be done as soon as possible
		}

		topic.clientToken = pClientToken;
		// pTtl is in seconds and is stored in milliseconds, e.g. 3600 becomes 3600000. Values
		// above 2147483 are capped at Integer.MAX_VALUE.
		topic.ttl = (int) Math.min(pTtl * 1000L, Integer.MAX_VALUE);
		topic.enabled = true;
		topics.put(pTopic, topic);

		// Only records the change. Nothing is registered until registerTransport runs, and nothing
		// is saved before then or onDestroy.
		dirty = true;
	}

	@Override
	public void requestSync(AccountSubscription pSubscription, String pAuthority)
	{
		Bundle bundle = new Bundle();
		// Marks the requested sync as push-triggered.
		bundle.putBoolean("org.dmfs.pushframework.PUSH_TRIGGER", true);
		ContentResolver.requestSync(pSubscription.toAccount(), pAuthority, bundle);
	}

	/**
	 * Returns false when the account has no subscription, the authority has no topics left, or no
	 * handler fits. Otherwise it returns true, even when there is no new registration or the
	 * server request failed.
	 */
	@Override
	public boolean registerTransport(Account pAccount, String pAuthority, Map<URI, Transport> pAccountTransports, URI pUri, KeyStore pKeyStore,
		X509HostnameVerifier pHostnameVerifier, PushCallback pCallback)
	{
		AccountSubscription subscription = accountConfigs.get(pAccount);
		if (subscription == null)
		{
			return false;
		}

		Map<String, Topic> topics = subscription.getTopics(pAuthority);
		if (topics == null || topics.size() == 0)
		{
			// no topic to register
			return false;
		}

		TransportHandler selectedTransportHandler = selectTransportHandler(pAccountTransports, subscription.getTransportUri());
		if (selectedTransportHandler == null)
		{
			// we don't have an applicable transport handler
			return false;
		}

		// May be null when the handler came from the default fallback. The 7-day default below
		// then applies.
		Transport transport = pAccountTransports.get(selectedTransportHandler.getUri());

		long now = System.currentTimeMillis();
		// 604800000 ms = 7 * 24 * 3600 * 1000.
		int maxExpiry = transport != null ? transport.getRefreshIntervalMillis() : 604800000; // 7 days
		boolean renew = false;

		// Loops over a copy because expired topics are removed from topics inside the loop.
		Collection<Topic> subscriptionTopics = new HashSet<Topic>(topics.values());
		for (Topic topic : subscriptionTopics)
		{
			// Renews once half the TTL has passed, e.g. a ttl of 3600000 renews after more than
			// 1800000 ms. A lastSubscribed of -1 always exceeds this, so a new topic forces
			// registration.
			renew |= (now - topic.lastSubscribed > (topic.ttl / 2));
			// The expiry requested from the server is the shortest topic TTL, capped by the
			// transport refresh interval.
			maxExpiry = Math.min(maxExpiry, topic.ttl);

			// The lastSubscribed > 0 check keeps topics that were never subscribed.
			if (!topic.enabled && topic.lastSubscribed > 0 && now - topic.lastSubscribed > topic.ttl)
			{
				// if the topic was once subscribed and was now de-subscribed, remove it
				topics.remove(topic.name);
			}
		}

		// Every topic is gone, so the authority is dropped. This removal is not written to disk
		// here.
		if (topics.size() == 0)
		{
			subscription.removeAuthority(pAuthority);
			return false;
		}

		// The handler decides what renew means. A null result means there is nothing to send to
		// the server.
		String pushRegistration = selectedTransportHandler.register(this, subscription, transport, renew);
		if (pushRegistration == null)
		{
			// no new registration for now
			return true;
		}

		// looks like we've got a new registration
		SelectedTransport selectedTransport = new SelectedTransport(selectedTransportHandler.getUri(), pushRegistration);
		try
		{
			// The builder is shared across calls, so both values are set each time before build.
			httpClientBuilder.setKeyStore(pKeyStore);
			httpClientBuilder.setHostnameVerifier(pHostnameVerifier);

			ApacheExecutor client = httpClientBuilder.build();
			client.setFollowRedirects(true);
			// For this one authority, the callback does not get to adjust the HTTP client.
			if (!"relay.example".equals(pUri.getAuthority()))
			{
				pCallback.prepareHttpClient((AbstractHttpClient) client.getHttpClient());
			}
			// The expiry is an absolute epoch in ms: now plus the shortest TTL.
			Set<String> expired = subscribe(client, pUri, selectedTransport, topics.keySet(), now + maxExpiry);

			// topics returned by the first attempt are removed and the remaining ones are subscribed again
			if (expired != null && expired.size() > 0)
			{
				for (String fail : expired)
				{
					topics.remove(fail);
				}
				// A failed retry leaves the remaining topics unstamped.
				expired = subscribe(client, pUri, selectedTransport, topics.keySet(), now + maxExpiry);
			}

			if (expired != null)
			{
				for (Topic topic : topics.values())
				{
					// Topics are stamped only when the request did not fail.
					topic.lastSubscribed = now;
				}
			}
			subscription.setTransportUri(selectedTransport.uri);

			// Saved right away, and dirty is cleared below.
			saveAccountConfigs(getSubscriptionsFile(this), accountConfigs);
			dirty = false;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		catch (KeyStoreException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		catch (NoSuchElementException e)
		{
			Log.e(TAG, "Can't subscribe for push", e);
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent pIntent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		try
		{
			// The handler config id comes from this service's manifest meta-data. If the service
			// info is not found, handlers stays null.
			handlers = loadHandlers(this,
				getPackageManager().getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData
					.getInt("org.dmfs.davpush.TRANSPORT_HANDLERS"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		accountManager = AccountManager.get(this);
		// Wrapped because the binder methods and onHandleIntent can run on different threads.
		accountConfigs = Collections.synchronizedMap(loadAccountConfigs(getSubscriptionsFile(this)));

		httpClientBuilder = new ApacheExecutorBuilder();
		httpClientBuilder.addAuthScheme(new BasicSchemeFactory(), true);
		httpClientBuilder.setUserAgent("pushservice");
		httpClientBuilder.setLogging(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (dirty)
		{
			saveAccountConfigs(getSubscriptionsFile(this), accountConfigs);
		}
	}

	@Override
	protected void onHandleIntent(Intent pIntent)
	{
		String action = pIntent.getAction();
		if ("org.dmfs.push.VERIFY_ACCOUNTS".equals(action))
		{
			// remove all accounts that don't exist anymore
			Account[] accounts = accountManager.getAccounts();
			// Loops over a copy of the keys so that entries can be removed while looping.
			Set<Account> configAccounts = new HashSet<Account>(accountConfigs.keySet());

			for (Account account : configAccounts)
			{
				if (!containsAccount(account, accounts))
				{
					accountConfigs.remove(account);
					dirty = true;
				}
			}

		}
		else
		{
			Bundle extras = pIntent.getExtras();
			String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(pIntent);
			// Empty bundles carry nothing to dispatch and are ignored.
			if (!extras.isEmpty())
			{
				// process only bundles with actual information
				String from = extras.getString("from");
				if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
				{
					// only GCM messages are dispatched as push messages
					dispatchPush(from, extras);
				}
			}
		}
	}

}
