/*
 * Keeps an account's settings as a map from element encodings to values. The map is read from and
 * written to the account's sync state in the contacts provider as one UTF-8 XML document. load
 * replaces the map with the parsed document, or empties it if nothing is stored. The protected
 * getter and setter work only on the map in memory, so call load before reading and save after
 * setting. Each load and save acquires its own provider client and releases it.
 */
package org.dmfs.android.j;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ElementMapObjectBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;


/**
 * Settings of an account, stored as an XML document of elements in the account's sync state of the contacts provider.
 */
public class AccountSettings
{
	/**
	 * Root element of the stored document, identified by namespace and local name; its builder
	 * turns the child elements into the settings map.
	 */
	private final static Encoding<Map<Encoding<?>, Object>> SETTINGS = Encoding.register(
		QualifiedName.get("http://dmfs.org/ns/account-settings", "settings"), new ElementMapObjectBuilder(8));

	private final ContentResolver mResolver;
	private final Account mAccount;
	/**
	 * Not final because load swaps in the parsed map, which drops any value set before load; empty
	 * until then, so the getter returns null.
	 */
	private Map<Encoding<?>, Object> mElements = new HashMap<Encoding<?>, Object>(8);


	public AccountSettings(ContentResolver resolver, Account account)
	{
		mResolver = resolver;
		mAccount = account;
	}


	/**
	 * Returns the stored value of the given element, <code>null</code> if there is none.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T a(Encoding<T> element)
	{
		// The cast holds for values stored through the setter; a parsed value of another type
		// fails with a ClassCastException at the caller.
		return (T) mElements.get(element);
	}


	/**
	 * Sets the value of the given element. {@link #save()} stores it.
	 */
	protected <T> void a(Encoding<T> element, T value)
	{
		mElements.put(element, value);
	}


	/**
	 * Loads the settings of the account.
	 */
	public void load() throws IOException
	{
		ContentProviderClient client = client();
		try
		{
			byte[] data = ContactsContract.SyncState.get(client, mAccount);
			// No stored sync state means no settings: old values are cleared rather than kept.
			if (data == null)
			{
				mElements.clear();
				return;
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Needed so the root element is matched by its namespace as well as its name.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			mElements = new XmlObjectPull(parser).pull(SETTINGS, null, new ParserContext());
		}
		catch (RemoteException | XmlPullParserException | ParserException e)
		{
			throw new IOException("can't load settings of " + mAccount, e);
		}
		finally
		{
			// Runs on every path, including the early return when no data is stored.
			client.release();
		}
	}


	/**
	 * Stores the settings of the account.
	 */
	public void save() throws IOException
	{
		ContentProviderClient client = client();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			SerializerContext context = new SerializerContext(Encoding.DEFAULT);
			XmlObjectSerializer serializer = new XmlObjectSerializer();
			serializer.setOutput(context, out, "UTF-8");
			serializer.serialize(context, SETTINGS, mElements);
			// Writes the whole document, replacing whatever sync state the account had.
			ContactsContract.SyncState.set(client, mAccount, out.toByteArray());
		}
		catch (RemoteException | SerializerException e)
		{
			throw new IOException("can't save settings of " + mAccount, e);
		}
		finally
		{
			client.release();
		}
	}


	private ContentProviderClient client() throws IOException
	{
		// Called before each try block, so if no provider is found there is no client to release;
		// the null result becomes an IOException.
		ContentProviderClient client = mResolver.acquireContentProviderClient(ContactsContract.AUTHORITY);
		if (client == null)
		{
			throw new IOException("no contacts provider");
		}
		return client;
	}
}
