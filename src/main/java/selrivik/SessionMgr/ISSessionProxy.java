package selrivik.SessionMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import selrivik.servlets.custintgrfwk.JalvofenSessionUtils;

/**
 * The web tier's side of the information server: keeps the Jalvofen sessions
 * of the servlet, sends logins and requests to the server (one connection per
 * exchange, see exchange() and infoserver.InfoServer) and, in its thread,
 * moves the sessions the server timed out to the time-out table.
 */
public class ISSessionProxy implements Runnable
{
	static final Charset UTF8 = Charset.forName("UTF-8");
	static int pollSeconds = 2; // between checks of the live sessions

	public boolean initialized = false;
	int port;
	String host;
	String infohost;
	int infoport;
	String hostIP = null;
	String[] hostIps = null;
	String[] allow = null;
	String[] deny = null;
	String myName = null;
	Hashtable sessions = new Hashtable(); // sid -> ISSession
	Hashtable timeoutSessions = new Hashtable(); // sid -> ISSession
	int seq = 0;
	boolean running = true;

	ISSessionProxy(int port, String host, String infohost, int infoport)
	{
		this.port = port;
		this.host = host;
		this.infohost = infohost == null ? host : infohost;
		this.infoport = infoport;
	}

	public static ISSessionProxy createSessionMgrProxy(int port, String host,
			String infohost, int infoport, Object unused)
	{
		return new ISSessionProxy(port, host, infohost, infoport);
	}

	/** Takes the settings and checks that the server answers. */
	public void setup(int tracelevel, boolean authIP, String hostIP,
			String[] hostIps, boolean chkIntraNet, boolean isSecured,
			String allowStr, String disallowStr, String intraNet, String myName)
	{
		this.hostIP = hostIP;
		this.hostIps = hostIps;
		allow = list(allowStr);
		deny = list(disallowStr);
		this.myName = myName;
		initialized = ping(infohost, infoport);
		ISLog.log(1, "ISSessionProxy " + myName + " server " + infohost + ":"
				+ infoport + (initialized ? " up" : " down"));
	}

	static String[] list(String s)
	{
		if (s == null || s.trim().length() == 0)
			return null;
		StringTokenizer st = new StringTokenizer(s, ",; ");
		String[] l = new String[st.countTokens()];
		for (int i = 0; i < l.length; i++)
			l[i] = st.nextToken();
		return l;
	}

	// an entry is an address or an address prefix ended by '*'
	static boolean matches(String[] list, String addr)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			String e = list[i];
			if (e.endsWith("*") ? addr.startsWith(e.substring(0, e.length() - 1))
					: addr.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * A new session for the client of req, or null when its address is denied
	 * (or not allowed). It gets its server id when execReq logs it in.
	 */
	public ISSession createSession(HttpServletRequest req,
			HttpServletResponse res, HttpSession httpSession, Object unused)
	{
		String addr = req.getRemoteAddr();
		if (matches(deny, addr) || allow != null && !matches(allow, addr))
		{
			ISLog.log(0, "ISSessionProxy no session for denied address " + addr);
			return null;
		}
		return new ISSession(req, httpSession);
	}

	public ISSession getSession(String id)
	{
		return (ISSession) sessions.get(id);
	}

	public ISSession getTimeoutSession(String id)
	{
		return (ISSession) timeoutSessions.get(id);
	}

	public void removeTimeoutSession(String id)
	{
		timeoutSessions.remove(id);
	}

	/** Is addr one of the addresses of the server host? */
	public boolean compareIP(String addr)
	{
		if (addr.equals(hostIP))
			return true;
		for (int i = 0; hostIps != null && i < hostIps.length; i++)
			if (addr.equals(hostIps[i]))
				return true;
		return false;
	}

	public synchronized int getNextSeq()
	{
		return ++seq;
	}

	/**
	 * Sends m (a query string) to the server: as the login of se when it has no
	 * server id yet, else as a request in se. Writes the server's answer (page,
	 * refusal or time-out message) to res.
	 */
	public void execReq(int reqId, ISSessionMsg m, HttpServletResponse res,
			String contentType, ISSession se, boolean polling) throws IOException
	{
		String query = new String(m.getMessageBody(), UTF8);
		ISSessionMsg a;
		try
		{
			a = exchange(infohost, infoport, se.id == null ? "LOGIN" : "REQ",
					se.id, query);
		}
		catch (IOException e)
		{
			ISLog.log(0, "ISSessionProxy req " + reqId + " failed: " + e);
			res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					"Session server not available");
			return;
		}
		ISLog.log(2, "ISSessionProxy req " + reqId + " " + a.status + " "
				+ a.sid + " " + a.getMessageLength());
		if ("OK".equals(a.status))
		{
			if (se.id == null)
			{
				se.id = a.sid;
				sessions.put(se.id, se);
				JalvofenSessionUtils.keepJalvofenSession(se.httpSession, res, se);
			}
		}
		else if (se.id != null && ("TIMEOUT".equals(a.status)
				|| !"OK".equals(exchange(infohost, infoport, "STAT", se.id, "").status)))
		{
			// timed out or unknown at the server: the session is over (a
			// request that failed in a session the server still holds is not)
			sessions.remove(se.id);
			timeoutSessions.remove(se.id);
			try
			{
				se.httpSession.removeAttribute(JalvofenSessionUtils.SESSION_ATTRIBUTE);
			}
			catch (IllegalStateException e)
			{
			}
		}
		res.setContentType(contentType);
		ServletOutputStream out = res.getOutputStream();
		out.write(a.getMessageBody(), 0, a.getMessageLength());
		out.close();
	}

	/** Until shutDown: moves the sessions the server timed out to the time-out table. */
	public void run()
	{
		while (running)
		{
			synchronized (this)
			{
				try
				{
					wait(pollSeconds * 1000L);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
			for (Enumeration e = sessions.elements(); running && e.hasMoreElements();)
			{
				ISSession se = (ISSession) e.nextElement();
				try
				{
					ISSessionMsg a = exchange(infohost, infoport, "STAT", se.id, "");
					if ("TIMEOUT".equals(a.status))
					{
						se.event = a;
						timeoutSessions.put(se.id, se);
						sessions.remove(se.id);
					}
				}
				catch (IOException ex)
				{
					ISLog.log(1, "ISSessionProxy STAT failed: " + ex);
				}
			}
		}
	}

	public synchronized void shutDown()
	{
		running = false;
		notifyAll();
		sessions.clear();
		timeoutSessions.clear();
	}

	/** Is something listening at host:port? (connects and closes: a ping) */
	public static boolean ping(String host, int port)
	{
		try
		{
			new Socket(host, port).close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * One exchange with the information server: sends the line
	 * "verb sid payload" (sid null is sent as "-") and returns the answer:
	 * its status (OK, ERR, TIMEOUT), session id (null for "-") and body.
	 */
	public static ISSessionMsg exchange(String host, int port, String verb,
			String sid, String payload) throws IOException
	{
		Socket s = new Socket(host, port);
		try
		{
			OutputStream out = s.getOutputStream();
			out.write((verb + " " + (sid == null ? "-" : sid) + " "
					+ (payload == null ? "" : payload) + "\n").getBytes(UTF8));
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			String line = readLine(in);
			String[] st = line == null ? new String[0] : line.split(" ");
			if (st.length != 3)
				throw new IOException("bad answer from " + host + ":" + port);
			byte[] body = new byte[Integer.parseInt(st[2])];
			in.readFully(body);
			return new ISSessionMsg(st[0], "-".equals(st[1]) ? null : st[1], body);
		}
		finally
		{
			s.close();
		}
	}

	/** A line ended by '\n' (without it), UTF-8; null at end of stream before any byte. */
	public static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
			{
				if (b.size() == 0)
					return null;
				throw new IOException("line not ended");
			}
			b.write(c);
		}
		return new String(b.toByteArray(), UTF8);
	}
}
