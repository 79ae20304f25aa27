package org.dmfs.mimedir.vcard;

import java.util.Collection;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.StringResolver;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.tools.CertificateCodec;

/**
 * Base class for all vcard entities.
 * 
 * that wraps a ContentProperty object and implements some useful methods.
 * 
 * 
 */
public class VCardEntity extends PropertyWrapper implements StringResolver
{
	/** the type definition */
	private EntityType mTypeDefinition;

	/* ----------------------------------------------- constructor ------ */
	/**
	 * create from given property.
	 * 
	 * @param p
	 *            the property
	 */
	VCardEntity(ContentProperty p, EntityType type)
	{
		super(p);
		// type may be null. Then parameters are not resolved, and resolve, setType and
		// getTypeIndex must not be used.
		mTypeDefinition = type;
		if (mTypeDefinition != null)
		{
			// This runs inside the superclass constructor, so an overriding resolve in a subclass
			// is called before that subclass's constructor body.
			mProperty.resolveParameters(this);
		}
	}

	/* ----------------------------------------------- StringResolver methods --- */
	/**
	 * implementation of StringResolver interface.
	 * 
	 * @param key
	 *            the key
	 * 
	 * @return mapped key as String value or null
	 */
	@Override
	public String resolve(String key)
	{
		// A bare parameter value recognised by the type definition is treated as a TYPE value.
		if (mTypeDefinition.isTypeValue(key))
		{
			return "TYPE";
		}
		else
		{
			return null;
		}
	}

	/* ----------------------------------------------- public methods --- */
	/**
	 * set a parameter.
	 * 
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the parameter value
	 * @throws ParameterException
	 */
	public void setParameter(String name, String value) throws ParameterException
	{
		mProperty.setParameter(name, value);
	}

	/**
	 * Setter for type.
	 * 
	 * @param type
	 *            the type
	 */
	public void setType(int type)
	{
		try
		{
			// The index is mapped to a TYPE name by the type definition.
			String[] names = mTypeDefinition.getTypeName(type).split(",");
			mProperty.setParameter("TYPE", names[0]);
			for (int i = 1; i < names.length; i++)
			{
				mProperty.addParameter("TYPE", names[i]);
			}
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * get parameter value.
	 * 
	 * @param name
	 *            name of the parameter
	 * 
	 * @return the value
	 */
	public String getParameter(String name)
	{
		return mProperty.getParameterValue(name);
	}

	/**
	 * get parameter values.
	 * 
	 * @param name
	 *            name of the parameter
	 * @return Collection<String> of parameter values
	 */
	public Collection<String> getParameterValues(String name)
	{
		return mProperty.getParameterValues(name);
	}

	/**
	 * Gets type.
	 * 
	 * @return type as index.
	 */
	public int getTypeIndex()
	{
		Collection<String> params = mProperty.getParameterValues("TYPE");
		// All TYPE values are passed together, so the index comes from the whole combination, not
		// from a single value.
		return mTypeDefinition.getTypeIndex(CertificateCodec.fromCollection(params)).intValue();
	}

	/**
	 * replace escaped line breaks (\n, \N and \r\n) by line feeds in one pass, keeping all other escape sequences intact, so that an
	 * escaped backslash followed by "n" is not taken for a line break.
	 * 
	 * @param s
	 *            the escaped value
	 * @return the value with line breaks restored
	 */
	protected static String unescapeLineBreaks(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		for (int j = 0; j < len; ++j)
		{
			char c = s.charAt(j);
			if (c == '\\' && j + 1 < len)
			{
				char next = s.charAt(j + 1);
				if (s.startsWith("\\r\\n", j))
				{
					sb.append('\n');
					j += 3;
				}
				else if (next == 'n' || next == 'N')
				{
					sb.append('\n');
					j++;
				}
				else
				{
					sb.append(c).append(next);
					j++;
				}
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * return entity type definition.
	 * 
	 * @return entity type definition
	 */
	protected EntityType getTypeDefinition()
	{
		return mTypeDefinition;
	}
}
