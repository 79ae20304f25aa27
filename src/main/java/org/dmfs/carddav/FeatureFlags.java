package org.dmfs.carddav;

/**
 * The contact features this build syncs.
 */
public final class FeatureFlags
{
	/**
	 * Whether contacts are synced at all.
	 */
	public static boolean contactsEnabled = true;

	/**
	 * Whether the extended properties (anniversary, note, organization, role, title, web sites, nick name, categories, instant messaging, phonetic
	 * names, relations) are synced.
	 */
	public static boolean extendedProperties = true;
}
