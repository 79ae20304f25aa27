package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;

/**
 * An inline {@link Attachment}.
 * 
 */
public class InlineAttachment extends AttachmentBase implements Attachment
{

	public InlineAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public InlineAttachment(PropertyWrapper value)
	{
		try
		{
			// Inline means an ATTACH property with VALUE=BINARY and no MANAGED-ID. Any other
			// property is rejected, so the caller can try another attachment type.
			if (!"ATTACH".equalsIgnoreCase(value.getName()) || ((TextEntity) value).getParameter("MANAGED-ID") != null || !"BINARY".equalsIgnoreCase(((TextEntity) value).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not an inline attachment");
			}
			// Size is estimated as three bytes per four base64 characters, e.g. 16 characters give
			// 12.
			String data = ((TextEntity) value).getText();
			// The MD5 of the base64 text serves as both sync key and hash, so identical content
			// always yields the same key.
			String preHash = md5Hash(data);
			values.put("_s", preHash);
			values.put("hash", preHash);
			// size of the decoded base64 data
			values.put("size", Integer.toString((data.length() / 4) * 3));
			values.put("filename", ((TextEntity) value).getParameter("FILENAME"));
			values.put("fmttype", ((TextEntity) value).getParameter("FMTTYPE"));

		}
		catch (ParameterException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
		catch (PropertyException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
		catch (ValueException e)
		{
			throw new IllegalArgumentException("not an inline attachment", e);
		}
	}


	public InlineAttachment(SyncEntity entity)
	{
		super(entity);
	}


	/**
	 * Returns the MD5 digest of the string as hex without separators.
	 */
	public static String md5Hash(String data)
	{
		return CertificateCodec.toHex("", CertificateCodec.digest("MD5", data));
	}


	@Override
	public String getTypeName()
	{
		return "InlineAttachment";
	}


	@Override
	public long getSize()
	{
		return Long.parseLong(values.get("size"));
	}


	@Override
	public String getFileName()
	{
		return values.get("filename");
	}


	@Override
	public String getUrl()
	{
		// inline attachments don't have an url
		return null;
	}
}
