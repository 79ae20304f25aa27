package settings.framework.core.api.resources;

import java.io.IOException;
import java.io.Reader;

import settings.framework.core.api.Settings;


/**
 * Provides resources by {@link ResourceLocator}.
 */
public interface ResourceProvider
{
	/**
	 * Creates {@link ResourceProvider}s.
	 */
	interface Factory
	{
		ResourceProvider create(Settings settings);
	}


	/**
	 * Returns a {@link ResourceLocator} of the resource with the given id.
	 */
	ResourceLocator createLocator(String resourceId);


	/**
	 * Opens a {@link Reader} of the located resource.
	 */
	Reader openReader(ResourceLocator locator) throws IOException;


	/**
	 * Returns the size of the located resource.
	 */
	long getSize(ResourceLocator locator) throws IOException;


	/**
	 * Returns a {@link ResourceLocator} of the resource with the given id relative to the given one.
	 */
	ResourceLocator resolve(ResourceLocator baseLocator, String resourceId);
}
