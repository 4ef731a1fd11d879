package org.dmfs.log;

import android.content.Context;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Android log glue. This class mirrors the static methods of android.util.Log. The v, d, i, w and e methods log to android.util.Log using the tag
 * "Carddav". The wtf methods additionally write to an open log file.
 * 
 * Call {@link #newLogFile(Context)} or {@link #openLogFile(Context, String, boolean)} to open a log file and {@link #closeLogFile()} to close it once it's not
 * needed any longer.
 */
public final class Log
{
	/*
	 * The following constants have the same values as the ones of android.util.Log.
	 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	/**
	 * A log level that disables logging. This may be used to disable logging completely.
	 */
	public static final int NONE = 8;

	/**
	 * The <code>TAG</code> used for our logs.
	 */
	private static final String TAG = "Carddav";

	/*
	 * The characters used for the log levels VERBOSE to ASSERT in the log file.
	 */
	private static final char[] LOG_LEVEL_CHARS = new char[] { 'V', 'D', 'I', 'W', 'E', 'A' };

	/**
	 * Android output is on for every level by default, while file output starts disabled.
	 */
	private static int sSysLogLevel = VERBOSE;

	private static int sFileLogLevel = NONE;

	private static BufferedWriter sLogWriter = null;

	/*
	 * This is shared and not thread safe.
	 */
	private static Time sLogTime = new Time("UTC");

	/**
	 * Zero means logToFile never flushes; buffered lines reach disk only when the writer is
	 * closed.
	 */
	private static int sBufferedLines = 0;

	private static int sCurrentLine = 0;


	private Log()
	{
	}


	/*
	 * This is a static class only and not intended to be constructed!
	 */

	/**
	 * Sets the level for logging to Android
	 */
	public static void setSysLogLevel(int level)
	{
		// Accepts 0 to 7 only. NONE (8) is accepted by setFileLogLevel alone.
		if (level < 0 || level > ASSERT)
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
		sSysLogLevel = level;
	}


	/**
	 * @return The level for logging to Android.
	 */
	public static int getSysLogLevel()
	{
		return sSysLogLevel;
	}


	/**
	 * Sets the level for logging to a file. Set it to {@link #NONE} to disable logging to file.
	 */
	public static void setFileLogLevel(int level)
	{
		if (level < 0 || level > NONE)
		{
			throw new IllegalArgumentException("Invalid log level: " + level);
		}
		sFileLogLevel = level;
	}


	/**
	 * @return The level for logging to a file.
	 */
	public static int getFileLogLevel()
	{
		return sFileLogLevel;
	}


	/**
	 * Start a new log file with a name derived from the current time (UTC).
	 */
	public static void newLogFile(Context context) throws IOException
	{
		sLogTime.setToNow();
		// The RFC 2445 timestamp name makes newer logs sort after older ones in listLogFiles.
		openLogFile(context, sLogTime.format2445(), true);
	}


	/**
	 * Open a new log file, closing all previously opened log files.
	 * 
	 * @param context
	 *            The {@link Context} to use to open the log file.
	 * @param logName
	 *            The file name of the log file.
	 * @param append
	 *            <code>true</code> if the new log should be appended to an existing one with the same name, <code>false</code> if a fresh log should be
	 *            created.
	 * @throws IOException
	 */
	public synchronized static void openLogFile(Context context, String logName, boolean append) throws IOException
	{
		// close an old log file if there's any open
		closeLogFile();
		// MODE_PRIVATE truncates an existing file of that name, while MODE_APPEND keeps its
		// content. ".log" is added here, so logName must not carry it.
		sLogWriter = new BufferedWriter(new OutputStreamWriter(
			context.openFileOutput(logName + ".log", append ? android.content.Context.MODE_APPEND : android.content.Context.MODE_PRIVATE)));
	}


	/**
	 * Close any open log file.
	 * 
	 * @throws IOException
	 */
	public synchronized static void closeLogFile() throws IOException
	{
		if (sLogWriter != null)
		{
			// Closing flushes any lines still held by the BufferedWriter.
			sLogWriter.close();
			sLogWriter = null;
		}
	}


	/**
	 * Returns a list of available log files.
	 * 
	 * @param context
	 * @return A list of log file names as used with {@link #readLogFile(Context, String)}.
	 */
	public static String[] listLogFiles(Context context)
	{
		File filesDir = context.getFilesDir();
		String[] logs = filesDir.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.endsWith(".log");
			}
		});

		if (logs != null)
		{
			// Returned names include ".log". The array is null if the files directory cannot be
			// listed.
			Arrays.sort(logs);
		}

		return logs;
	}


	/**
	 * Purges outdated log files.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param logsToKeep
	 *            The number of most recent logs to keep.
	 */
	public static void purgeLogFiles(Context context, int logsToKeep)
	{
		String[] logs = listLogFiles(context);
		// Deletes the oldest entries by sorted name. For example, 5 logs with logsToKeep 2 start
		// at index 2 and delete indices 2, 1, 0. If logsToKeep is at least the count, nothing is
		// deleted.
		for (int l = logs.length - logsToKeep - 1; l >= 0; --l)
		{
			File logFile = new File(context.getFilesDir(), logs[l]);
			logFile.delete();
		}
	}


	/**
	 * Purge a log file.
	 * 
	 * @param context
	 * @param logName
	 */
	public static void removeLogFile(Context context, String logName)
	{
		File logFile = new File(context.getFilesDir(), logName);
		logFile.delete();
		/*
		 * We don't care if it succeeded.
		 */
	}


	/**
	 * Open a log file and return it as <code>InputStream</code>.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param logName
	 *            The name of the log file to read.
	 * @return A <code>InputStream</code> delivering the content of the log file.
	 * @throws FileNotFoundException
	 */
	public static InputStream readLogFile(Context context, String logName) throws FileNotFoundException
	{
		// logName must include the ".log" suffix, as returned by listLogFiles.
		return context.openFileInput(logName);
	}


	/**
	 * Set the number of line after which the message are flushed. Use <code>0</code> to only flush when the log file is closed.
	 */
	public static void setBufferedLines(int bufferedLines)
	{
		sBufferedLines = bufferedLines;
	}


	/**
	 * @see android.util.Log#v(String, String)
	 */
	public static int v(String tag, String msg)
	{
		// The tag argument is ignored here and in the other v/d/i/w/e methods; everything goes out
		// under TAG.
		return println(VERBOSE, TAG, msg);
	}


	/**
	 * @see android.util.Log#v(String, String, Throwable)
	 */
	public static int v(String tag, String msg, Throwable tr)
	{
		return println(VERBOSE, TAG, msg + '\n' + getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#d(String, String)
	 */
	public static int d(String tag, String msg)
	{
		return println(DEBUG, TAG, msg);
	}


	/**
	 * @see android.util.Log#d(String, String, Throwable)
	 */
	public static int d(String tag, String msg, Throwable tr)
	{
		return println(DEBUG, TAG, msg + '\n' + getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#i(String, String)
	 */
	public static int i(String tag, String msg)
	{
		return println(INFO, TAG, msg);
	}


	/**
	 * @see android.util.Log#i(String, String, Throwable)
	 */
	public static int i(String tag, String msg, Throwable tr)
	{
		return println(INFO, TAG, msg + '\n' + getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#w(String, String)
	 */
	public static int w(String tag, String msg)
	{
		return println(WARN, TAG, msg);
	}


	/**
	 * @see android.util.Log#w(String, Throwable)
	 */
	public static int w(String tag, Throwable tr)
	{
		return println(WARN, TAG, getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#w(String, String, Throwable)
	 */
	public static int w(String tag, String msg, Throwable tr)
	{
		return println(WARN, TAG, msg + '\n' + getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#e(String, String)
	 */
	public static int e(String tag, String msg)
	{
		return println(ERROR, TAG, msg);
	}


	/**
	 * @see android.util.Log#e(String, String, Throwable)
	 */
	public static int e(String tag, String msg, Throwable tr)
	{
		return println(ERROR, TAG, msg + '\n' + getStackTraceString(tr));
	}


	/**
	 * @see android.util.Log#isLoggable(String, int)
	 */
	public static boolean isLoggable(String tag, int level)
	{
		// pass at most the last 23 characters of the tag to android.util.Log
		int len = tag.length();

		// True whenever the file level admits the level, even if Android would drop it. The
		// Android check applies only against the system level.
		return (level >= sFileLogLevel) || (level >= sSysLogLevel) && android.util.Log.isLoggable((len > 23 ? tag.substring(len - 23, len) : tag), level);
	}


	/**
	 * @see android.util.Log#wtf(String, String)
	 */
	public static int wtf(String tag, String msg)
	{
		// File output happens only while the file level is VERBOSE to ASSERT; at NONE it is
		// skipped. The Android call always runs.
		if (ASSERT >= sFileLogLevel)
		{
			logToFile(ASSERT, tag, msg);
		}
		return android.util.Log.wtf(tag, msg);
	}


	/**
	 * @see android.util.Log#wtf(String, Throwable)
	 */
	public static int wtf(String tag, Throwable tr)
	{
		if (ASSERT >= sFileLogLevel)
		{
			logToFile(ASSERT, tag, getStackTraceString(tr));
		}
		return android.util.Log.wtf(tag, tr);
	}


	/**
	 * @see android.util.Log#wtf(String, String, Throwable)
	 */
	public static int wtf(String tag, String msg, Throwable tr)
	{
		if (ASSERT >= sFileLogLevel)
		{
			logToFile(ASSERT, tag, msg + '\n' + getStackTraceString(tr));
		}
		return android.util.Log.wtf(tag, msg, tr);
	}


	/**
	 * @see android.util.Log#getStackTraceString(java.lang.Throwable)
	 */
	public static String getStackTraceString(Throwable tr)
	{
		// A null throwable yields an empty string, so callers still get a message followed by a
		// trailing newline.
		if (tr == null)
			return ""; //$NON-NLS-1$

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}


	/**
	 * @see android.util.Log#println(int, String, String)
	 */
	public static int println(int priority, String tag, String msg)
	{
		// Returns 0 when the level is filtered out, otherwise Android's byte count.
		return (priority >= sSysLogLevel) ? android.util.Log.println(priority, tag, msg) : 0;
	}


	private static void logToFile(int priority, String tag, String msg)
	{
		// make sure there's a log file to write to
		if (sLogWriter != null)
		{
			try
			{
				sLogTime.setToNow();
				// Line format is "timestamp level-char tag message", for example a W for WARN.
				// Nothing is written when no file is open.
				sLogWriter.write(String.format("%s %c %s %s\n", sLogTime.format2445(), getLevelChar(priority), tag, msg));
				if (sBufferedLines > 0)
				{
					// Counts lines modulo the buffer size. With sBufferedLines 3, the counter
					// cycles 1, 2, 0 and flushes on every third line.
					sCurrentLine = (sCurrentLine + 1) % sBufferedLines;
					if (sCurrentLine == 0)
					{
						// we have a buffer, flush
						sLogWriter.flush();
					}
				}
			}
			catch (IOException e)
			{
				// give up
				e.printStackTrace();
			}
		}
	}


	private static char getLevelChar(int priority)
	{
		// Maps VERBOSE (2) to index 0 'V' through ASSERT (7) to index 5 'A'. Other values give
		// '-'.
		return (priority >= VERBOSE && priority <= ASSERT) ? LOG_LEVEL_CHARS[priority - VERBOSE] : '-';
	}

}
