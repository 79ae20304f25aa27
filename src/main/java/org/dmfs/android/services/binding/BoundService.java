package org.dmfs.android.services.binding;

import java.util.concurrent.TimeoutException;

import org.dmfs.android.services.binding.exceptions.ServiceException;


/**
 * A service that is bound on demand.
 * 
 * @param <T>
 *            The interface of the service.
 */
public interface BoundService<T>
{
	/**
	 * Binds the service, if not done yet, and returns its interface once it is connected. Must not be called on the main thread, which delivers the
	 * connection.
	 * 
	 * @param timeout
	 *            The time in milliseconds to wait for the connection.
	 * @throws TimeoutException
	 *             if the service didn't connect in time.
	 * @throws ServiceException
	 *             if the service can't be bound.
	 */
	T service(long timeout) throws InterruptedException, TimeoutException, ServiceException;


	/**
	 * Unbinds the service.
	 */
	void disconnect();
}
