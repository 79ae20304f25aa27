/*
 * Builds one account subscription with a single topic under one authority plus a transport URI. It
 * serializes the account map to XML in the subscription context, parses it back with a
 * namespace-aware pull parser in the same context, and compares the fields.
 */
package org.dmfs.android.davpush.config;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.davpush.config.SubscriptionConfig.AccountSubscription;
import org.dmfs.android.davpush.config.SubscriptionConfig.Topic;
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
 * The push subscriptions file keeps accounts, authorities, topics, client token and transport through a save and a load.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionConfigTest
{
	@Test
	public void testSaveAndLoad() throws Exception
	{
		Account account = new Account("user", "org.dmfs.account.test");
		AccountSubscription subscription = new AccountSubscription(account);
		Topic topic = new Topic();
		topic.name = "topic-1";
		// A lifetime of 3600 must come back unchanged.
		topic.ttl = 3600;
		// 1234567890123 is far above Integer.MAX_VALUE (2147483647), so this value survives only
		// if the timestamp is kept as a full long.
		topic.lastSubscribed = 1234567890123L;
		topic.clientToken = "token";
		Map<String, Topic> topics = new HashMap<String, Topic>();
		topics.put(topic.name, topic);
		// Topics are stored per authority in a map keyed by topic name, which is how the result is
		// looked up below.
		subscription.putAuthority("com.android.calendar", topics);
		subscription.setTransportUri(URI.create("http://127.0.0.1/transport"));
		Map<Account, AccountSubscription> subscriptions = new HashMap<Account, AccountSubscription>();
		subscriptions.put(account, subscription);

		StringWriter out = new StringWriter();
		SerializerContext context = new SerializerContext(SubscriptionConfig.root);
		XmlObjectSerializer serializer = new XmlObjectSerializer();
		serializer.setOutput(context, out);
		// The account map is written under subscriptionsKey and is pulled back below with the same
		// key.
		serializer.serialize(context, SubscriptionConfig.subscriptionsKey, subscriptions);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// The parser is made namespace-aware so elements are matched by namespace as well as by
		// name.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(out.toString()));
		XmlObjectPull pull = new XmlObjectPull(parser);
		pull.useContext(SubscriptionConfig.root);
		Map<Account, AccountSubscription> loaded = pull.pull(SubscriptionConfig.subscriptionsKey, null, new ParserContext());

		AccountSubscription result = loaded.get(account);
		assertEquals(account, result.toAccount());
		// No client token was set on the subscription, so this compares whatever value it holds
		// with the one read back.
		assertEquals(subscription.getClientToken(), result.getClientToken());
		assertEquals(URI.create("http://127.0.0.1/transport"), result.getTransportUri());
		Topic resultTopic = result.getTopics("com.android.calendar").get("topic-1");
		assertEquals(3600, resultTopic.ttl);
		assertEquals(1234567890123L, resultTopic.lastSubscribed);
		assertEquals("token", resultTopic.clientToken);
	}
}
