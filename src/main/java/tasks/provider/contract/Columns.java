package tasks.provider.contract;

/**
 * Values of the task columns of a task provider.
 */
public final class Columns
{
	/**
	 * Values of the privacy ("class") column.
	 */
	public static final class Privacy
	{
		/**
		 * The privacy of a task that has none set: no value.
		 */
		public static final Integer DEFAULT = null;
	}


	private Columns()
	{
	}
}
