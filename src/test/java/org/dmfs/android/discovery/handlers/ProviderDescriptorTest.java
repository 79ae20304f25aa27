/*
 * Parses small XML strings with XmlObjectPull using the types in ProviderDescriptor.TYPE_REGISTRY
 * and checks the objects built from them. One document yields a single provider with its name and
 * its ordered services; the other yields a set of authorities.
 */
package org.dmfs.android.discovery.handlers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.XmlObjectPull;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * The provider descriptors of the discovery configuration: attributes and child lists filled by reflection, authorities of any element name.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderDescriptorTest
{
	@Test
	public void testReadProviders() throws Exception
	{
		XmlObjectPull pull = new XmlObjectPull(parser("<providers><provider name=\"Example\"><domains><domain name=\"example.com\"/></domains>"
			+ "<services><service url=\"https://127.0.0.1/dav\"/><service url=\"https://127.0.0.1/cal\"/></services></provider></providers>"));
		pull.useContext(ProviderDescriptor.TYPE_REGISTRY);
		List<ProviderDescriptor> providers = pull.pull(ProviderDescriptor.PROVIDERS, null, new ParserContext());

		assertEquals(1, providers.size());
		assertEquals("Example", providers.get(0).providerName);
		// serviceList keeps document order, so index 1 is the second service, the one ending in
		// /cal.
		assertEquals(URI.create("https://127.0.0.1/cal"), providers.get(0).serviceList.get(1).uri);

		// The second authority sits in an element named a, yet it still lands in the set beside
		// the one in authority.
		pull = new XmlObjectPull(parser("<authorities><authority>com.android.calendar</authority><a>org.dmfs.tasks</a></authorities>"));
		pull.useContext(ProviderDescriptor.TYPE_REGISTRY);
		assertEquals(new HashSet<String>(Arrays.asList("com.android.calendar", "org.dmfs.tasks")),
			pull.pull(ServiceDescriptor.AUTHORITIES, null, new ParserContext()));
	}


	private static XmlPullParser parser(String xml) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// The parser is namespace aware, so elements are reported with their namespace, which is
		// empty in these documents.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}
}
