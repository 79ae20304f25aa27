package org.dmfs.android.davpush.headers;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;


/**
 * A request header that tells the DAV server which push registration of this device the request comes from, so the server knows the device is
 * awake and in touch with its push subscription. Added to a client as a request interceptor it goes with every request the client sends.
 */
public final class WasWokenUp implements HttpRequestInterceptor
{
	/**
	 * The name of the header.
	 */
	public final static String HEADER = "X-Push-Woken-Up";

	private final String mRegistrationId;


	/**
	 * Creates the header for the given push registration.
	 * 
	 * @param registrationId
	 *            The registration id of this device at the push service.
	 */
	public WasWokenUp(String registrationId)
	{
		mRegistrationId = registrationId;
	}


	@Override
	public void process(HttpRequest request, HttpContext context)
	{
		request.setHeader(HEADER, mRegistrationId);
	}
}
