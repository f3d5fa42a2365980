package selrivik.SessionMgr;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A Jalvofen session: its id at the information server (null until the login
 * is answered), the client it belongs to and its last event (the time-out
 * message once the server ended it).
 */
public class ISSession
{
	String id = null;
	String clientHostAddr;
	String clientHost;
	int clientPort;
	Object event = null;
	transient HttpSession httpSession;

	ISSession(HttpServletRequest req, HttpSession httpSession)
	{
		clientHostAddr = req.getRemoteAddr();
		clientHost = req.getRemoteHost();
		clientPort = req.getServerPort();
		this.httpSession = httpSession;
	}

	public static ISSessionMsg genMsg(ISSession se, Object unused, String request)
	{
		return new ISSessionMsg(null, se.id, request == null ? new byte[0]
				: request.getBytes(ISSessionProxy.UTF8));
	}

	public String getId()
	{
		return id;
	}

	public Object getEvent()
	{
		return event;
	}

	public String getClientHostAddr()
	{
		return clientHostAddr;
	}

	public String getClientHost()
	{
		return clientHost;
	}

	public int getClientPort()
	{
		return clientPort;
	}
}
