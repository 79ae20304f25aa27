package org.dmfs.carddav.syncadapter;

/**
 * The sync settings of the account being synced. {@link SyncAdapter} sets them from the account's user data before each sync.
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
}
