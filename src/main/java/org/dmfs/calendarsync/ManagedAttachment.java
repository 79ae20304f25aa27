package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.values.ValueException;

/**
 * A managed {@link Attachment}.
 * 
 */
public class ManagedAttachment extends AttachmentBase implements Attachment
{

	public ManagedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public ManagedAttachment(PropertyWrapper value)
	{
		try
		{
			// Any ATTACH with a MANAGED-ID is managed, whatever its VALUE. The inline and linked
			// constructors reject exactly these properties.
			if (!"ATTACH".equalsIgnoreCase(value.getName()) || ((TextEntity) value).getParameter("MANAGED-ID") == null)
			{
				throw new IllegalArgumentException("not a managed attachment");
			}
			// The MANAGED-ID is the sync key, so matching doesn't depend on the URL.
			values.put("_s", ((TextEntity) value).getParameter("MANAGED-ID"));
			values.put("url", ((TextEntity) value).getText());
			// SIZE is stored as given; getSize throws NumberFormatException if it was absent or
			// not a number.
			values.put("size", ((TextEntity) value).getParameter("SIZE"));
			values.put("filename", ((TextEntity) value).getParameter("FILENAME"));
			values.put("fmttype", ((TextEntity) value).getParameter("FMTTYPE"));
		}
		catch (ParameterException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
		catch (PropertyException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
		catch (ValueException e)
		{
			throw new IllegalArgumentException("not a managed attachment", e);
		}
	}


	public ManagedAttachment(SyncEntity entity)
	{
		super(entity);
	}


	@Override
	public String getTypeName()
	{
		return "ManagedAttachment";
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
