package org.dmfs.dav.parsing;

/**
 * A false return skips every remaining response.
 */
public interface ResponseCallback
{
	/**
	 * Is called for every {@link DavResponse} found in an given response.
	 * 
	 * @param response
	 *            The response.
	 * @return <code>true</code> if more responses shall be processed, <code>false</code> to cancel.
	 */
	boolean gotResponse(DavResponse response);
}
