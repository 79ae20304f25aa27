package org.dmfs.android.authenticator.configuration;

/**
 * Applies a configuration (proxy, authentication, server settings …) to a client.
 * 
 * @param <T>
 *            The type of the client.
 */
public interface ClientConfigurator<T>
{
	/**
	 * Configures the given client.
	 */
	public void configure(T client);
}
