package org.dmfs.p;

/**
 * A duration in weeks, days and seconds with a sign.
 */
public final class b_2
{
	private final int mSign;
	private final int mDays;
	private final long mSeconds;


	/**
	 * A duration of the given weeks.
	 * 
	 * @param sign
	 *            1 or -1.
	 */
	public b_2(int sign, int weeks)
	{
		this(sign, weeks * 7, 0);
	}


	/**
	 * A duration of the given days and seconds.
	 * 
	 * @param sign
	 *            1 or -1.
	 */
	public b_2(int sign, int days, int seconds)
	{
		mSign = sign;
		mDays = days;
		mSeconds = seconds;
	}


	/**
	 * Returns the duration in milliseconds, taking a day as 24 hours.
	 */
	long millis()
	{
		return mSign * (mDays * 86400000L + mSeconds * 1000L);
	}
}
