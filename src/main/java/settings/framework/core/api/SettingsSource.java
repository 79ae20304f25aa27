package settings.framework.core.api;

/**
 * A source of setting values.
 */
public interface SettingsSource
{
	/**
	 * Returns the value of the given key, <code>null</code> if the source has none.
	 */
	Object get(String key);


	/**
	 * Returns whether this source holds no values.
	 */
	boolean isEmpty();
}
