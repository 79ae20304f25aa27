/*
 * Parses a subscription-error body into a set of invalid topics and serializes a subscribe
 * request, checking its element order and namespace. Both go through the XML object framework in
 * the WebDAV-Push namespace.
 */
package org.dmfs.android.davpush.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * The WebDAV-Push request and error bodies in the push namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class PushElementsTest
{
	/**
	 * Every element in both tests is expected in this namespace.
	 */
	private final static String NS = "urn:ietf:params:xml:ns:dav-push";


	@Test
	public void testSubscriptionErrorMergesInvalidTopics() throws Exception
	{
		// Two invalid-topics elements with an unknown element between them; a, b and c must merge
		// into one set, while x, inside the unknown element, must not appear.
		String xml = "<subscription-error xmlns=\"" + NS + "\"><invalid-topics><topic>a</topic><topic>b</topic></invalid-topics>"
			+ "<unknown><topic>x</topic></unknown><invalid-topics><topic>c</topic></invalid-topics></subscription-error>";
		XmlObjectPull pull = new XmlObjectPull(parser(xml));
		pull.useContext(PushElements.namespace);
		Set<String> invalid = pull.pull(null, null, new ParserContext());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), invalid);
	}


	@Test
	public void testSubscribeRequest() throws Exception
	{
		StringWriter out = new StringWriter();
		SerializerContext context = new SerializerContext(PushElements.namespace);
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, out);
		// The last argument is 0, and an expires element is still expected in the output.
		serializer.serialize(context, PushElements.subscribe, new SubscribeRequest(new SelectedTransport(URI.create("http://127.0.0.1/push"), "data"),
			new HashSet<String>(Arrays.asList("topic-1")), 0));

		XmlPullParser parser = parser(out.toString());
		StringBuilder names = new StringBuilder();
		// Collects each start tag's name in document order, each with a leading space, which is
		// why the expected string begins with one.
		while (parser.next() != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				assertEquals(NS, parser.getNamespace());
				names.append(' ').append(parser.getName());
			}
		}
		// Only the sequence of start tags is compared here, not how they nest.
		assertEquals(" subscribe topic selected-transport transport-uri client-data expires", names.toString());
		// The transport URI must appear as element text, not as an attribute value.
		assertTrue(out.toString().contains(">http://127.0.0.1/push<"));
	}


	/**
	 * Namespace awareness is what lets getNamespace in the second test return each element's
	 * namespace.
	 */
	private static XmlPullParser parser(String xml) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}
}
