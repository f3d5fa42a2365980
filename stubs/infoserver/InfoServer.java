package infoserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * STAND-IN for the Jalvofen information server (the session server behind
 * InfoServlet / ISSessionProxy), which can't be had. It keeps sessions, answers
 * their requests with HTML pages computed from the request, ends a session
 * after its idle timeout and then answers it with a time-out message.
 *
 * Start: java -cp target/classes infoserver.InfoServer port infohome [idleTimeoutSeconds]
 * or, in tests, InfoServer.start(port, infohome, idleTimeoutSeconds) ... stop().
 * It listens on 127.0.0.1:port. infohome is the settings folder (stubs/infohome).
 *
 * PROTOCOL (UTF-8; one exchange per TCP connection)
 *   client: one line    VERB SID PAYLOAD\n        (SID "-" when there is none)
 *   server: one line    STATUS SID LENGTH\n  then LENGTH body bytes, then it closes.
 *   STATUS is OK, ERR or TIMEOUT. A connection closed without sending anything
 *   is a ping: accepted, nothing answered.
 * VERBS
 *   LOGIN - query    a login; the query (URL-encoded, as received) needs a
 *                    non-empty usr= and a pwd=. OK newsid + first page, or
 *                    ERR - + the refusal message.
 *   REQ sid query    a request in a session. OK sid + a page computed from the
 *                    query (application APPL, user, parameters), or with
 *                    cartridge=NAME what that registered cartridge answers;
 *                    TIMEOUT sid + time-out message when the session was ended
 *                    after its idle timeout; ERR sid + message when unknown.
 *   STAT sid -       a session's state, not counted as use: OK sid (empty body),
 *                    TIMEOUT sid + time-out message, or ERR sid + message
 *                    (ISSessionProxy's thread polls it).
 *   OLAP - query     OLAP presentations, bookmarks and credentials; and the
 *                    cartridge serving printed outputs: see OlapStore.
 *   CGI sid cgi?query  a cgi request in a session (ISSQLAgent): see CgiHandler.
 * EXTENDING: a new verb is one more branch in answer(); a cartridge is a
 * Cartridge registered under its class name with register() (static block).
 */
public class InfoServer implements Runnable
{
	static final String UTF8 = "UTF-8";

	/** What answers REQ queries holding cartridge=<its name>. */
	public interface Cartridge
	{
		byte[] answer(InfoServer server, Session s, Map query) throws Exception;
	}

	static Hashtable cartridges = new Hashtable();

	static
	{
		// cartridges: register("class name", new SomeCartridge());
		Cartridges.register();
		register(OlapStore.OUTPUT_CARTRIDGE, new OlapStore());
	}

	public static void register(String name, Cartridge c)
	{
		cartridges.put(name, c);
	}

	/** A session: its id, user, application and use. */
	public static class Session
	{
		public String sid;
		public String user;
		public String appl;
		long lastUsed = System.currentTimeMillis();
		int requests = 0;
	}

	/** An answer: status line fields and body. */
	public static class Answer
	{
		String status;
		String sid;
		byte[] body;

		public Answer(String status, String sid, String body) throws IOException
		{
			this(status, sid, body.getBytes(UTF8));
		}

		public Answer(String status, String sid, byte[] body)
		{
			this.status = status;
			this.sid = sid;
			this.body = body;
		}
	}

	ServerSocket ss;
	public final int port;
	public final File infohome;
	long idleMillis;
	Hashtable sessions = new Hashtable(); // sid -> Session
	Hashtable ended = new Hashtable(); // sid -> time-out message
	SecureRandom random = new SecureRandom();

	InfoServer(int port, String infohome, int idleTimeoutSeconds) throws IOException
	{
		ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = port;
		this.infohome = new File(infohome);
		idleMillis = idleTimeoutSeconds * 1000L;
	}

	public static InfoServer start(int port, String infohome, int idleTimeoutSeconds)
			throws IOException
	{
		InfoServer s = new InfoServer(port, infohome, idleTimeoutSeconds);
		new Thread(s, "InfoServer " + port).start();
		return s;
	}

	public void stop() throws IOException
	{
		ss.close();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: InfoServer port infohome [idleTimeoutSeconds]");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? Integer.parseInt(args[2]) : 1800);
		System.out.println("InfoServer on 127.0.0.1:" + args[0]);
	}

	public void run()
	{
		while (!ss.isClosed())
		{
			try
			{
				final Socket s = ss.accept();
				new Thread(new Runnable()
				{
					public void run()
					{
						handle(s);
					}
				}).start();
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}

	void handle(Socket s)
	{
		try
		{
			String line = new BufferedReader(new InputStreamReader(
					s.getInputStream(), UTF8)).readLine();
			if (line == null)
				return; // a ping
			String[] p = line.split(" ", 3);
			String sid = p.length > 1 && !p[1].equals("-") ? p[1] : null;
			Answer a;
			try
			{
				a = answer(p[0], sid, p.length > 2 ? p[2] : "");
			}
			catch (Exception e)
			{
				a = new Answer("ERR", sid, message("Error", html(String.valueOf(e))));
			}
			OutputStream out = s.getOutputStream();
			out.write((a.status + " " + (a.sid == null ? "-" : a.sid) + " "
					+ a.body.length + "\n").getBytes(UTF8));
			out.write(a.body);
			out.flush();
		}
		catch (IOException e)
		{
			System.err.println("InfoServer: " + e);
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** The answer to one request line. */
	synchronized Answer answer(String verb, String sid, String payload) throws Exception
	{
		expire();
		Map q = parse(payload);
		if (verb.equals("LOGIN"))
			return login(q);
		if (verb.equals("CGI"))
			return CgiHandler.answer(this, sid, payload);
		if (verb.equals("REQ") || verb.equals("STAT"))
		{
			Session s = sid == null ? null : (Session) sessions.get(sid);
			if (s == null)
				return ended.get(sid) != null ? new Answer("TIMEOUT", sid,
						(String) ended.get(sid)) : new Answer("ERR", sid, message(
						"Unknown session", "No session " + html(sid) + "."));
			if (verb.equals("STAT"))
				return new Answer("OK", sid, "");
			s.lastUsed = System.currentTimeMillis();
			s.requests++;
			String c = (String) q.get("cartridge");
			if (c == null)
				return new Answer("OK", sid, page(s, q));
			Cartridge k = (Cartridge) cartridges.get(c);
			if (k == null)
				return new Answer("ERR", sid, message("Unknown cartridge", html(c)));
			return new Answer("OK", sid, k.answer(this, s, q));
		}
		if (verb.equals("OLAP"))
			return OlapStore.answer(infohome, q);
		return new Answer("ERR", sid, message("Unknown verb", html(verb)));
	}

	Answer login(Map q) throws IOException
	{
		String user = (String) q.get("usr");
		if (user == null || user.length() == 0 || q.get("pwd") == null)
			return new Answer("ERR", null, message("Login refused",
					user == null || user.length() == 0 ? "No user given." : "No password given."));
		Session s = new Session();
		s.sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		s.user = user;
		s.appl = q.get("APPL") != null ? (String) q.get("APPL") : "Jalvofen";
		sessions.put(s.sid, s);
		return new Answer("OK", s.sid, page(s, q));
	}

	// ends the sessions idle longer than the timeout
	void expire()
	{
		long now = System.currentTimeMillis();
		for (Enumeration e = sessions.elements(); e.hasMoreElements();)
		{
			Session s = (Session) e.nextElement();
			if (now - s.lastUsed > idleMillis)
			{
				sessions.remove(s.sid);
				ended.put(s.sid, message("Session timed out", "The session " + s.sid
						+ " of " + html(s.user) + " was ended after "
						+ idleMillis / 1000 + " s without requests. Please log in again."));
			}
		}
	}

	/** The query's parameters, decoded, in order (the first of a repeated name). */
	public static Map parse(String query)
	{
		Map q = new LinkedHashMap();
		for (StringTokenizer st = new StringTokenizer(query, "&"); st.hasMoreTokens();)
		{
			String t = st.nextToken();
			int i = t.indexOf('=');
			String name = decode(i < 0 ? t : t.substring(0, i));
			if (!q.containsKey(name))
				q.put(name, i < 0 ? "" : decode(t.substring(i + 1)));
		}
		return q;
	}

	static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, UTF8);
		}
		catch (Exception e)
		{
			return s;
		}
	}

	public static String html(String s)
	{
		return String.valueOf(s).replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	static String message(String title, String text)
	{
		return "<html><head><title>" + title + "</title></head><body>\n<h1>"
				+ title + "</h1>\n<p>" + text + "</p>\n</body></html>\n";
	}

	/** The page answering query q in session s. */
	static String page(Session s, Map q)
	{
		String appl = html(q.get("APPL") != null ? (String) q.get("APPL") : s.appl);
		StringBuffer sb = new StringBuffer("<html><head><title>" + appl
				+ "</title></head><body>\n<h1>" + appl + "</h1>\n<p>User <b id=\"usr\">"
				+ html(s.user) + "</b>, session <b id=\"ISSessionID\">" + s.sid
				+ "</b>, request " + s.requests + "</p>\n<ul>\n");
		for (Iterator it = q.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			String name = (String) e.getKey();
			sb.append("<li>").append(html(name)).append(" = ").append(
					name.equalsIgnoreCase("pwd") || name.equalsIgnoreCase("password")
					? "****" : html((String) e.getValue())).append("</li>\n");
		}
		return sb.append("</ul>\n<form method=\"post\"><input type=\"hidden\""
				+ " name=\"ISSessionID\" value=\"" + s.sid + "\"><input name=\"q\">"
				+ " <input type=\"submit\" value=\"Send\"></form>\n</body></html>\n")
				.toString();
	}
}
