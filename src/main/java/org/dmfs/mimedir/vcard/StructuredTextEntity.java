package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

/**
 * implementation of a VCard StructuredTextEntity.
 * 
 * ENTITIES that have list or structured data. e.g ADR and N entity
 */
public class StructuredTextEntity extends VCardEntity
{
	/** the property components */
	private ArrayList<String> mComponents = null;
	/** pending state */
	private boolean mPending = false;

	/* ----------------------------------------------- constructor ------ */

	/**
	 * create a StructuredTextEntity entity from a ContentProperty.
	 * 
	 * @param p
	 * @param type
	 */
	public StructuredTextEntity(ContentProperty p, EntityType type)
	{
		// mComponents stays null and is split lazily from the property value on first access.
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
	 * create a StructuredTextEntity from a group, a name and values.
	 * 
	 * @param group
	 * @param name
	 * @param values
	 */
	public StructuredTextEntity(String group, String name, EntityType type, String[] values)
	{
		super(new ContentProperty(group, name), type);

		mComponents = new ArrayList<String>();

		for (String v : values)
		{
			// Backslash, ';' and ',' are escaped so that joining with ';' stays splittable. CRLF
			// is replaced before LF, so "a\r\nb" becomes "a\nb" with a single escaped line break.
			mComponents.add(CertificateCodec.escape(v, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		// The components are not written into the property yet; write and toString do that on
		// demand.
		mPending = true;
	}

	/* ----------------------------------------------- public methods --- */

	/**
	 * get component by index.
	 * 
	 * @param i
	 *            index of component
	 * @return the String value
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public String getComponent(int i) throws PropertyException, ValueException
	{
		if (mComponents == null)
		{
			// Split once and cached, so later reads do not see direct changes to the property
			// value.
			mComponents = CertificateCodec.split(mProperty.getDecodedValue(), ";");

		}
		if (mComponents.size() > i)
		{
			// "\\r\\n" must be replaced before "\\n". An index past the end returns "", not an
			// exception.
			return CertificateCodec.unescape(unescapeLineBreaks(mComponents.get(i)), "\\");
		}
		return "";
	}


	/**
	 * write StructuredTextEntity to FoldingWriter.
	 * 
	 * @param fw
	 *            the FoldingWriter
	 * @throws IOException
	 */
	@Override
	public void write(FoldingWriter fw) throws IOException
	{
		// just in time value restoring
		if (mPending)
		{
			// Until this point the property value does not reflect components given to the
			// constructor.
			mProperty.setValue(TextUtils.join(";", mComponents));
			mPending = false;
		}

		super.write(fw);
	}

	/**
	 * return components.
	 * 
	 * @return components as array.
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public String[] getComponents() throws PropertyException, ValueException
	{
		if (mComponents == null)
		{
			mComponents = CertificateCodec.split(mProperty.getDecodedValue(), ";");
		}

		// The returned components are still escaped; use getComponent for unescaped text.
		return mComponents.toArray(new String[mComponents.size()]);
	}

	/**
	 * check if a structured text entity is empty.
	 * 
	 * @return true or false
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public boolean isEmpty() throws PropertyException, ValueException
	{
		if (mComponents == null)
		{
			mComponents = CertificateCodec.split(mProperty.getDecodedValue(), ";");
		}

		Iterator<String> it = mComponents.iterator();
		while (it.hasNext())
		{
			String component = it.next();
			if (!TextUtils.isEmpty(component))
			{
				return false;
			}
		}
		// True also when there are no components at all.
		return true;
	}

	/**
	 * return the entity as a String.
	 * 
	 * @return the String representation.
	 */
	@Override
	public String toString()
	{
		// just in time value restoring
		if (mPending)
		{
			mProperty.setValue(TextUtils.join(";", mComponents));
			mPending = false;
		}

		return super.toString();
	}
}
