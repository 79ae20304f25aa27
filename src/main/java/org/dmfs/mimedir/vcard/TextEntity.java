package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

/**
 * implementation of a VCard text entity.
 * 
 * ENTITIES that have no list or structured data. e.g EMAIL entity
 */
public class TextEntity extends VCardEntity
{
	/* ----------------------------------------------- constructor ------ */
	/**
	 * create a PLAIN entity from a ContentProperty.
	 * 
	 * @param p
	 * @param type
	 */
	public TextEntity(ContentProperty p, EntityType type)
	{
		super(p, type);
		try
		{
			mProperty.normalizeEncoding();
		}
		catch (PropertyException e)
		{
			e.printStackTrace();
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * create a PLAIN TEXT entity from a group, a name and a value.
	 * 
	 * @param group
	 * @param name
	 * @param value
	 */
	public TextEntity(String group, String name, EntityType type, String value)
	{
		super(new ContentProperty(group, name), type);
		// Same escaping as setText. CRLF is replaced before LF, so "a;b\r\nc" is stored as
		// "a\;b\nc".
		mProperty.setValue(CertificateCodec.escape(value, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}

	/* ----------------------------------------------- public methods --- */
	/**
	 * set the text.
	 * 
	 * @param text
	 *            the text
	 */
	public void setText(String text)
	{
		mProperty.setValue(CertificateCodec.escape(text, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}

	/**
	 * get text.
	 * 
	 * @return the text as String
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public String getText() throws PropertyException, ValueException
	{
		// Reverses setText: "\\r\\n", "\\n" and "\\N" all become a line feed before backslash
		// escapes are removed, unless the backslash is itself escaped. "\\r\\n" turns into one line feed.
		return CertificateCodec.unescape(unescapeLineBreaks(mProperty.getDecodedValue()), "\\");
	}
}
