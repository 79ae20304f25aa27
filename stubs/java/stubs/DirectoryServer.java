/*
 * Stand-in for the provider directory the discovery requests of com.taltevel.discovery ask (autocomplete, providers by domain,
 * custom-domain providers, provider details, ping): a plain HTTP server on 127.0.0.1 that computes each answer from the request and the
 * providers in stubs/directory.json. The app reaches it through the string resource discovery_directory_url. Tests and the start run it
 * with DirectoryServer.start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


public final class DirectoryServer
{
	/**
	 * The port of discovery_directory_url.
	 */
	public final static int PORT = 5233;

	private static HttpServer sServer;


	/**
	 * Starts the server unless it runs (also one started by another class loader, e.g. of another test sandbox).
	 */
	public static synchronized void start() throws IOException
	{
		if (sServer != null)
		{
			return;
		}
		try
		{
			new Socket("127.0.0.1", PORT).close();
			return;
		}
		catch (IOException e)
		{
			// none runs yet
		}
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		sServer.createContext("/", DirectoryServer::handle);
		sServer.start();
	}


	private static void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/directory.json").toPath()), StandardCharsets.UTF_8));
			JSONArray providers = data.getJSONArray("providers");
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			String domain = parameter(uri, "domain");
			if ("/ping".equals(path))
			{
				body = new JSONObject().put("config", data.getString("config")).toString();
			}
			else if ("/autocomplete".equals(path))
			{
				JSONArray domains = new JSONArray();
				for (int i = 0; i < providers.length(); ++i)
				{
					JSONArray providerDomains = providers.getJSONObject(i).getJSONArray("domains");
					for (int j = 0; j < providerDomains.length(); ++j)
					{
						if (domain != null && providerDomains.getString(j).startsWith(domain))
						{
							domains.put(providerDomains.getString(j));
						}
					}
				}
				body = new JSONObject().put("domains", domains).toString();
			}
			else if ("/providers/".equals(path))
			{
				// lists carry no services, the details do
				boolean customOnly = "true".equals(parameter(uri, "only_custom_domain"));
				JSONArray result = new JSONArray();
				for (int i = 0; i < providers.length(); ++i)
				{
					JSONObject provider = providers.getJSONObject(i);
					if (customOnly ? provider.optBoolean("custom_domain") : domain != null && contains(provider.getJSONArray("domains"), domain))
					{
						result.put(new JSONObject().put("id", provider.getString("id")).put("name", provider.getString("name"))
							.put("domains", provider.getJSONArray("domains")));
					}
				}
				body = result.toString();
			}
			else
			{
				body = null;
				for (int i = 0; i < providers.length(); ++i)
				{
					if (path.equals("/providers/" + providers.getJSONObject(i).getString("id")))
					{
						body = providers.getJSONObject(i).toString();
					}
				}
				if (body == null)
				{
					status = 404;
					body = "{}";
				}
			}
		}
		catch (JSONException e)
		{
			status = 500;
			body = "{}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}


	private static String parameter(URI uri, String name)
	{
		String query = uri.getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.startsWith(name + "="))
				{
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}


	private static boolean contains(JSONArray array, String value) throws JSONException
	{
		for (int i = 0; i < array.length(); ++i)
		{
			if (value.equalsIgnoreCase(array.getString(i)))
			{
				return true;
			}
		}
		return false;
	}
}
