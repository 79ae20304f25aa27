package org.dmfs.calendarsync;

/**
 * Read-only view of an attachment's size, file name and address.
 */
public interface Attachment
{

	public abstract long getSize();

	public abstract String getFileName();

	public abstract String getUrl();

}
