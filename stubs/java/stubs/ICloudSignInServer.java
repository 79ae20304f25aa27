/*
 * Stand-in for the iCloud sign-in endpoint (appleauth/auth/signin) the iCloud auth check posts the credentials to, whose real server can't be
 * reached from here. A plain HTTP server on 127.0.0.1 (com.sun.net.httpserver), started by the tests; the app reaches it through the string
 * resource icloud_signin_url. It reads accountName and password from the posted JSON and answers from the users it holds: a user with two-factor
 * sign-in gets 409 with authType "sa", a user without it 200 with authType "non-sa", an unknown user or a wrong password 401.
 * It also stands in for the MMe login (setup/authenticate/<user name>, string resource mme_authenticate_url): with the user's credentials
 * (HTTP Basic) it answers a property list with the account id (dsPrsID, from the user name) and a token it issues (mmeAuthToken), else 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;


public final class ICloudSignInServer
{
	private final HttpServer mServer;

	/**
	 * The users: name → password and whether they sign in with two factors.
	 */
	private final Map<String, Object[]> mUsers = new ConcurrentHashMap<String, Object[]>();


	/**
	 * Starts the stand-in on 127.0.0.1.
	 *
	 * @param port
	 *            The port, 0 for any free one.
	 */
	public ICloudSignInServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/appleauth/auth/signin", this::signIn);
		mServer.createContext("/setup/authenticate/", this::mmeLogin);
		mServer.start();
	}


	/**
	 * Adds a user.
	 */
	public ICloudSignInServer user(String name, String password, boolean twoFactor)
	{
		mUsers.put(name, new Object[] { password, twoFactor });
		return this;
	}


	public void stop()
	{
		mServer.stop(0);
	}


	private void signIn(HttpExchange exchange) throws IOException
	{
		int status = 401;
		String body = "{\"serviceErrors\":[{\"code\":\"-20101\"}]}";
		try (InputStream in = exchange.getRequestBody())
		{
			JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			Object[] user = mUsers.get(request.optString("accountName"));
			if (user != null && user[0].equals(request.optString("password")))
			{
				boolean twoFactor = (Boolean) user[1];
				status = twoFactor ? 409 : 200;
				body = new JSONObject().put("authType", twoFactor ? "sa" : "non-sa").toString();
			}
		}
		catch (Exception e)
		{
			status = 400;
			body = "{}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	private void mmeLogin(HttpExchange exchange) throws IOException
	{
		int status = 401;
		String body = "";
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic "))
		{
			String[] credentials = new String(java.util.Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			Object[] user = mUsers.get(credentials[0]);
			String path = exchange.getRequestURI().getPath();
			if (user != null && credentials.length == 2 && user[0].equals(credentials[1]) && path.endsWith("/" + credentials[0]))
			{
				status = 200;
				body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>appleAccountInfo</key><dict><key>dsPrsID</key>"
					+ "<string>" + (credentials[0].hashCode() & 0x7fffffff) + "</string></dict><key>tokens</key><dict><key>mmeAuthToken</key><string>"
					+ java.util.UUID.randomUUID() + "</string></dict></dict></plist>";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
