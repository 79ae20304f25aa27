package settings.framework.core.api.resources;

/**
 * Locates a resource of a {@link ResourceProvider}.
 */
public interface ResourceLocator
{
	/**
	 * Returns the id of the resource.
	 */
	String getResourceId();
}
