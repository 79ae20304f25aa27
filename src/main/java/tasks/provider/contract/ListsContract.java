package tasks.provider.contract;

import android.net.Uri;


/**
 * The URIs of the task lists and task instances of a task provider.
 */
public final class ListsContract
{
	/**
	 * The task lists.
	 */
	public static final class ListColumns
	{
		/**
		 * Returns the URI of the task lists of the task provider with the given authority.
		 */
		public static Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/tasklists");
		}
	}

	/**
	 * The task instances.
	 */
	public static final class TaskInstancesUris
	{
		/**
		 * Returns the URI of the task instances of the task provider with the given authority.
		 */
		public static Uri getContentUri(String authority)
		{
			return Uri.parse("content://" + authority + "/instances");
		}
	}


	private ListsContract()
	{
	}
}
