/*
 * Stand-in for a WebDAV-Push server (namespace urn:ietf:params:xml:ns:dav-push) on 127.0.0.1, started by the tests. It serves a set of topics and takes
 * subscribe requests (POST of a subscribe element to /subscribe): if every topic is one it serves, it keeps each topic with the client data of the selected
 * transport and answers 200; else it answers 403 with a subscription-error that lists the topics it doesn't serve.
 * It can be the DAV side of a DAV server as well (see {@link #forwardTo(String)}), which announces push for the server's collections as a DAV
 * server with push does: it passes the other requests on to that server and, where a PROPFIND answer lists the properties topic, subscribe-URL or
 * supported-transport-set of a collection as not found, answers them: the topic is the collection's path (a topic it serves from then on), the
 * subscribe URL its own, and any transport will do.
 */
package pushserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.OAuth2Server;


public final class PushServer implements Closeable
{
	private final static String NS = "urn:ietf:params:xml:ns:dav-push";

	private final HttpServer mServer;
	private final Set<String> mTopics;
	private final List<Set<String>> mRequests = new ArrayList<Set<String>>();
	private final Map<String, String> mSubscriptions = new HashMap<String, String>();


	/**
	 * Starts a push server on a free port of 127.0.0.1 that serves the given topics.
	 */
	public PushServer(String... topics) throws IOException
	{
		mTopics = new HashSet<String>(Arrays.asList(topics));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/subscribe", this::subscribe);
		mServer.start();
	}


	/**
	 * @return The subscribe URL of this server.
	 */
	public URI subscribeUrl()
	{
		return URI.create("http://127.0.0.1:" + mServer.getAddress().getPort() + "/subscribe");
	}


	/**
	 * Makes this server the DAV side of the given DAV server too: all requests but the subscribe requests go there, with their credentials, and
	 * PROPFIND answers announce push for its collections.
	 *
	 * @param davServer
	 *            The scheme and authority of the DAV server, like <code>http://127.0.0.1:5232</code>.
	 */
	public PushServer forwardTo(String davServer)
	{
		mServer.createContext("/", exchange -> {
			try
			{
				HttpResponse<byte[]> response = OAuth2Server.forward(exchange, davServer.replaceAll("/+$", ""),
					exchange.getRequestHeaders().getFirst("Authorization"));
				OAuth2Server.answer(exchange, response, "PROPFIND".equals(exchange.getRequestMethod()) && response.statusCode() == 207 ? announce(response
					.body()) : response.body());
			}
			finally
			{
				exchange.close();
			}
		});
		return this;
	}


	/**
	 * @return The topics of each subscribe request, in the order they came in.
	 */
	public synchronized List<Set<String>> requests()
	{
		return new ArrayList<Set<String>>(mRequests);
	}


	/**
	 * @return The client data the given topic is subscribed with, or <code>null</code>.
	 */
	public synchronized String clientData(String topic)
	{
		return mSubscriptions.get(topic);
	}


	private void subscribe(HttpExchange exchange) throws IOException
	{
		Document request;
		try (InputStream in = exchange.getRequestBody())
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			request = factory.newDocumentBuilder().parse(in);
		}
		catch (Exception e)
		{
			answer(exchange, 400, "text/plain", "can't parse request: " + e);
			return;
		}
		Set<String> topics = new HashSet<String>();
		NodeList topicNodes = request.getElementsByTagNameNS(NS, "topic");
		for (int i = 0; i < topicNodes.getLength(); ++i)
		{
			topics.add(topicNodes.item(i).getTextContent().trim());
		}
		NodeList clientData = request.getElementsByTagNameNS(NS, "client-data");
		if (!"POST".equals(exchange.getRequestMethod()) || !NS.equals(request.getDocumentElement().getNamespaceURI())
			|| !"subscribe".equals(request.getDocumentElement().getLocalName()) || clientData.getLength() != 1)
		{
			answer(exchange, 400, "text/plain", "not a subscribe request");
			return;
		}

		Set<String> invalid = new HashSet<String>(topics);
		StringBuilder error = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><subscription-error xmlns=\"" + NS + "\"><invalid-topics>");
		synchronized (this)
		{
			mRequests.add(topics);
			invalid.removeAll(mTopics);
			if (invalid.isEmpty())
			{
				for (String topic : topics)
				{
					mSubscriptions.put(topic, clientData.item(0).getTextContent().trim());
				}
			}
		}
		if (invalid.isEmpty())
		{
			answer(exchange, 200, "text/plain", "");
			return;
		}
		for (String topic : invalid)
		{
			error.append("<topic>").append(topic).append("</topic>");
		}
		answer(exchange, 403, "application/xml; charset=utf-8", error.append("</invalid-topics></subscription-error>").toString());
	}


	/**
	 * Answers the push properties of the collections in the given multistatus that it lists as not found.
	 */
	private byte[] announce(byte[] multistatus) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document answer = factory.newDocumentBuilder().parse(new ByteArrayInputStream(multistatus));
			NodeList asked = answer.getElementsByTagNameNS(NS, "*");
			List<Node> properties = new ArrayList<Node>();
			for (int i = 0; i < asked.getLength(); ++i)
			{
				properties.add(asked.item(i));
			}
			Map<Node, Node> found = new HashMap<Node, Node>();
			for (Node property : properties)
			{
				Element propstat = (Element) property.getParentNode().getParentNode();
				Element response = (Element) propstat.getParentNode();
				String href = response.getElementsByTagNameNS("DAV:", "href").item(0).getTextContent().trim();
				if (!href.endsWith("/") || !propstat.getElementsByTagNameNS("DAV:", "status").item(0).getTextContent().contains(" 404 "))
				{
					continue;
				}
				if ("topic".equals(property.getLocalName()))
				{
					property.setTextContent(href);
					synchronized (this)
					{
						mTopics.add(href);
					}
				}
				else if ("subscribe-URL".equals(property.getLocalName()))
				{
					property.appendChild(answer.createElementNS("DAV:", "href")).setTextContent(subscribeUrl().toString());
				}
				else if ("supported-transport-set".equals(property.getLocalName()))
				{
					property.appendChild(answer.createElementNS(NS, "transport"));
				}
				else
				{
					continue;
				}
				if (!found.containsKey(response))
				{
					Node ok = response.appendChild(answer.createElementNS("DAV:", "propstat"));
					found.put(response, ok.appendChild(answer.createElementNS("DAV:", "prop")));
					ok.appendChild(answer.createElementNS("DAV:", "status")).setTextContent("HTTP/1.1 200 OK");
				}
				found.get(response).appendChild(property.getParentNode().removeChild(property));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}


	private static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}


	@Override
	public void close()
	{
		mServer.stop(0);
	}
}
