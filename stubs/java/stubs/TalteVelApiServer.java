/*
 * Stand-in for the TalteVel API (a host service whose real server can't be reached from here) that the account service pings
 * (com.taltevel.api.requests.PingRequest) and the setup wizard loads providers from. A plain HTTP server on 127.0.0.1 (com.sun.net.httpserver)
 * that the tests start on the port of the string resource taltevel_api_url; it answers from stubs/taltevel-api.json:
 * - POST /ping with a client's Basic authorization and {"provider": id, ...}: 200 {"sponsoring-date": the date a test's own call set
 *   (sponsor), else the epoch: unpaid, "provider": the provider's data}; 401 without authorization, 404 for an unknown provider.
 * - GET /providers/<id>: the provider's data, or 404.
 * A test may add a certificate that the clients of a service type are to trust (trust).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


public final class TalteVelApiServer
{
	/**
	 * The port of taltevel_api_url.
	 */
	public final static int PORT = 29742;

	private final HttpServer mServer;
	private final JSONArray mProviders;
	private final Map<String, String> mSponsoredUntil = new HashMap<String, String>();


	/**
	 * Starts the stand-in on 127.0.0.1 with the providers of stubs/taltevel-api.json.
	 */
	public TalteVelApiServer() throws Exception
	{
		mProviders = new JSONObject(new String(Files.readAllBytes(new File("stubs/taltevel-api.json").toPath()), StandardCharsets.UTF_8))
			.getJSONArray("providers");
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}


	/**
	 * Adds a PEM certificate that the clients of the providers' services of the given type are to trust (<code>com-taltevel-certificates</code>),
	 * e.g. that of a server the test starts.
	 */
	public TalteVelApiServer trust(String serviceType, String certificate) throws Exception
	{
		for (int i = 0; i < mProviders.length(); ++i)
		{
			JSONArray services = mProviders.getJSONObject(i).getJSONArray("services");
			for (int j = 0; j < services.length(); ++j)
			{
				if (serviceType.equals(services.getJSONObject(j).getString("service-type")))
				{
					services.getJSONObject(j).put("com-taltevel-certificates", new JSONArray().put(certificate));
				}
			}
		}
		return this;
	}


	/**
	 * Lets the ping answer that the provider is sponsored until the given date (in the API's form, e.g. "2027-12-31T00:00:00Z"). Only a test
	 * calls this; by default a provider is not sponsored.
	 */
	public TalteVelApiServer sponsor(String providerId, String until)
	{
		mSponsoredUntil.put(providerId, until);
		return this;
	}


	public void stop()
	{
		mServer.stop(0);
	}


	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 404;
		String body = "{}";
		try
		{
			String path = exchange.getRequestURI().getPath();
			if ("/ping".equals(path) && "POST".equals(exchange.getRequestMethod()))
			{
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				JSONObject request;
				try (InputStream in = exchange.getRequestBody())
				{
					request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				JSONObject provider = provider(request.getString("provider"));
				if (authorization == null || !authorization.startsWith("Basic "))
				{
					status = 401;
				}
				else if (provider != null)
				{
					status = 200;
					body = new JSONObject().put("sponsoring-date", mSponsoredUntil.getOrDefault(request.getString("provider"), "1970-01-01T00:00:00Z"))
						.put("provider", provider).toString();
				}
			}
			else if (path.startsWith("/providers/") && provider(path.substring(11)) != null)
			{
				status = 200;
				body = provider(path.substring(11)).toString();
			}
		}
		catch (Exception e)
		{
			status = 400;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	private JSONObject provider(String id) throws Exception
	{
		for (int i = 0; i < mProviders.length(); ++i)
		{
			if (id.equals(mProviders.getJSONObject(i).getString("id")))
			{
				return mProviders.getJSONObject(i);
			}
		}
		return null;
	}
}
