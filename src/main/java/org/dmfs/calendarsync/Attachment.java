package org.dmfs.calendarsync;

/**
 * Read-only view of an attachment's id, name and type.
 */
public interface Attachment
{

	public abstract long getId();

	public abstract String getName();

	public abstract String getType();

}
