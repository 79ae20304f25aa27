package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

/**
 * Class for a text list entity.
 * 
 * e.g. CATEGORIES:friends,work,family
 */
public class TextListEntity extends VCardEntity
{
	/* ----------------------------------------------- constructor ------ */
	/**
	 * create an entity from a ContentProperty.
	 * 
	 * @param p
	 * @param type
	 */
	public TextListEntity(ContentProperty p, EntityType type)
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
	 * create an entity from a group, a name and value.
	 * 
	 * @param group
	 *            the group
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public TextListEntity(String group, String name, EntityType type, String value)
	{
		super(new ContentProperty(group, name), type);
		// The whole string is escaped, commas included, so "a,b" becomes the single item "a\,b",
		// not two items.
		setValue(value);
	}

	/**
	 * create an entity from a group, a name and ArrayList<TextListEntity>.
	 * 
	 * @param group
	 *            the group
	 * @param name
	 *            the name , usually it is CATEGORIES.
	 * @param entities
	 *            the ArrayList<TextListEntity>
	 * @throws PropertyException 
	 * @throws ValueException 
	 */
	public TextListEntity(String group, String name, EntityType type, ArrayList<TextListEntity> entities) throws PropertyException, ValueException
	{
		super(new ContentProperty(group, name), type);
		// The decoded values are joined as they are, without escaping again. Each entity's value
		// is already escaped, so it is not escaped twice.
		joinEntityValues(entities, ",");

	}

	/**
	 * create an entity from a group, a name and a String array, often a category list.
	 * 
	 * @param group
	 *            the group
	 * @param name
	 *            the entity, usually CATEGORIES
	 * @param entities
	 *            the String array , to create a TextListEntity
	 */
	public TextListEntity(String group, String name, EntityType type, String[] entities)
	{
		super(new ContentProperty(group, name), type);
		// Each element is escaped on its own before joining, so a comma inside an element does not
		// start a new item.
		setValues(entities, ",");
	}

	/* ----------------------------------------------- helper methods --- */
	/**
	 * join a list values with a certain string.
	 * 
	 * @param entities
	 *            the entities to merge
	 * @param sep
	 *            the separator
	 * @throws PropertyException 
	 * @throws ValueException 
	 */
	private void joinEntityValues(Collection<TextListEntity> entities, String sep) throws PropertyException, ValueException
	{
		List<String> result = new ArrayList<String>();

		Iterator<TextListEntity> iter = entities.iterator();
		while (iter.hasNext())
		{
			TextListEntity entity = iter.next();
			result.add(entity.mProperty.getDecodedValue());
		}

		mProperty.setValue(TextUtils.join(sep, result));
	}

	/* ----------------------------------------------- public methods --- */
	/**
	 * set component values.
	 * 
	 * @param newValues
	 *            the values
	 * @param sep
	 *            the separator character
	 */
	public void setValues(String[] newValues, String sep)
	{
		// newValues must not be null; an empty array gives an empty value.
		String[] newValues2 = new String[newValues.length];

		for (int i = 0; i < newValues.length; i++)
		{
			// Only backslash, ';' and ',' are escaped, so with any other separator an element
			// containing that separator is not protected.
			newValues2[i] = CertificateCodec.escape(newValues[i], '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n");
		}

		mProperty.setValue(TextUtils.join(sep, newValues2));
	}

	/**
	 * get component values.
	 * 
	 * @param sep
	 *            the separator char
	 * @return the values
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public String[] getValues(String sep) throws PropertyException, ValueException
	{
		// The value is split on sep first, and then each element is unescaped on its own.
		ArrayList<String> tmpValues = CertificateCodec.split(mProperty.getDecodedValue(), sep);
		int len = tmpValues.size();
		for (int i = 0; i < len; i++)
		{
			tmpValues.set(i, CertificateCodec.unescape(unescapeLineBreaks(tmpValues.get(i)), "\\"));
		}
		return tmpValues.toArray(new String[len]);
	}

	/**
	 * get list entities.
	 * 
	 * @param sep
	 *            the separator character
	 * @return the list entities
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public TextListEntity[] getEntities(String sep) throws PropertyException, ValueException
	{
		String[] tmpValues = getValues(sep);
		if (tmpValues.length == 0)
		{
			// An empty value list yields an empty array, never null.
			return new TextListEntity[0];
		}
		TextListEntity[] entities = new TextListEntity[tmpValues.length];

		String group = mProperty.getGroup();
		String name = mProperty.getName();
		EntityType type = getTypeDefinition();

		for (int i = 0, len = tmpValues.length; i < len; i++)
		{
			// Each unescaped value goes through the String constructor, which escapes it again, so
			// a value with commas stays one item.
			entities[i] = new TextListEntity(group, name, type, tmpValues[i]);
		}
		return entities;
	}

	/**
	 * set category list.
	 * 
	 * @param categoryList
	 *            the category list to set
	 */
	public void setValue(String categoryList)
	{
		mProperty.setValue(CertificateCodec.escape(categoryList, '\\', new char[] { '\\', ';', ',' }).replace("\r\n", "\\n").replace("\n", "\\n"));
	}
}
