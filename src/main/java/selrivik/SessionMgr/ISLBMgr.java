package selrivik.SessionMgr;

import java.io.PrintWriter;

/**
 * PLACEHOLDER so that ISgenericServlet compiles: the load-balancer manager
 * (pinging the nodes, handing them out) is issue 4's work (it replaces this
 * file). Until then it knows no live node.
 */
public class ISLBMgr implements Runnable
{
	public ISLBMgr(int maxSessHost, int sleeptime, int waittime, int totalSess,
			String[] sessHost, int[] sessPort, String[] sessServlet, String host)
	{
	}

	public static void setTracelog(PrintWriter pw)
	{
		ISLog.setTracelog(pw);
	}

	public static void setTraceLevel(int level)
	{
		ISLog.setTraceLevel(level);
	}

	public static void log(int level, String msg)
	{
		ISLog.log(level, msg);
	}

	public void run()
	{
	}

	public boolean isFirstRoundPingDone()
	{
		return true;
	}

	public void waitForFirstRoundPing()
	{
	}

	public int getNextNode()
	{
		return -1;
	}
}
