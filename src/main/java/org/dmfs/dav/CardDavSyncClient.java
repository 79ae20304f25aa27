package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.android.davpush.client.PushProperties;
import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavParseException;
import org.dmfs.dav.exceptions.DavWrappedException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.methods.AddressBookMultigetReport;
import org.dmfs.dav.methods.DeleteMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.HeadMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.methods.PutMethod;
import org.dmfs.dav.methods.SyncCollectionReport;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.HrefsProperty;
import org.dmfs.dav.parsing.ResourceType;
import org.dmfs.dav.parsing.ResponseCallback;
import org.dmfs.dav.parsing.TextProperty;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.sync.SyncProperties;
import org.dmfs.client.RequestSender;
import org.dmfs.http.ResponseParsers;
import org.dmfs.http.entities.BufferedEntity;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.http.exceptions.ConnectionException;
import org.dmfs.http.exceptions.NotFoundException;
import org.dmfs.http.exceptions.ResponseException;
import org.dmfs.http.exceptions.ServerErrorException;
import org.dmfs.http.exceptions.UnauthorizedException;
import org.dmfs.webdav.MultiStatusResponse;
import org.dmfs.webdav.property.PropFindRequest;
import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.converters.StringConverter;

public class CardDavSyncClient extends DavClient
{
	/**
	 * This pattern is to filter invalid path chars.
	 */
	private final static Pattern invalidPathCharPattern = Pattern.compile("[^a-zA-Z0-9_\\.-]*");

	/**
	 * A list of well known paths for CardDAV servers
	 */
	protected final static String[] wellKnownPaths3 = new String[] { "/.well-known/carddav", //
			"/SOGo/dav/", //
			"/groupdav.php/", //
			"/dav/", //
			"/carddav/", //
			"/principals/", //
			"/", //
			"/remote.php/dav/", "/owncloud/remote.php/dav/", //
			"/remote.php/carddav/", "/owncloud/remote.php/carddav/", //
	};

	/**
	 * A set with all contacts found during {@link #sync(String)}.
	 */
	private Set<String> foundItems = new HashSet<String>();

	/**
	 * A set with all contacts that have been deleted since the last sync.
	 */
	private Set<String> deletedItems = new HashSet<String>();

	/**
	 * A set with all items that have been updated since the last sync.
	 */
	private Set<String> changedItems = new HashSet<String>();

	/**
	 * eTags received during PROPFIND. Maps absolute contact's path to its eTag.
	 */
	private Map<String, String> etags = new HashMap<String, String>();

	/**
	 * vCard parser
	 */
	private EntityDefinition vcardParser = null;

	/**
	 * result map for multiget request
	 */
	private Map<String, VCard> multigetCards = new HashMap<String, VCard>();

	/**
	 * Field to store if the previous sync was a full or incremental one
	 */
	private boolean fullSync = false;

	private String pendingValue = null;

	/**
	 * The allowed capabilities, null or empty means every feature is allowed
	 */

	private Set<String> allowedNames = null;

	private boolean incrementalSync = false;
	private boolean moreToCome = false;
	private boolean pushEnabled = false;
	private OptionsMethod options;


	/**
	 * Default request limit if no other limit is given.
	 */
	private int responseLimit = 0;


	/**
	 * Creates a new CardDavClient using the given URL as base.
	 * 
	 * @param baseUrl
	 */
	public CardDavSyncClient(String baseUrl)
	{
		super(baseUrl);
		setUserAgent("CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", (TokenResolver) null);
	}


	/**
	 * Updates to state by performing a full sync request.
	 */
	private void performFullSync() throws Exception
	{
		// All three sets are emptied first, so the iterators only reflect this run. The etags map
		// is not cleared and keeps entries from earlier runs.
		foundItems.clear();
		deletedItems.clear();
		changedItems.clear();

		PropFindMethod propfind = new PropFindMethod(baseUri);

		propfind.setDepth(1);
		propfind.addProperty(DavProperty.createDefault("getetag"));
		propfind.addProperty(DavProperty.createDefault("getcontenttype"));

		if (baseUri.getHost().endsWith("yahoo.com"))
		{
			/*
			 * Add a time dependent property to make each request unique.
			 */
			propfind.addProperty(DavProperty.create("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
		}

		// we have to add a result handler to process the results
		propfind.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				TextProperty prop = (TextProperty) response.getProperty("getcontenttype");
				DavProperty etagProp = response.getProperty("getetag");
				String href = response.getHref().toString();

				// on these hosts only directories are skipped
				boolean skipDirectories = true;
				if (!"carddav.address.yahoo.com".equals(baseUri.getHost()) && !"google.com".equals(baseUri.getHost())
						&& !"www.googleapis.com".equals(baseUri.getHost()))
				{
					skipDirectories = false;
				}

				// On the three hosts listed above, only hrefs ending in "/" are ignored, and every
				// other entry skips the content-type and ETag checks. On other hosts an entry is
				// kept only if all of these hold: it has a non-empty content type and an ETag; the
				// type contains "vcard" or the href ends in ".vcf"; the ETag status is 200 or 0;
				// and the href does not end in "/".
				if ((!skipDirectories || href.endsWith("/"))
						&& ((prop == null || etagProp == null || prop.isEmpty())
								|| (!prop.getValue().toLowerCase().contains("vcard") && !href.toLowerCase().endsWith(".vcf"))
								|| (etagProp.getStatus() != HttpStatus.SC_OK && etagProp.getStatus() != 0) || href.endsWith("/")))
				{
					Log2.warn("org.dmfs.dav.CardDav",
							"ignoring non-contact result " + href + " with content-type: " + (prop == null ? "null" : prop.getValue()));
					return true;
				}
				String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
				etags.put(href, etag);

				// The ETag above is recorded whatever the response status, but only 200, 201 or 0
				// add the href to foundItems.
				if (response.getStatus() == HttpStatus.SC_OK || response.getStatus() == HttpStatus.SC_CREATED || response.getStatus() == 0)
				{
					String path = href.substring(href.lastIndexOf('/') + 1); // get the item name
					Log2.info("org.dmfs.dav.CardDav",
							"found item: " + path + " " + response.getStatus() + " " + etag + "  " + (prop == null ? null : prop.getValue()));
					foundItems.add(href);
				}
				response.reset();
				return true;
			}
		});

		// execute the propfind now
		if (!execute(propfind))
		{
			throw new HttpStatusException(propfind.getStatusCode(), "PROPFIND", propfind.getResponseBody());
		}
		Log2.info("org.dmfs.dav.CardDav", "received " + foundItems.size() + " items");
	}


	/**
	 * Updates to state by performing a sync-collection request
	 */
	private void syncCollection(String syncToken) throws Exception
	{
		foundItems.clear();
		deletedItems.clear();
		changedItems.clear();
		moreToCome = false;

		SyncCollectionReport syncCollectionMethod = new SyncCollectionReport(baseUri);

		syncCollectionMethod.setDepth(1);

		syncCollectionMethod.setSyncToken(syncToken);

		syncCollectionMethod.setLimit(responseLimit);

		syncCollectionMethod.addProperty(DavProperty.createDefault("getetag"));
		syncCollectionMethod.addProperty(DavProperty.createDefault("getcontenttype"));

		syncCollectionMethod.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				// get the ETag
				DavProperty etagProp = response.getProperty("getetag");
				TextProperty prop = (TextProperty) response.getProperty("getcontenttype");

				// A 507 entry inside the multistatus marks a truncated result set. It is only
				// recorded for hasMoreToCome(); no item is taken from it.
				if (response.getStatus() == 507)
				{
					Log2.info("org.dmfs.dav.CardDav", "more to come");
					// TODO: limit exceeded
					moreToCome = true;
					return true;
				}

				// && binds tighter than ||, so a 404 entry is accepted with no ETag or
				// content-type check. Any other entry needs an ETag with status 200 or 0 and
				// either a vcard content type or, on the one listed host, an href ending in
				// ".vcf".
				if (response.getStatus() == HttpStatus.SC_NOT_FOUND
						|| (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0))
						&& (prop != null && prop.getValue().toLowerCase().contains("vcard") || (response.getHref().toString().toLowerCase().endsWith(".vcf") && (baseUri
								.getHost().contains("contacts.icloud.com")))))
				{
					String href = response.getHref().toString();
					if (response.getStatus() == HttpStatus.SC_NOT_FOUND)
					{
						Log2.info("org.dmfs.dav.CardDav", "removed item: " + href + " " + response.getStatus());
						deletedItems.add(href);
					}
					else if (response.getStatus() == HttpStatus.SC_CREATED || response.getStatus() == 0)
					{
						String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
						etags.put(href, etag);
						String path = href.substring(href.lastIndexOf('/') + 1); // get the item name
						Log2.info("org.dmfs.dav.CardDav", "new item: " + path + " " + response.getStatus() + " " + etag);
						foundItems.add(href);
					}
					else if (response.getStatus() == HttpStatus.SC_OK)
					{
						String etag = CertificateCodec.unquote(((TextProperty) etagProp).getValue());
						etags.put(href, etag);
						// With an empty token the whole collection is being listed, so 200 entries
						// count as found rather than changed.
						if (!TextUtils.isEmpty(syncToken))
						{
							String path = href.substring(href.lastIndexOf('/') + 1); // get the item name
							Log2.info("org.dmfs.dav.CardDav", "changed item: " + path + " " + response.getStatus() + " " + etag);
							changedItems.add(href);
						}
						else
						{
							foundItems.add(href);
						}
					}
					response.reset();
				}
				return true;
			}
		});

		// execute the sync collection now
		if (!execute(syncCollectionMethod))
		{
			throw new HttpStatusException(syncCollectionMethod.getStatusCode(), "sync-collection", syncCollectionMethod.getBody());
		}
		Log2.info("org.dmfs.dav.CardDav", "sync-token: " + syncCollectionMethod.getSyncToken());
		// serverUrl receives the sync token from the response. sync() later clears it when falling
		// back to PROPFIND.
		super.serverUrl = syncCollectionMethod.getSyncToken();
		Log2.info("org.dmfs.dav.CardDav", "received " + deletedItems.size() + " deletes and  " + (foundItems.size() + changedItems.size())
				+ " updates");
	}


	/**
	 * Reads a header value from the response to the last OPTIONS request.
	 * 
	 * @param which
	 *            headername
	 * @return headervalue
	 */
	public String getHeaderValue(String which)
	{
		if (options == null)
		{
			return null;
		}
		// Only the first value is returned. The result is null if no OPTIONS request was made or
		// the header is absent.
		List<Header> headers = options.getResponseHeaders(which);
		return headers == null || headers.size() == 0 ? null : headers.get(0).getValue();
	}


	// TODO don't accept null components

	/**
	 * puts a component to the give path. If an eTag value is provided, and it doesn't match the eTag value on the server,
	 * the action will fail with an exception. The fail is indicated wih a 412 status code as described in http1.1 The use
	 * of the eTag avoids to overwrite a more recent version that has been changed by some other client.
	 * 
	 * @param extendedPath
	 *            relative path to contact
	 * @param oldETag
	 *            eTag value of the contact to change
	 * @param vCard
	 * @return the received eTag if successful, it can be <code>null</code> if the etag could not be retrieved.
	 */
	public String putVCard(String extendedPath, String oldETag, Component vCard)
	{
		return uploadVCard(extendedPath, oldETag, vCard, false);
	}


	/**
	 * puts a component to the give path. If an eTag value is provided, and it doesn't match the eTag value on the server,
	 * the action will fail with an exception. The fail is indicated wih a 412 status code as described in http1.1 The use
	 * of the eTag avoids to overwrite a more recent version that has been changed by some other client.
	 * 
	 * @param extendedPath
	 *            relative path to contact
	 * @param oldETag
	 *            eTag value of the contact to change
	 * @param vCard
	 * @param createNew
	 *            if <code>true</code>, create a new vCard otherwise change an existing one
	 * @return the received eTag if successful, it can be <code>null</code> if the etag could not be retrieved.
	 */
	public String uploadVCard(String extendedPath, String oldETag, Component vCard, boolean createNew)
	{
		try
		{
			PutMethod putMethod = new PutMethod(baseUri.resolve(extendedPath));
			putMethod.setEntity(new MimeDirEntity(vCard));
			// the content type is the same for all operations
			putMethod.setContentType("text/vcard; charset=utf-8");

			// set the eTag to avoid overwriting newer changes that are not yet known to us
			if (createNew)
			{
				putMethod.setIfNoneMatch();
			}
			else
			{
				putMethod.setIfMatch(oldETag);
			}

			if (!execute(putMethod))
			{
				throw new IOException("Error " + putMethod.getStatusCode() + " during upload of \n" + vCard.toString());
			}

			// get the eTag from the PUT reply
			String eTag = putMethod.getEtag();

			// If the server reports a Location, the HEAD and GET fallbacks query that path instead
			// of the requested one.
			String newLocation = putMethod.getLocation();
			if (newLocation != null)
			{
				extendedPath = newLocation;
			}

			// if no eTag was returned, read it with a HEAD request
			if (TextUtils.equals("no etag returned", eTag) || TextUtils.isEmpty(eTag))
			{
				HeadMethod headMethod = new HeadMethod(baseUri.resolve(extendedPath));
				if (execute(headMethod))
				{
					eTag = headMethod.getEtag();
					if (TextUtils.isEmpty(eTag))
					{
						Log2.info("org.dmfs.dav.CardDav", "could not get valid eTag!");
						eTag = "1";
					}
				}
			}

			if (TextUtils.equals("no etag returned by david webbox", eTag) || TextUtils.isEmpty(eTag))
			{
				GetMethod getMethod = new GetMethod(baseUri.resolve(extendedPath));
				if (execute(getMethod))
				{
					HttpEntity entity = getMethod.getEntity();
					if (entity != null)
					{
						// The GET body is drained only to free the connection; only the ETag
						// header is used.
						entity.consumeContent();
					}
					eTag = getMethod.getEtag();

				}
			}

			return eTag;
		}
		catch (Throwable e)
		{
			// All failures, checked ones included, reach the caller unwrapped.
			throw sneakyThrow(e);
		}
	}


	/**
	 * Create a new vCard and upload it to the server.
	 * 
	 * @param path
	 * @param vCard
	 * @return
	 */
	public String createVCard(String path, Component vCard) throws IOException, DavException
	{
		return uploadVCard(path, null, vCard, true);
	}


	/**
	 * Fetches a collection
	 * 
	 * @return
	 */
	public Iterator<DavResponse> listCollection(String path, int depth, ResponseCallback callback)
	{
		String myPath = path;
		// TODO: because we have to slash-terminate path currently, we should check on overflows...
		if (!myPath.endsWith("/"))
		{
			myPath += "/";
		}

		PropFindMethod propFindRequest = new PropFindMethod(baseUri.resolve(myPath));

		propFindRequest.setDepth(depth);
		propFindRequest.addProperty((ResourceType) DavProperty.create(ResourceType.elementName(), "DAV:"));
		propFindRequest.addProperty((TextProperty) DavProperty.createDefault("displayname"));

		// we have to add a result handler to process the results
		propFindRequest.setResultHandler(callback);

		// A failed PROPFIND yields null rather than an empty iterator.
		if (execute(propFindRequest))
		{
			return propFindRequest.getResponses();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Collect the address book home sets of this user
	 * 
	 * @param addressbookPaths
	 *            A list of paths to test
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Set<String> findAddressBooks(List<String> addressbookPaths)
	{
		Set<String> foundAddressbooks = new HashSet<String>();

		Set<String> principalUrls = findPrincipals(addressbookPaths);

		// If principals are found, the home sets of all of them are merged. Otherwise the
		// candidate paths are tried in order, and the first one that yields any home set ends the
		// search. A null list falls back to the well-known paths.
		if (principalUrls != null && principalUrls.size() > 0)
		{
			for (String principalUrl : principalUrls)
			{
				try
				{
					Set<String> addressbookPathsPerPrincipal = findAddressBooksInHomeSet(principalUrl);
					if (addressbookPathsPerPrincipal != null)
					{
						foundAddressbooks.addAll(addressbookPathsPerPrincipal);
					}
				}
				catch (Exception e)
				{
					// findAddressBooksInHomeSet throws it without declaring it
					if (!(e instanceof NoHttpResponseException))
					{
						throw e;
					}
					Log2.error("org.dmfs.dav.CardDav", "no response during getAddressbookHomeSet");
				}
			}
		}
		else
		{
			for (String otherPath : (addressbookPaths == null ? (List<String>) Arrays.asList(wellKnownPaths3) : addressbookPaths))
			{
				Log2.info("org.dmfs.dav.CardDav", " getAddressBook from " + otherPath);
				try
				{
					Set<String> addressbookPathsPerPrincipal = findAddressBooksInHomeSet(otherPath);
					if (addressbookPathsPerPrincipal != null)
					{
						foundAddressbooks.addAll(addressbookPathsPerPrincipal);
						break;
					}
				}
				catch (Exception e)
				{
					// PROPFIND with Depth=0 didn't succeed (DavWrappedException) or got no response: go on. findAddressBooksInHomeSet throws
					// them without declaring them.
					if (!(e instanceof DavWrappedException || e instanceof NoHttpResponseException))
					{
						throw e;
					}
				}
			}
		}

		return foundAddressbooks;
	}


	/**
	 * set's whether a push queue is expected.
	 */
	public void setPushEnabled(boolean value)
	{
		pushEnabled = value;
	}


	/**
	 * Do a OPTIONS request and check the returned feature list.
	 * 
	 * @return
	 */
	public boolean throttleRequests() throws DavWrappedException, DavException
	{
		options = new OptionsMethod(baseUri);
		boolean success = execute(options);
		// When the first OPTIONS succeeds and isDavPath() is true, the request is repeated one
		// level up. The options field keeps only the last response, and getHeaderValue() and
		// supportsAccessControl() read it.
		if (success && options.isDavPath())
		{
			Log2.warn("org.dmfs.dav.CardDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
			/**
			 * Workaround for Zimbra forgetting to return the DAV header field in response to OPTIONS requests for some locations. Try again with the last
			 * path element removed.
			 */
			String path = baseUri.getRawPath();
			// The path must contain at least two slashes. For example, "/a/b/" resolves ".." to
			// "/a/", while "/" or a null path is left alone.
			if (path != null && path.indexOf("/") != path.lastIndexOf("/"))
			{
				URI newUri = baseUri.resolve("..");
				options = new OptionsMethod(newUri);
				success = execute(options);
				if (success)
				{
					Log2.warn("org.dmfs.dav.CardDav", "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}
		// The whole alternation is guarded by success. The last alternative needs only the path to
		// match the regex, whatever features were reported.
		return success
				&& (((options.hasDavFeature("addressbook") || options.hasDavFeature("addressbook-access")) && options.hasDavFeature("1") && options
						.isMethodAllowed("PROPFIND"))
						|| (options.hasDavFeature("1") && options.hasDavFeature("2") && options.hasDavFeature("calendar-access")
								&& options.hasDavFeature("calendar-schedule") && baseUri.getPath().contains("/SOGo/dav/") && baseUri.getPath().contains(
								"/Contacts/")) || baseUri.getRawPath().matches("^/SOGo/dav/[^/]+/Contacts/[^/]+/$"));
	}


	/**
	 * Uses a PROPFIND request (DEPTH: 0) to get the address book home sets of the provided path.
	 * 
	 * @param homeSetUrl
	 * @return the home set URLs or <code>null</code> if none were found
	 */
	public Set<String> findAddressBooksInHomeSet(String homeSetUrl)
	{
		if (!homeSetUrl.endsWith("/"))
		{
			homeSetUrl += "/";
		}
		PropFindMethod propfind = new PropFindMethod(baseUri.resolve(homeSetUrl));
		Log2.info("org.dmfs.dav.CardDav", "get addressbooks " + homeSetUrl);
		propfind.setDepth(0);

		final Set<String> homeSetUrls = new HashSet<String>();
		// Each addressbook-home-set href is resolved against the href of its own response, so
		// relative values become absolute.
		propfind.addProperty((HrefsProperty) DavProperty.create(HrefsProperty.elementName(), "urn:ietf:params:xml:ns:carddav"));

		propfind.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				URI baseHref = response.getHref();
				Iterator<DavProperty> props = response.getProperties();
				while (props.hasNext())
				{
					DavProperty property = props.next();

					if (property instanceof HrefsProperty)
					{
						HrefsProperty hrefProp = (HrefsProperty) property;
						if (hrefProp != null)
						{
							for (String href : hrefProp.getHrefs())
							{
								URI uri = baseHref.resolve(href);
								homeSetUrls.add(uri.toASCIIString());
							}
						}
					}
				}
				return true;
			}
		});

		if (!execute(propfind))
		{
			return null;
		}
		// Null covers both a failed request and an empty result; callers treat either as "try the
		// next path".
		return homeSetUrls.size() > 0 ? homeSetUrls : null;
	}


	/**
	 * fetches the data for the list of contacts by its path
	 * 
	 * @param hrefs
	 *            a list of hrefs, relative to the server context
	 */
	public void fetchVCards(List<String> hrefs)
	{
		if (hrefs == null || hrefs.size() == 0)
		{
			return;
		}
		Log2.info("org.dmfs.dav.CardDav", "multiget called");
		// Results of an earlier multiget are dropped, so getVCard() only serves cards from this
		// batch.
		multigetCards.clear();
		AddressBookMultigetReport multiget = new AddressBookMultigetReport(baseUri);

		multiget.addProperty(DavProperty.createDefault("getetag"));
		multiget.addProperty(DavProperty.create("address-data", "urn:ietf:params:xml:ns:carddav"));
		multiget.addHrefs(hrefs);

		// set a callback to handle the results
		multiget.setResultHandler(new ResponseCallback()
		{
			@Override
			public boolean gotResponse(DavResponse response)
			{
				try
				{
					TextProperty vcardData = (TextProperty) response.getProperty("address-data", "urn:ietf:params:xml:ns:carddav");
					TextProperty eTag = (TextProperty) response.getProperty("getetag");

					if (eTag == null || vcardData == null || vcardData.isEmpty()
							|| (eTag.getStatus() != HttpStatus.SC_OK && eTag.getStatus() != 0) || response.getHref().toString().endsWith("/"))
					{
						return true;
					}

					ByteArrayInputStream inputStream = new ByteArrayInputStream(vcardData.getValue().getBytes());

					// One parser is reused across responses and with getVCard() by swapping its
					// input stream. The same flag value is passed to the constructor and to
					// ComponentRegistry.parse.
					if (vcardParser == null)
					{
						vcardParser = new EntityDefinition(inputStream, "UTF-8", (SyncSettings.LENIENT_PARSING ? 128 : 0) | 0x1f);
					}
					else
					{
						vcardParser.setStream(inputStream);
					}
					VCard vcard = (VCard) ComponentRegistry.parse(vcardParser, (SyncSettings.LENIENT_PARSING ? 128 : 0) | 0x1f);

					if (vcard != null)
					{

						String rawEtag = eTag.getValue();
						if (!TextUtils.isEmpty(rawEtag))
						{

							String decodedETag = CertificateCodec.unquote(rawEtag);
							// The decoded ETag is stored on the card through setProfile(), the
							// same as in getVCard().
							vcard.setProfile(decodedETag);
						}

						// Cards are keyed by the response href string. getVCard() must be asked
						// with the same string to hit this cache.
						multigetCards.put(response.getHref().toString(), vcard);
					}

				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (MimeDirException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				response.reset();
				return true;
			}
		});
		try
		{
			execute(multiget);
		}
		catch (Exception e)
		{
			// execute throws these without declaring them
			if (!(e instanceof IOException || e instanceof DavWrappedException || e instanceof DavException))
			{
				throw e;
			}
			e.printStackTrace();
		}
	}


	/**
	 * returns true if the ACL-feature has been reported.
	 * 
	 * @return
	 */
	public boolean supportsAccessControl()
	{
		// options is set only by throttleRequests(), so that must run first.
		return options.hasDavFeature("access-control");
	}


	/**
	 * Uses different search options to find the address books on a server.
	 * 
	 * @return a map of address book URLs to their display names
	 * @throws IOException
	 */
	public Map<String, String> discoverAddressBooks(String addressbookProposal) throws IOException, DavWrappedException
	{
		ArrayList<String> pathsToTry = new ArrayList<String>(Arrays.asList(wellKnownPaths3));
		if (!TextUtils.isEmpty(addressbookProposal))
		{
			// The proposal, slash-terminated, is tried first. The prefixes derived from it are
			// inserted at index 1, ahead of the well-known paths.
			pathsToTry.add(0, addressbookProposal.endsWith("/") ? addressbookProposal : addressbookProposal + "/");

			if (!addressbookProposal.endsWith("carddav/") && addressbookProposal.contains("carddav/"))
			{
				// Keeps everything up to and including "carddav/". For example, "/x/carddav/user/"
				// adds "/x/carddav/".
				int index = addressbookProposal.indexOf("carddav/") + 8;
				pathsToTry.add(1, addressbookProposal.substring(0, index));
			}

			if (!addressbookProposal.endsWith("carddav.php/") && addressbookProposal.contains("carddav.php/"))
			{
				// The ".php/" prefix is inserted at index 1 after the "carddav/" prefix, so it is
				// tried before it. For example, "/remote.php/dav/u/" adds "/remote.php/".
				int index = addressbookProposal.indexOf("carddav.php/") + 12;
				pathsToTry.add(1, addressbookProposal.substring(0, index));
			}
			else if (!addressbookProposal.endsWith(".php/") && addressbookProposal.contains(".php/"))
			{
				int index = addressbookProposal.indexOf(".php/") + 5;
				pathsToTry.add(1, addressbookProposal.substring(0, index));
			}
		}

		Set<String> addressbookHomeSets = findAddressBooks(pathsToTry);
		if (addressbookHomeSets == null)
		{
			throw new RuntimeException("No addressbook home set found.");
		}

		final Map<String, String> addressbooks = new HashMap<String, String>();

		boolean noHomeSetFound = addressbookHomeSets.isEmpty();

		// With no home set found, the proposal itself is queried at depth 0 instead of listing its
		// children.
		int depth = 1;
		if (addressbookHomeSets.size() == 0)
		{
			// if nothing has been found in .well-known list fall back to base url
			addressbookHomeSets.add(addressbookProposal);
			depth = 0;
		}

		for (String collection : addressbookHomeSets)
		{
			Log2.info("org.dmfs.dav.CardDav", "Addressbookhomeset " + collection);
			listCollection(collection, depth, new ResponseCallback()
			{

				@Override
				public boolean gotResponse(DavResponse response)
				{

					String urn = null;
					ResourceType type = (ResourceType) response.getProperty("resourcetype");
					if (type == null)
					{
						return true;
					}

					Log2.info("org.dmfs.dav.CardDav", "resourcetypes " + TextUtils.join(" ", type.getTypes()));

					// Type names combine namespace and local name. ":collection" is the form with
					// no namespace.
					if ((type.hasType("DAV::collection") || type.hasType(":collection"))
							&& (type.hasType("urn:ietf:params:xml:ns:carddav:addressbook") || type.hasType("http://groupdav.org/:vcard-collection")))
					{

						if (response.getProperty("displayname") != null)
						{
							urn = ((TextProperty) response.getProperty("displayname")).getValue();
							Log2.info("org.dmfs.dav.CardDav", "addressbook found " + urn);
						}

						String myPath = response.getHref().toString();
						if (!myPath.endsWith("/"))
						{
							myPath += "/";
						}
						if (TextUtils.isEmpty(urn))
						{
							// use the last path element as the name
							String path = response.getHref().getPath();
							// Trims one trailing slash and keeps the last segment. For example,
							// "/dav/books/work/" gives "work".
							path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
							path = path.substring(path.lastIndexOf("/") + 1);
							urn = path;
						}
						addressbooks.put(myPath, urn);
					}

					return true;
				}

			});
		}

		// try to find a addressbook under addressbookProposal
		boolean addressbooksUnderUserUrl1 = true;
		// The flag stays true only if no address book found so far has a raw path starting with
		// the proposal. Any URI that cannot be parsed also stops the extra lookup.
		for (String collection : addressbooks.keySet())
		{
			try
			{
				URI uri = new URI(collection);
				addressbooksUnderUserUrl1 &= !uri.getRawPath().startsWith(addressbookProposal);
				if (!addressbooksUnderUserUrl1)
				{
					break;
				}
			}
			catch (URISyntaxException e)
			{
				addressbooksUnderUserUrl1 = false;
				break;
			}
		}
		if (addressbooksUnderUserUrl1)
		{

			Log2.warn("org.dmfs.dav.CardDav", "additionally looking for address book in " + addressbookProposal);
			// try a propfind with depth=0 on addressbookProposal
			try
			{
				listCollection(addressbookProposal, 0, new ResponseCallback()
				{

					@Override
					public boolean gotResponse(DavResponse response)
					{
						String urn = null;
						ResourceType type = (ResourceType) response.getProperty("resourcetype");
						if (type == null)
						{
							return true;
						}

						Log2.info("org.dmfs.dav.CardDav", "resourcetypes " + TextUtils.join(" ", type.getTypes()));

						if ((type.hasType("DAV::collection") || type.hasType(":collection"))
								&& (type.hasType("urn:ietf:params:xml:ns:carddav:addressbook") || type.hasType("http://groupdav.org/:vcard-collection")))
						{

							if (response.getProperty("displayname") != null)
							{
								urn = ((TextProperty) response.getProperty("displayname")).getValue();
								Log2.info("org.dmfs.dav.CardDav", "addressbook found " + urn);
							}
							String myPath = response.getHref().toString();
							if (!myPath.endsWith("/"))
							{
								myPath += "/";
							}
							if (TextUtils.isEmpty(urn))
							{
								// use the last path element as the name
								String path = response.getHref().getPath();
								path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
								path = path.substring(path.lastIndexOf("/") + 1);
								urn = path;
							}
							addressbooks.put(myPath, urn);
						}
						return true;
					}
				});
			}
			catch (Exception e)
			{
				// could not retrieve resource type properly, explicitely ignore it
			}
		}

		// An exception is raised only when there were no home sets and no address books. Home sets
		// without address books give an empty map.
		if (addressbooks.isEmpty() && noHomeSetFound)
		{
			throw new IOException("No addressbooks have been found.");
		}

		return addressbooks;
	}


	/**
	 * Queries the CardDAV server with a broad PROPFIND request of the current user to the base URI.
	 * 
	 * @return
	 * @throws DavWrappedException
	 * @throws DavParseException
	 */
	public CardDavAddressbookResource getAddressBookResource()
	{
		try
		{
			PropFindRequest propFind = new PropFindRequest(executor, Depth.zero);
			propFind.addProperties(DavProperties.PropertyAliases.CURRENT_USER_PRINCIPAL);
			propFind.addProperties(DavProperties.PropertyAliases.CURRENT_USER_PRIVILEGE_SET);
			propFind.addProperties(DavProperties.PropertyAliases.SUPPORTED_REPORT_SET);
			propFind.addProperties(DavProperties.PropertyAliases.SUPPORTED_PRIVILEGE_SET);
			propFind.addProperties(SyncProperties.SyncAliases.syncProperty);

			if (pushEnabled)
			{
				propFind.addProperties(PushProperties.ServerProperties.subscribeUrl, PushProperties.ServerProperties.supportedTransportSet,
						PushProperties.ServerProperties.topic);
			}

			// As in performFullSync(), a property named after the current time makes each request
			// body unique on these hosts.
			if (baseUri.getHost().endsWith("yahoo.com"))
			{
				propFind.addProperties(Encoding.create(
						QualifiedName.get("http://vendor.example/ns/", "cache-void-" + System.currentTimeMillis()),
						StringConverter.INSTANCE));
			}

			RequestSender sender = new RequestSender(httpClient);

			int maxTries = 3;
			while (true)
			{
				try
				{
					MultiStatusResponse multistatus = sender.send(baseUri, new BufferedEntity<MultiStatusResponse>(propFind, 65536),
							ResponseParsers.<MultiStatusResponse> defaultParser());
					try
					{
						if (!multistatus.hasMultiStatus())
						{
							throw new ClientProtocolException("no reponses in server response");
						}

						org.dmfs.dav.elements.DavResponse davResource = multistatus.readResponses(null);

						return new CardDavAddressbookResource(davResource);
					}
					finally
					{
						// The response is closed once readResponses() has consumed it or failed.
						multistatus.close();
					}
				}
				catch (ConnectionException e)
				{
					throw new ClientProtocolException("can't get addressbook info", e);
				}
				catch (ResponseException e)
				{
					throw new ClientProtocolException("can't get addressbook info", e);
				}
				catch (NotFoundException e)
				{
					throw new DavParseException("addressbook at " + baseUri + " not found");
				}
				catch (UnauthorizedException e)
				{
					throw new DavWrappedException("authorization failed", e);
				}
				catch (ServerErrorException e)
				{
					// Only StatusException is retried. With maxTries at 3 the post-decrement
					// throws on the fourth failure, so there are at most four attempts. Every
					// other exception type leaves the loop at once.
					if (maxTries-- == 0) // retry on any other state
					{
						throw new HttpStatusException(e.getStatusCode(), "get addressbook info", e.getMessage());
					}
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}


	public boolean hasMoreToCome()
	{
		return moreToCome;
	}


	@Override
	public boolean hasServerFeature(String feature)
	{
		// A null or empty set permits every feature.
		return allowedNames == null || allowedNames.size() == 0 || allowedNames.contains(feature);
	}


	/**
	 * Returns an iterator with the list of item paths that were deleted at the server
	 * 
	 * @return
	 */
	public Iterator<String> getDeletedItems()
	{
		return deletedItems.iterator();
	}


	/**
	 * Delete a contact from the server.
	 * 
	 * @param path
	 */
	public void deleteVCard(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			return;
		}

		DeleteMethod deleteRequest = new DeleteMethod(baseUri.resolve(path));

		if (!execute(deleteRequest) && deleteRequest.getStatusCode() != HttpStatus.SC_NOT_FOUND)
		{
			throw sneakyThrow(new IOException("Error " + deleteRequest.getStatusCode() + " during delete of " + path));
		}
	}


	/**
	 * Returns an iterator with the list of path that are new at the server
	 * 
	 * @return
	 */
	public Iterator<String> getNewItems()
	{
		return foundItems.iterator();
	}


	/**
	 * Get a vCard from the server indicated by the provided path.
	 * 
	 * @param path
	 * @return
	 */
	@SneakyThrows
	public VCard getVCard(String path)
	{
		// A prefetched card is removed when returned, so a second call for the same path issues a
		// GET.
		if (multigetCards.containsKey(path))
		{
			return multigetCards.remove(path);
		}
		GetMethod getRequest = new GetMethod(baseUri.resolve(path));

		// the connection is released when the entity is consumed below, the content is read first
		boolean success = execute(getRequest);

		if (success)
		{
			try
			{
				if (vcardParser == null)
				{
					vcardParser = new EntityDefinition(getRequest.getContent(), "UTF-8", (SyncSettings.LENIENT_PARSING ? 128 : 0) | 0x1f);
				}
				else
				{
					vcardParser.setStream(getRequest.getContent());
				}
				VCard vcard = (VCard) ComponentRegistry.parse(vcardParser, (SyncSettings.LENIENT_PARSING ? 128 : 0) | 0x1f);

				if (vcard != null)
				{
					vcard.setProfile(CertificateCodec.unquote(getRequest.getEtag()));
					getRequest.getEntity().consumeContent();

					return vcard;
				}
			}
			catch (Exception e)
			{
				Log2.info("org.dmfs.dav.CardDav", e.getMessage());
				e.printStackTrace();
			}
		}

		// On any failure the entity, if present, is drained before returning null.
		if (getRequest.getEntity() != null)
		{
			getRequest.getEntity().consumeContent();
		}

		return null;
	}


	/**
	 * Returns the stored Etag of a path. Has to be checked, if no etag was received from server.
	 * 
	 * @param path
	 * @return Etag
	 */
	public String getEtag(String path)
	{
		return etags.get(path);
	}


	/**
	 * Returns an iterator with the list of item paths that have been changed at the server
	 * 
	 * @return
	 */
	public Iterator<String> getChangedItems()
	{
		return changedItems.iterator();
	}


	/**
	 * Clears all sets of item paths and resets the sync state.
	 */
	public void reset()
	{
		// Unlike the sync methods, this marks the state as incremental, so isUpToDate() is true
		// until the next sync() sets the flags.
		foundItems.clear();
		deletedItems.clear();
		changedItems.clear();

		fullSync = false;
		incrementalSync = true;
	}


	/**
	 * Requests changes since the last sync. sync-collection is used if a sync token is given, otherwise a full sync is done. Server errors are retried.
	 */
	public void sync(String syncToken)
	{
		try
		{
			int retries = 5;
			while (true)
			{
				try
				{
					if (syncToken != null)
					{
						try
						{
							Log2.info("org.dmfs.dav.CardDav", "using sync-collection");
							syncCollection(syncToken);
							// A non-null but empty token still uses sync-collection and counts as
							// a full sync. isUpToDate() is true only after a sync-collection with
							// a non-empty token.
							fullSync = TextUtils.isEmpty(syncToken);
							incrementalSync = !fullSync;
							return;
						}
						catch (HttpStatusException e)
						{
							// These fallbacks apply only with a non-empty token, and only to
							// errors that syncCollection raised. A 403 (unless its body mentions
							// number-of-matches-within-limits), a 412 or a 400 restarts with a
							// null token. That is a full listing, so it ends with incrementalSync
							// false.
							if (!TextUtils.isEmpty(syncToken)
									&& ((e.statusCode == 403 && (e.getMessage() == null || !e.getMessage().contains("number-of-matches-within-limits")))
											|| e.statusCode == 412 || e.statusCode == 400) && "sync-collection".equals(e.statusText))
							{

								Log2.info("org.dmfs.dav.CardDav", "sync-collection failed: trying initial sync");
								syncCollection(null);
								fullSync = true;
							}
							else if (responseLimit > 0 && (e.statusCode == 507 || e.statusCode == 403) && "sync-collection".equals(e.statusText))
							{
								// This might be a HTTP-Error 507 because of too many responses
								Log2.info("org.dmfs.dav.CardDav", "sync-collection failed with insufficient storage space, trying again without limit");
								responseLimit = 0;
								syncCollection(syncToken);
								fullSync = TextUtils.isEmpty(syncToken);
								incrementalSync = !fullSync;
								return;
							}
							else
							{
								throw e;
							}
						}
						catch (HttpHostConnectException e)
						{
							// Only a refused connection, recognised by ECONNREFUSED in the cause's
							// message, falls back to PROPFIND. The stored token in serverUrl is
							// cleared so it is not reused.
							Throwable cause = e.getCause();
							if (cause != null && cause instanceof ConnectException && cause.getMessage() != null
									&& cause.getMessage().contains("ECONNREFUSED"))
							{
								Log2.info("org.dmfs.dav.CardDav", "sync-collection refused - falling back to full sync");
								performFullSync();
								fullSync = true;
								serverUrl = null;
							}
							else
							{
								// not handled
								throw e;
							}
						}
					}
					else
					{
						Log2.info("org.dmfs.dav.CardDav", "sync-collection not supported - falling back to full sync");
						performFullSync();
					}
					// All fallback paths reach this point, so any sync that did not return early
					// is marked as not incremental.
					incrementalSync = false;
					return;

				}
				catch (HttpStatusException s)
				{
					// Only status codes of 500 and above are retried. With retries at 5, failures
					// one to four loop again and the fifth is thrown, so there are at most five
					// attempts in all.
					if (--retries <= 0 || s.statusCode < 500)
					{
						throw s;
					}
					Log2.error("org.dmfs.dav.CardDav", "Server error, retrying " + retries + "times", s);
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}


	/**
	 * This method resolves a path. All characters except letters, digits, '_', '.' and '-' are removed from the path before this client's base url is used
	 * to resolve it.
	 * 
	 * @param remotePath
	 * @return a valid encoded path.
	 */
	public String resolvePath(String remotePath)
	{
		// Every character outside letters, digits, "_", "." and "-" is removed, slashes included.
		// For example, "ab/c d.vcf" becomes "abcd.vcf", resolved relative to the base URI.
		return baseUri.resolve(invalidPathCharPattern.matcher(remotePath).replaceAll("")).toString();
	}


	public boolean isUpToDate()
	{
		return incrementalSync && !fullSync;
	}


	/**
	 * Rethrows the given throwable without wrapping it, even if it's a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so a checked exception is rethrown as is without
		// being declared. The RuntimeException return type lets callers write "throw
		// sneakyThrow(e)", so the compiler sees that the branch never completes normally.
		throw (T) thrown;
	}

}
