package org.dmfs.android.authenticator.mme;

import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.identity.MMeIdentity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Logs in to the MMe setup service: a GET of <code>&lt;endpoint&gt;/&lt;user name&gt;</code> with the user's credentials (HTTP Basic) that
 * answers with a property list holding the account's id (<code>dsPrsID</code>) and its token (<code>mmeAuthToken</code>).
 */
public final class MMeClient
{
	private MMeClient()
	{
	}


	/**
	 * Logs the given user in.
	 *
	 * @param endpoint
	 *            The URI of the MMe authenticate service, the string resource <code>mme_authenticate_url</code>.
	 * @param trustStore
	 *            The certificates to trust for HTTPS, <code>null</code> for the system's.
	 *
	 * @return The {@link MMeIdentity} of the user.
	 *
	 * @throws AuthenticationException
	 *             if the service refuses the credentials.
	 * @throws MMeException
	 *             if the login failed for another reason.
	 */
	public static MMeIdentity authenticate(String username, String password, URI endpoint, KeyStore trustStore) throws AuthenticationException,
		NoSuchAlgorithmException, KeyStoreException, MMeException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) endpoint.resolve(android.net.Uri.encode(username)).toURL().openConnection();
			if (trustStore != null && connection instanceof HttpsURLConnection)
			{
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				throw new AuthenticationException("MMe login of " + username + " refused");
			}
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new MMeException("unexpected status " + status + " from " + endpoint);
			}
			try (InputStream in = connection.getInputStream())
			{
				return identity(in);
			}
		}
		catch (IOException | XmlPullParserException | KeyManagementException e)
		{
			throw new MMeException("MMe login failed", e);
		}
	}


	/**
	 * Reads the values of the keys <code>dsPrsID</code> and <code>mmeAuthToken</code> from the property list.
	 */
	private static MMeIdentity identity(InputStream in) throws XmlPullParserException, IOException, MMeException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		String id = null;
		String token = null;
		String key = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event != XmlPullParser.START_TAG)
			{
				continue;
			}
			if ("key".equals(parser.getName()))
			{
				key = parser.nextText();
			}
			else if ("dsPrsID".equals(key) && ("string".equals(parser.getName()) || "integer".equals(parser.getName())))
			{
				id = parser.nextText();
				key = null;
			}
			else if ("mmeAuthToken".equals(key) && "string".equals(parser.getName()))
			{
				token = parser.nextText();
				key = null;
			}
		}
		if (id == null || token == null)
		{
			throw new MMeException("no identity in MMe answer");
		}
		return new MMeIdentity(id, token);
	}
}
