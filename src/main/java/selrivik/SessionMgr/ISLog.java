package selrivik.SessionMgr;

import java.io.PrintWriter;
import java.util.Date;

/**
 * Trace log of the session manager and the servlets: messages up to the trace
 * level go to the trace log (or standard output), passwords masked.
 */
public class ISLog
{
	static int traceLevel = 0;
	static PrintWriter tracelog = null;

	public static void setTraceLevel(int level)
	{
		traceLevel = level;
	}

	public static void setTracelog(PrintWriter pw)
	{
		tracelog = pw;
	}

	public static boolean isLogEnabled(int level)
	{
		return level <= traceLevel;
	}

	public static synchronized void log(int level, String msg)
	{
		if (!isLogEnabled(level))
			return;
		// mask the value of pwd= and password= in query strings
		msg = new Date() + " " + String.valueOf(msg).replaceAll(
				"(?i)\\b(pwd|password)=[^&\\s<]*", "$1=****");
		if (tracelog != null)
			tracelog.println(msg);
		else
			System.out.println(msg);
	}
}
