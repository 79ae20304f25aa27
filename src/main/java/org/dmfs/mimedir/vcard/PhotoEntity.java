package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.values.ValueException;

/**
 * Class for a PhotoEntity.
 */

public class PhotoEntity extends VCardEntity
{
	/* ----------------------------------------------- constructor ------ */
	/**
	 * create a PHOTO entity from a ContentProperty.
	 * 
	 * @param p
	 *            the ContentProperty
	 */
	public PhotoEntity(ContentProperty p, EntityType type)
	{
		// The super constructor already resolves parameters through this class's resolve when a
		// type is given.
		super(p, type);

		try
		{
			// 1. normalize the encoding
			mProperty.normalizeEncoding();
			// 2. add default TYPE param if none
			if (!mProperty.hasParameter("TYPE"))
			{
				// getImageType may fall back to sniffing the decoded bytes, so the encoding must
				// be normalized first.
				mProperty.addParameter("TYPE", getImageType());
			}
		}
		catch (PropertyException e)
		{
			e.printStackTrace();
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}

		// Runs again after normalization. resolve maps a bare JPEG or PNG to TYPE and a bare
		// BINARY or URI to VALUE.
		mProperty.resolveParameters(this);
	}

	/**
	 * create a PHOTO entity from a group, a name, a URI and a type.
	 * 
	 * @param group
	 *            the group
	 * @param name
	 *            the name
	 * @param type
	 *            the type
	 * @param uri
	 *            the URI
	 */
	public PhotoEntity(String group, String name, EntityType type, String uri)
	{
		super(new ContentProperty(group, name), type);
		setImageUri(uri);
	}

	/**
	 * create a PHOTO entity from a group, a name , a type and a byte[] as data.
	 * 
	 * @param group
	 *            the group
	 * @param name
	 *            the name
	 * @param type
	 *            the type
	 * @param data
	 *            the data
	 */
	public PhotoEntity(String group, String name, EntityType type, byte[] data)
	{
		super(new ContentProperty(group, name), type);
		setImageData(data);
	}

	/* ----------------------------------------------- helper methods --- */
	/**
	 * detect image format.
	 * 
	 * @param b
	 *            bytes from derived image data
	 * @return the image format as String, to use for type param
	 */
	private static String detectImageFormat(byte[] b)
	{
		// Null or unrecognised data yields an empty string, never null.
		if (b == null)
		{
			return "";
		}

		// Java bytes are signed, so they are masked with 0xff before comparing with values above
		// 0x7f. JPEG starts with FF D8, and PNG starts with its 8-byte signature.
		if (b.length >= 2 && ((b[0] & 0xff) == 0xff) && ((b[1] & 0xff) == 0xd8))
		{
			return "JPEG";
		}
		else if (b.length >= 8 && ((b[0] & 0xff) == 0x89) && (b[1] == 0x50) && (b[2] == 0x4E) && (b[3] == 0x47) && (b[4] == 0x0d) && (b[5] == 0x0a) && (b[6] == 0x1a) && (b[7] == 0x0a))
		{
			return "PNG";
		}
		return "";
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
		if ("JPEG".equalsIgnoreCase(key) || "PNG".equalsIgnoreCase(key))
		{
			return "TYPE";
		}

		if ("BINARY".equalsIgnoreCase(key) || "URI".equalsIgnoreCase(key))
		{
			return "VALUE";
		}

		return null;
	}

	/* ----------------------------------------------- public methods --- */
	/**
	 * set image data.
	 * 
	 * @param data
	 *            the image data
	 */
	public void setImageData(byte[] data)
	{
		mProperty.setEncodedValue(data);

		try
		{
			// TYPE is always overwritten with the detected format, which is empty for data that is
			// neither JPEG nor PNG.
			mProperty.setParameter("TYPE", detectImageFormat(data));
			mProperty.setParameter("VALUE", "BINARY");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * set image URI.
	 * 
	 * @param imageUri
	 */
	public void setImageUri(String imageUri)
	{
		mProperty.setValue(imageUri);
		try
		{
			// A URI has no detected format, so a TYPE left from earlier binary data is dropped.
			mProperty.removeParameter("TYPE");
			mProperty.setParameter("VALUE", "URI");
		}
		catch (ParameterException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * get image data.
	 * 
	 * @return image data as byte[]
	 * @throws PropertyException
	 * @throws ValueException 
	 */
	public byte[] getImageData() throws PropertyException, ValueException
	{
		if (isBinary())
		{
			return mProperty.getDecodedBytes();
		}
		else
		{
			return null;
		}
	}

	/**
	 * check if image data are binary or not.
	 * 
	 * @return true if it's binary
	 */
	public boolean isBinary()
	{
		String t = mProperty.getParameterValue("VALUE");
		if (!TextUtils.isEmpty(t))
		{
			String v = mProperty.getValue();
			if (!"URI".equalsIgnoreCase(t))
			{
				if ((v == null) || v.startsWith("http://") || v.startsWith("https://"))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * get image URI.
	 * 
	 * @return the image uri as String
	 * @throws PropertyException 
	 * @throws ValueException 
	 */
	public String getImageUri() throws PropertyException, ValueException
	{

		if (!isBinary())
		{
			return mProperty.getDecodedValue();
		}
		else
		{
			return null;
		}
	}

	/**
	 * get image type.
	 * 
	 * @return the image type as String
	 * @throws PropertyException 
	 * @throws ValueException 
	 */
	public String getImageType() throws PropertyException, ValueException
	{
		String type = mProperty.getParameterValue("TYPE");
		if (!TextUtils.isEmpty(type))
		{
			return type;
		}

		// getImageData returns null for a URI photo, so the result here is "" in that case.
		return detectImageFormat(getImageData());
	}
}
