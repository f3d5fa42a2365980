/*
 * Pings each node's session port with a bare TCP connect on a background thread, then hands out
 * live nodes round-robin. The alive flags, the next index and firstRoundDone are shared and
 * guarded by this object's monitor. run() must be started on a thread, and callers can block in
 * waitForFirstRoundPing until every node has been pinged once.
 */
package selrivik.SessionMgr;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Load-balancer manager: pings the session server port of each node of the
 * group every sleeptime seconds (a bare connection) and hands out the nodes
 * that answered in turn.
 */
public class ISLBMgr implements Runnable
{
	static PrintWriter tracelog = null;
	static int traceLevel = 0;

	int sleeptime;
	int waittime;
	int totalSess;
	String[] sessHost;
	int[] sessPort;
	boolean[] alive;
	int next = 0;
	boolean firstRoundDone = false;

	public ISLBMgr(int maxSessHost, int sleeptime, int waittime, int totalSess,
		String[] sessHost, int[] sessPort, String[] sessServlet, String host)
	{
		this.sleeptime = sleeptime;
		this.waittime = waittime;
		this.totalSess = totalSess;
		this.sessHost = sessHost;
		this.sessPort = sessPort;
		// All entries start false, so getNextNode returns -1 until a ping reports a node up.
		alive = new boolean[totalSess];
	}

	public static void setTracelog(PrintWriter pw)
	{
		tracelog = pw;
	}

	public static void setTraceLevel(int level)
	{
		traceLevel = level;
	}

	public static void log(int level, String msg)
	{
		if (level > traceLevel)
			return;
		if (tracelog != null)
			tracelog.println(msg);
		else
			System.out.println(msg);
	}

	public void run()
	{
		while (true)
		{
			for (int i = 0; i < totalSess; i++)
			{
				// The ping runs outside the lock, so a connect that waits up to waittime seconds
				// does not block getNextNode.
				boolean up = ping(sessHost[i], sessPort[i]);
				synchronized (this)
				{
					alive[i] = up;
				}
				log(3, "ISLB node " + i + " " + sessHost[i] + ":" + sessPort[i] + (up ? " up" : " down"));
			}
			synchronized (this)
			{
				firstRoundDone = true;
				// Wakes waitForFirstRoundPing only after every node has been pinged once.
				notifyAll();
			}
			try
			{
				Thread.sleep(sleeptime * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	boolean ping(String host, int port)
	{
		try
		{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), waittime * 1000);
			s.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public synchronized boolean isFirstRoundPingDone()
	{
		return firstRoundDone;
	}

	public synchronized void waitForFirstRoundPing()
	{
		while (!firstRoundDone)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait even if the first round is not done.
				return;
			}
		}
	}

	// the next live node after the last one handed out, -1 when none is up
	public synchronized int getNextNode()
	{
		for (int i = 0; i < totalSess; i++)
		{
			int n = (next + i) % totalSess;
			if (alive[n])
			{
				// n+1 may equal totalSess; the modulo wraps it. Example: with totalSess 3, next 2
				// and alive {true,false,false}, n=2 is skipped, n=0 is returned and next becomes
				// 1.
				next = n + 1;
				return n;
			}
		}
		return -1;
	}
}
