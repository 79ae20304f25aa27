package org.dmfs.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.Log;


/**
 * Logs to logcat and, once {@link #open(Context, String, boolean)} was called, to a log file in the app storage. Levels are those of
 * {@link android.util.Log} ({@link Log#VERBOSE} = 2 … {@link Log#ERROR} = 6), level 8 means off.
 */
public final class Log2
{
	/**
	 * Target bit of logcat.
	 */
	public static final int TARGET_LOGCAT = 1;

	/**
	 * Target bit of the log file.
	 */
	public static final int TARGET_FILE = 2;

	private final static String LOG_DIR = "logs";
	private final static String SUFFIX = ".log";
	private final static char[] LEVELS = { 'V', 'V', 'V', 'D', 'I', 'W', 'E', 'A' };

	private static int sLogLevel = Log.VERBOSE;
	private static int sLogcatLevel = Log.VERBOSE;
	private static int sFileLogLevel = Log.VERBOSE;
	private static int sTargets = TARGET_LOGCAT | TARGET_FILE;
	private static PrintWriter sWriter;


	private Log2()
	{
	}


	/**
	 * Opens the log file <code>name</code>.log, any log file open before is closed.
	 * 
	 * @param append
	 *            <code>true</code> to continue an existing file, <code>false</code> to start it anew.
	 */
	public static synchronized void open(Context context, String name, boolean append) throws IOException
	{
		close();
		File dir = logDir(context);
		dir.mkdirs();
		sWriter = new PrintWriter(new FileWriter(new File(dir, name + SUFFIX), append));
	}


	/**
	 * Closes the log file, if one is open.
	 */
	public static synchronized void close() throws IOException
	{
		if (sWriter != null)
		{
			sWriter.close();
			sWriter = null;
		}
	}


	/**
	 * Returns an {@link InputStream} of the log file with the given file name (as returned by {@link #getLogFiles(Context)}).
	 */
	public static InputStream openLogFile(Context context, String fileName) throws FileNotFoundException
	{
		return new FileInputStream(new File(logDir(context), fileName));
	}


	/**
	 * Returns the file names of all log files, newest first.
	 */
	public static String[] getLogFiles(Context context)
	{
		File[] files = logFiles(context);
		String[] result = new String[files.length];
		for (int i = 0; i < files.length; ++i)
		{
			result[i] = files[i].getName();
		}
		return result;
	}


	/**
	 * Deletes all but the <code>count</code> newest log files.
	 */
	public static void setFileLogCount(Context context, int count)
	{
		File[] files = logFiles(context);
		for (int i = count; i < files.length; ++i)
		{
			files[i].delete();
		}
	}


	/**
	 * Sets the level below which nothing is logged to any target.
	 */
	public static void setLogLevel(int level)
	{
		sLogLevel = level;
	}


	/**
	 * Sets the level below which nothing is written to the log file.
	 */
	public static void setFileLogLevel(int level)
	{
		sFileLogLevel = level;
	}


	/**
	 * Sets the level below which nothing is written to logcat.
	 */
	public static void setLogcatLevel(int level)
	{
		sLogcatLevel = level;
	}


	/**
	 * Enables the given targets ({@link #TARGET_LOGCAT}, {@link #TARGET_FILE}).
	 */
	public static void enableTargets(int targets)
	{
		sTargets |= targets;
	}


	/**
	 * Disables the given targets ({@link #TARGET_LOGCAT}, {@link #TARGET_FILE}).
	 */
	public static void disableTargets(int targets)
	{
		sTargets &= ~targets;
	}


	public static void log(String tag, String message)
	{
		write(Log.DEBUG, tag, message, null);
	}


	public static void v(String tag, String message)
	{
		write(Log.VERBOSE, tag, message, null);
	}


	public static void v(String tag, String message, Throwable error)
	{
		write(Log.VERBOSE, tag, message, error);
	}


	public static void d(String tag, String message)
	{
		write(Log.DEBUG, tag, message, null);
	}


	public static void d(String tag, String message, Throwable error)
	{
		write(Log.DEBUG, tag, message, error);
	}


	public static void i(String tag, String message)
	{
		write(Log.INFO, tag, message, null);
	}


	public static void i(String tag, String message, Throwable error)
	{
		write(Log.INFO, tag, message, error);
	}


	public static void w(String tag, String message)
	{
		write(Log.WARN, tag, message, null);
	}


	public static void w(String tag, String message, Throwable error)
	{
		write(Log.WARN, tag, message, error);
	}


	public static void e(String tag, String message)
	{
		write(Log.ERROR, tag, message, null);
	}


	public static void e(String tag, String message, Throwable error)
	{
		write(Log.ERROR, tag, message, error);
	}


	public static void verbose(String tag, String message)
	{
		write(Log.VERBOSE, tag, message, null);
	}


	public static void verbose(String tag, String message, Throwable error)
	{
		write(Log.VERBOSE, tag, message, error);
	}


	public static void debug(String tag, String message)
	{
		write(Log.DEBUG, tag, message, null);
	}


	public static void debug(String tag, String message, Throwable error)
	{
		write(Log.DEBUG, tag, message, error);
	}


	public static void info(String tag, String message)
	{
		write(Log.INFO, tag, message, null);
	}


	public static void info(String tag, String message, Throwable error)
	{
		write(Log.INFO, tag, message, error);
	}


	public static void warn(String tag, String message)
	{
		write(Log.WARN, tag, message, null);
	}


	public static void warn(String tag, String message, Throwable error)
	{
		write(Log.WARN, tag, message, error);
	}


	public static void error(String tag, String message)
	{
		write(Log.ERROR, tag, message, null);
	}


	public static void error(String tag, String message, Throwable error)
	{
		write(Log.ERROR, tag, message, error);
	}


	private static void write(int level, String tag, String message, Throwable error)
	{
		if (level < sLogLevel)
		{
			return;
		}
		if ((sTargets & TARGET_LOGCAT) != 0 && level >= sLogcatLevel)
		{
			Log.println(level, tag, error == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(error));
		}
		synchronized (Log2.class)
		{
			if (sWriter != null && (sTargets & TARGET_FILE) != 0 && level >= sFileLogLevel)
			{
				sWriter.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
				sWriter.print(" " + LEVELS[Math.min(level, LEVELS.length - 1)] + "/" + tag + ": ");
				sWriter.println(message);
				if (error != null)
				{
					error.printStackTrace(sWriter);
				}
				sWriter.flush();
			}
		}
	}


	private static File logDir(Context context)
	{
		return new File(context.getFilesDir(), LOG_DIR);
	}


	private static File[] logFiles(Context context)
	{
		File[] files = logDir(context).listFiles();
		if (files == null)
		{
			return new File[0];
		}
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return files;
	}
}
