package org.dmfs.dav.sync;

import org.dmfs.dav.elements.WebDav;
import org.dmfs.xml.Encoding;


/**
 * Properties of collection synchronization (RFC 6578).
 */
public final class SyncProperties
{
	public final static class SyncAliases
	{
		/**
		 * DAV:sync-token of a collection.
		 */
		public final static Encoding<String> syncProperty = WebDav.SYNC_TOKEN;
	}
}
