/*
 * Defines how push subscriptions are read from and written to XML. A subscriptions element holds
 * one account element per Android account; each account holds authority elements containing topic
 * elements, plus optional params and subscribed-transport-uri children. Each builder's get starts
 * an element, either resetting a passed value for reuse or creating a new one; updateAttribute and
 * updateChild then fill it as attributes and parsed children arrive. writeAttributes and
 * writeChildren emit the same structure when serializing. Keys are compared by reference against
 * the static key fields, so only those instances match.
 */
package org.dmfs.android.davpush.config;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.util.Base64;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ElementMapObjectBuilder;
import org.dmfs.xml.builder.UriObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;

public class SubscriptionConfig
{
	public final static XmlContext root = ConfigRoot.INSTANCE;

	public static class Topic
	{
		public String name;
		/**
		 * Stored as the decimal text of a long in the last-subscribed attribute.
		 */
		public long lastSubscribed;
		public int ttl;
		public String clientToken;
		public boolean enabled = false;
	}

	private static final QualifiedName nameKey = QualifiedName.get("name");

	private static final QualifiedName typeKey = QualifiedName.get("type");

	private static final QualifiedName clientIdKey = QualifiedName.get("client-id");

	private static final QualifiedName ttlKey = QualifiedName.get("ttl");

	private static final QualifiedName lastSubscribedKey = QualifiedName.get("last-subscribed");

	private static final QualifiedName clientTokenKey = QualifiedName.get("client-token");

	private static final Encoding<URI> subscribedTransportUriKey = Encoding.register(QualifiedName.get("subscribed-transport-uri"), UriObjectBuilder.INSTANCE);

	static final Encoding<Map<Encoding<?>, Object>> paramsKey = Encoding.register(QualifiedName.get("params"), new ElementMapObjectBuilder(10));

	private static final Encoding<Topic> topicKey = Encoding.register(QualifiedName.get("topic"), new AbstractObjectBuilder<Topic>() {

		@Override
		public Topic get(Encoding<Topic> encoding,  Topic value, ParserContext context)
		{
			// A reused topic loses its client token, so a topic without a client-token attribute
			// ends up with null; the other fields keep their values until attributes overwrite
			// them.
			if (value != null)
			{
				value.clientToken = null;
				return value;
			}
			else
			{
				return new Topic();
			}
		}

		@Override
		public Topic updateAttribute(Encoding<Topic> encoding,  Topic value, QualifiedName subkey, String subtext,
				ParserContext context)
		{
			// topic name
			if (subkey == nameKey)
			{
				value.name = subtext;
			}
			// subscription ttl
			if (subkey == ttlKey)
			{
				// Non-numeric text makes parseInt throw NumberFormatException out of this builder;
				// the same holds for parseLong on last-subscribed below.
				value.ttl = Integer.parseInt(subtext);
			}
			// last subscribed
			if (subkey == lastSubscribedKey)
			{
				value.lastSubscribed = Long.parseLong(subtext);
			}
			// client token
			if (subkey == clientTokenKey)
			{
				value.clientToken = subtext;
			}
			return value;
		}

		@Override
		public void writeAttributes(Encoding<Topic> encoding,
				Topic value, XmlObjectSerializer.AttributeWriter out, SerializerContext context)
				throws SerializerException
		{
			out.writeAttribute(nameKey, value.name, context);
			// The int ttl goes through Long.toString, which yields the same digits, e.g. 3600
			// becomes "3600", so parseInt reads it back.
			out.writeAttribute(ttlKey, Long.toString(value.ttl), context);
			out.writeAttribute(lastSubscribedKey, Long.toString(value.lastSubscribed), context);
			// Omitted when null, which matches the reset in get.
			if (value.clientToken != null)
			{
				out.writeAttribute(clientTokenKey, value.clientToken, context);
			}
		}

	}, root);

	private static class Authority
	{
		String name;
		Map<String, Topic> topics;
	}

	private static final Encoding<Authority> authorityKey = Encoding.register(QualifiedName.get("authority"), new AbstractObjectBuilder<Authority>() {

		@Override
		public <VALUE> Authority updateChild(Encoding<Authority> encoding, Authority value,
				Encoding<VALUE> subkey, VALUE subtext, ParserContext context)
		{
			// Topics are keyed by name, so a second topic with the same name replaces the first.
			if (subkey == topicKey)
			{
				if (value.topics == null)
				{
					// Created only when the first topic arrives, so an authority with no topic
					// elements keeps topics null.
					value.topics = new HashMap<String, Topic>(16);
				}
				Topic topic = (Topic) subtext;
				value.topics.put(topic.name, topic);
			}
			return value;
		}

		@Override
		public Authority get(Encoding<Authority> encoding, Authority value,
				ParserContext context)
		{
			if (value != null)
			{
				// Dropping the old map instead of clearing it leaves untouched any map already
				// stored in an AccountSubscription by the account builder.
				value.topics = null;
				return value;
			}
			else
			{
				return new Authority();
			}
		}

		@Override
		public Authority updateAttribute(Encoding<Authority> encoding, Authority value,
				QualifiedName subkey, String subtext, ParserContext context)
		{
			if (subkey == nameKey)
			{
				value.name = subtext;
			}
			return value;
		}

		@Override
		public void writeAttributes(Encoding<Authority> encoding, Authority value,
				XmlObjectSerializer.AttributeWriter out, SerializerContext context) throws SerializerException
		{
			out.writeAttribute(nameKey, value.name, context);

		}

		@Override
		public void writeChildren(Encoding<Authority> encoding, Authority value, XmlObjectSerializer.ChildWriter out,
				SerializerContext context) throws SerializerException
		{
			if (value.topics != null)
			{
				// Topics are written in HashMap iteration order, so the input order of topic
				// elements is not kept.
				for (Topic t : value.topics.values())
				{
					out.writeChild(topicKey, t, context);
				}
			}

		}
	}, root);

	/**
	 * The account's state is its authorities, mapped from authority name to a map of topics keyed
	 * by topic name. name and type identify the Android account and are package visible so the
	 * builders can set them.
	 */
	public static class AccountSubscription
	{
		String name;
		String type;
		private String clientToken;
		private Map<String, Map<String, Topic>> authorities;
		private URI transportUri;
		private Map<Encoding<?>, Object> params;

		public AccountSubscription()
		{
			// nothing to do
		}

		public AccountSubscription(Account account)
		{
			this.name = account.name;
			this.type = account.type;
			this.authorities = new HashMap<String, Map<String, Topic>>(8);
		}

		public Account toAccount()
		{
			return new Account(name, type);
		}

		/**
		 * Returns null both when no params exist and when the key is absent.
		 */
		@SuppressWarnings("unchecked")
		public <T> T getParam(Encoding<T> key)
		{
			if (params == null)
			{
				return null;
			}
			return (T) params.get(key);
		}

		/**
		 * @return A {@link List} of all authorities that have the given topic.
		 */
		public List<String> findAuthorities(String topic)
		{
			// Scans each authority's topic map for the topic name. For example, topic "a" under
			// authorities x and y but not z yields x and y in key-set order. With no authorities
			// the list is empty.
			List<String> result = new ArrayList<String>(10);
			if (authorities == null)
			{
				return result;
			}
			for (String authority : authorities.keySet())
			{
				Map<String, Topic> topicList = authorities.get(authority);
				if (topicList != null && topicList.containsKey(topic))
				{
					result.add(authority);
				}
			}
			return result;
		}

		/**
		 * Replaces any topics already stored for that authority; the given map itself is stored.
		 */
		public void putAuthority(String authority, Map<String, Topic> topics)
		{
			if (authorities == null)
			{
				authorities = new HashMap<String, Map<String, Topic>>(8);
			}
			authorities.put(authority, topics);
		}

		public void setTransportUri(URI transportUri)
		{
			this.transportUri = transportUri;
		}

		public <T> void setParam(Encoding<T> key, T value)
		{
			if (params == null)
			{
				params = new HashMap<Encoding<?>, Object>(10);
			}
			params.put(key, value);
		}

		public URI getTransportUri()
		{
			return transportUri;
		}

		/**
		 * Returns the stored map itself, so changes to it change this subscription; null when the
		 * authority is unknown.
		 */
		public Map<String, Topic> getTopics(String authority)
		{
			return authorities == null ? null : authorities.get(authority);
		}

		/**
		 * Return the client token, which identifies this subscription.
		 * 
		 * @return A client token.
		 */
		@SuppressLint("TrulyRandom")
		public String getClientToken()
		{
			// create a new client token, if it doesn't exist
			if (clientToken == null)
			{
				// 32 random bytes encode to 43 URL-safe Base64 characters, since 256 bits need
				// ceil(256/6) = 43 six-bit characters and padding is off. The token is made once
				// per object and kept, and writeAttributes persists it as client-id.
				SecureRandom secureRandom = new SecureRandom();
				byte[] bytes = new byte[32];
				secureRandom.nextBytes(bytes);
				clientToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			}

			return clientToken;
		}

		/**
		 * Remove a given authority from this push service subscription.
		 * 
		 * @param authority
		 *            The authority to remove.
		 */
		public void removeAuthority(String authority)
		{
			// Removes the entry together with its topic map. authorities must already exist here,
			// created by the Account constructor, putAuthority or parsing.
			authorities.remove(authority);
		}
	}

	private static final Encoding<AccountSubscription> accountKey = Encoding.register(QualifiedName.get("account"), new AbstractObjectBuilder<AccountSubscription>() {

		// One Authority shared by every writeChildren call of this builder; it only carries each
		// entry's name and topics to the authority encoding.
		private final Authority authority = new Authority();

		@SuppressWarnings("unchecked")
		@Override
		public <VALUE> AccountSubscription updateChild(
				Encoding<AccountSubscription> encoding,
				AccountSubscription value, Encoding<VALUE> subkey,
				VALUE subtext, ParserContext context)
		{
			// The parsed Authority's topic map is stored directly, which is why Authority.get
			// replaces that map rather than clearing it. An authority without topics is stored
			// with null topics.
			if (subkey == authorityKey)
			{
				if (value.authorities == null)
				{
					value.authorities = new HashMap<String, Map<String, Topic>>(6);
				}

				Authority authority = (Authority) subtext;
				value.authorities.put(authority.name, authority.topics);

				// put the authority into the context
				context.put(authorityKey, authority);
			}
			// push params
			if (subkey == paramsKey)
			{
				// Parsed params are merged into an existing map, so later keys overwrite earlier
				// ones; without a map, the parsed one is adopted.
				if (value.params != null)
				{
					value.params.putAll((Map<Encoding<?>, Object>) subtext);
				}
				else
				{
					value.params = (Map<Encoding<?>, Object>) subtext;
				}
			}
			// subscribed transport URI
			else if (subkey == subscribedTransportUriKey)
			{
				value.transportUri = (URI) subtext;
			}
			return value;
		}

		@Override
		public AccountSubscription get(Encoding<AccountSubscription> encoding,
				AccountSubscription value, ParserContext context)
		{
			// Collections are cleared in place for reuse; name, type, client token and transport
			// URI stay until attributes or children replace them.
			if (value != null)
			{
				if (value.authorities != null)
				{
					value.authorities.clear();
				}
				if (value.params != null)
				{
					value.params.clear();
				}
				return value;
			}
			else
			{
				return new AccountSubscription();
			}
		}

		@Override
		public AccountSubscription updateAttribute(Encoding<AccountSubscription> encoding,
				AccountSubscription value, QualifiedName subkey, String subtext,
				ParserContext context)
		{
			if (subkey == nameKey)
			{
				value.name = subtext;
			}
			if (subkey == typeKey)
			{
				value.type = subtext;
			}
			// The client-id attribute restores the token, so getClientToken returns it instead of
			// making a new one.
			if (subkey == clientIdKey)
			{
				value.clientToken = subtext;
			}
			return value;
		}

		@Override
		public void writeAttributes(Encoding<AccountSubscription> encoding,
				AccountSubscription value, XmlObjectSerializer.AttributeWriter out, SerializerContext context)
				throws SerializerException
		{
			out.writeAttribute(nameKey, value.name, context);
			out.writeAttribute(typeKey, value.type, context);
			// getClientToken creates and stores a token if none exists, so serializing an account
			// also fixes its client id.
			out.writeAttribute(clientIdKey, value.getClientToken(), context);
		}

		@Override
		public void writeChildren(Encoding<AccountSubscription> encoding,
				AccountSubscription value, XmlObjectSerializer.ChildWriter out, SerializerContext context)
				throws SerializerException
		{
			if (value.authorities != null)
			{
				for (String key : value.authorities.keySet())
				{
					// re-use the authority object
					this.authority.name = key;
					this.authority.topics = value.authorities.get(key);
					out.writeChild(authorityKey, this.authority, context);
				}
			}
			if (value.params != null)
			{
				out.writeChild(paramsKey, value.params, context);
			}
			if (value.transportUri != null)
			{
				out.writeChild(subscribedTransportUriKey, value.transportUri, context);
			}

		}
	}, root);

	public static final Encoding<Map<Account, AccountSubscription>> subscriptionsKey = Encoding.register(QualifiedName.get("subscriptions"),
			new AbstractObjectBuilder<Map<Account, AccountSubscription>>() {

				@Override
				public <VALUE> Map<Account, AccountSubscription> updateChild(
						Encoding<Map<Account, AccountSubscription>> encoding,
						Map<Account, AccountSubscription> value,
						Encoding<VALUE> subkey, VALUE subtext,
						ParserContext context)
				{
					// Entries are keyed by an Account built from name and type; Account equality
					// uses both, so a repeated account replaces the earlier one.
					if (subkey == accountKey)
					{
						AccountSubscription account = (AccountSubscription) subtext;
						value.put(new Account(account.name, account.type), account);
					}
					return value;
				}

				@Override
				public Map<Account, AccountSubscription> get(
						Encoding<Map<Account, AccountSubscription>> encoding,
						Map<Account, AccountSubscription> value,
						ParserContext context)
				{
					// A reused map is cleared, so accounts missing from the new input drop out.
					if (value != null)
					{
						value.clear();
						return value;
					}
					else
					{
						return new HashMap<Account, AccountSubscription>(10);
					}
				}

				@Override
				public void writeChildren(
						Encoding<Map<Account, AccountSubscription>> encoding,
						Map<Account, AccountSubscription> value, XmlObjectSerializer.ChildWriter out,
						SerializerContext context) throws SerializerException
				{
					// Accounts are written in HashMap iteration order.
					if (value != null)
					{
						for (AccountSubscription v : value.values())
						{
							out.writeChild(accountKey, v, context);
						}
					}
				}
			}, root);
}
