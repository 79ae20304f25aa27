/*
 * Wraps a provider's JSON object and checks every required field once in the constructor, so the
 * getters can read with the lenient opt methods and not fail. The services, with any trusted
 * certificates loaded into key stores, are built once and kept in a list; the other getters read
 * the held JSON on each call. The static parse and format convert times to and from the JSON text
 * form, and toJson turns any Provider back into that object.
 */
package com.taltevel.api.model.basic;

import com.taltevel.api.model.Provider;
import com.taltevel.api.model.ProviderService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dmfs.g.n.g;
import org.dmfs.http.exceptions.ProtocolException;
import org.dmfs.p.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * A {@link Provider} read from its JSON form: <code>id</code>, <code>name</code>, <code>domains</code>, <code>last-modified</code>
 * (<code>yyyy-MM-ddTHH:mm:ssZ</code>) and <code>services</code>, each with <code>service-type</code>, <code>name</code>, <code>uri</code> and
 * optionally <code>com-taltevel-certificates</code> (PEM certificates to trust).
 */
public final class JsonProvider implements Provider
{
	/**
	 * The Z is a quoted literal, not a zone pattern, so the zone comes only from setTimeZone;
	 * there are no milliseconds, so parse(format(t)) gives t cut to whole seconds.
	 */
	private final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private final JSONObject mJson;
	private final List<ProviderService> mServices = new ArrayList<ProviderService>();


	/**
	 * @throws ProtocolException
	 *             if the JSON lacks a value or holds a malformed one.
	 */
	public JsonProvider(JSONObject json) throws ProtocolException
	{
		mJson = json;
		try
		{
			// The values of id, name and domains are only checked for presence here; a missing one
			// throws JSONException and ends up as ProtocolException.
			json.getString("id");
			json.getString("name");
			json.getJSONArray("domains");
			parse(json.getString("last-modified"));
			JSONArray services = json.getJSONArray("services");
			for (int i = 0; i < services.length(); ++i)
			{
				JSONObject service = services.getJSONObject(i);
				// URI.create throws IllegalArgumentException on a malformed uri and keyStore
				// throws on unreadable certificates; both are caught below, so a single bad
				// service rejects the whole provider.
				mServices.add(new JsonService(service.getString("name"), service.getString("service-type"), URI.create(service.getString("uri")),
					keyStore(service.optJSONArray("com-taltevel-certificates"))));
			}
		}
		catch (JSONException | IllegalArgumentException | GeneralSecurityException | java.io.IOException e)
		{
			throw new ProtocolException("invalid provider " + json, e);
		}
	}


	@Override
	public String[] getDomains()
	{
		JSONArray domains = mJson.optJSONArray("domains");
		String[] result = new String[domains.length()];
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = domains.optString(i);
		}
		return result;
	}


	@Override
	public String getId()
	{
		return mJson.optString("id");
	}


	@Override
	public a_2 getLastModified()
	{
		return parse(mJson.optString("last-modified"));
	}


	@Override
	public Iterator<g> getGroups()
	{
		// This JSON form holds no groups, so the iterator is always empty.
		return Collections.emptyIterator();
	}


	@Override
	public String getName()
	{
		return mJson.optString("name");
	}


	@Override
	public Iterator<ProviderService> getServices()
	{
		return mServices.iterator();
	}


	/**
	 * Parses a time in the JSON form.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value has another form.
	 */
	public static a_2 parse(String value)
	{
		// A fresh SimpleDateFormat per call, since an instance keeps parse and format state and
		// these static methods may run concurrently.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(a_2.b);
		try
		{
			return new a_2(format.parse(value).getTime());
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("invalid time " + value, e);
		}
	}


	/**
	 * Returns the given time in the JSON form.
	 */
	public static String format(a_2 value)
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		format.setTimeZone(a_2.b);
		return format.format(value.e());
	}


	/**
	 * Returns the JSON form of the given provider.
	 */
	public static JSONObject toJson(Provider provider) throws JSONException, ProtocolException
	{
		// Returns the held object itself, not a copy, so it carries any fields beyond the ones
		// read here.
		if (provider instanceof JsonProvider)
		{
			return ((JsonProvider) provider).mJson;
		}
		JSONArray services = new JSONArray();
		for (Iterator<ProviderService> i = provider.getServices(); i.hasNext();)
		{
			ProviderService service = i.next();
			JSONObject json = new JSONObject().put("service-type", service.getServiceType()).put("name", service.getName())
				.put("uri", service.getUri().toASCIIString());
			// A null key store means trust the system's certificates, so no certificates key is
			// written and keyStore reads the missing key back as null.
			if (service.getKeyStore() != null)
			{
				JSONArray certificates = new JSONArray();
				try
				{
					for (String alias : Collections.list(service.getKeyStore().aliases()))
					{
						// Each certificate becomes one PEM block with its DER bytes base64 encoded
						// on a single line.
						certificates.put("-----BEGIN CERTIFICATE-----\n"
							+ android.util.Base64.encodeToString(service.getKeyStore().getCertificate(alias).getEncoded(), android.util.Base64.NO_WRAP)
							+ "\n-----END CERTIFICATE-----");
					}
				}
				catch (GeneralSecurityException e)
				{
					throw new ProtocolException("can't read the certificates of " + service.getUri(), e);
				}
				json.put("com-taltevel-certificates", certificates);
			}
			services.put(json);
		}
		// A provider without a last-modified time is written with a_2 built from 0, so the
		// constructor's parse of the result has a value to read.
		return new JSONObject().put("id", provider.getId()).put("name", provider.getName()).put("domains", new JSONArray(provider.getDomains()))
			.put("last-modified", format(provider.getLastModified() == null ? new a_2(0L) : provider.getLastModified())).put("services", services);
	}


	private static KeyStore keyStore(JSONArray certificates) throws GeneralSecurityException, java.io.IOException, JSONException
	{
		// A missing certificates array yields null, meaning trust the system's; an empty array
		// yields an empty key store instead.
		if (certificates == null)
		{
			return null;
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with no stream creates an empty key store; entries can't be set on a key store
		// that hasn't been loaded.
		keyStore.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < certificates.length(); ++i)
		{
			Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(certificates.getString(i).getBytes(StandardCharsets.US_ASCII)));
			// Aliases follow array positions, so two PEM strings become cert0 and cert1.
			keyStore.setCertificateEntry("cert" + i, certificate);
		}
		return keyStore;
	}


	private final static class JsonService implements ProviderService
	{
		private final String mName;
		private final String mType;
		private final URI mUri;
		private final KeyStore mKeyStore;


		JsonService(String name, String type, URI uri, KeyStore keyStore)
		{
			mName = name;
			mType = type;
			mUri = uri;
			mKeyStore = keyStore;
		}


		@Override
		public String getName()
		{
			return mName;
		}


		@Override
		public String getServiceType()
		{
			return mType;
		}


		@Override
		public URI getUri()
		{
			return mUri;
		}


		@Override
		public KeyStore getKeyStore()
		{
			return mKeyStore;
		}
	}
}
