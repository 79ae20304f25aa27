package org.dmfs.carddav.syncadapter;

/**
 * The sync settings the contact entities read. {@link SyncAdapter} sets syncIm, syncPhoneticNames, syncRelations and groupType from the
 * account's user data before each sync; birthdays and photos are always synced.
 */
public final class SyncSettings
{
	public static boolean syncPhoneticNames = false;
	public static boolean syncIm = false;
	public static boolean syncRelations = false;
	public static boolean birthdaysEnabled = true;
	public static boolean photosEnabled = true;
	public static boolean useUsAscii = false;
	public static String groupType = null;
	/**
	 * Whether the vCard parser of the CardDAV client is lenient.
	 */
	public static boolean LENIENT_PARSING = false;
}
