package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.values.ValueException;

/**
 * A linked {@link Attachment}.
 * 
 */
public class LinkedAttachment extends AttachmentBase implements Attachment
{

	protected LinkedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public LinkedAttachment(PropertyWrapper value)
	{
		try
		{
			// Linked means ATTACH without MANAGED-ID whose VALUE is not BINARY. A missing VALUE
			// parameter also counts as linked.
			if (!"ATTACH".equalsIgnoreCase(value.getName()) || ((TextEntity) value).getParameter("MANAGED-ID") != null || "BINARY".equalsIgnoreCase(((TextEntity) value).getParameter("VALUE")))
			{
				throw new IllegalArgumentException("not a linked attachment");
			}
			String url = ((TextEntity) value).getText();
			// URLs over 8192 characters are rejected. The message quotes only the first 32 so the
			// exception stays short. A null text passes this check.
			if (url != null && url.length() > 8192)
			{
				throw new IllegalArgumentException("URL '" + url.substring(0, 32) + "...' too long: " + url.length() + " Bytes");
			}
			else
			{
				// The URL itself is the sync key, and linked attachments always report size 0.
				values.put("_s", url);
				values.put("url", url);
				values.put("size", "0");
				values.put("filename", ((TextEntity) value).getParameter("FILENAME"));
				values.put("fmttype", ((TextEntity) value).getParameter("FMTTYPE"));
			}
		}
		catch (ParameterException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
		catch (PropertyException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
		catch (ValueException e)
		{
			throw new IllegalArgumentException("not a linked attachment", e);
		}
	}


	public LinkedAttachment(SyncEntity entity)
	{
		super(entity);
	}


	@Override
	public String getTypeName()
	{
		return "LinkedAttachment";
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
		return values.get("url");
	}
}
