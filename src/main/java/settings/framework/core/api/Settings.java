package settings.framework.core.api;

/**
 * The settings a {@link settings.framework.core.api.resources.ResourceProvider.Factory} creates a provider for.
 */
public interface Settings
{
}
