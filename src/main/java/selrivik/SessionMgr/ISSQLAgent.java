package selrivik.SessionMgr;

import jalvofen.portalapi.PortalIfc;
import selrivik.SpaceManager.SMLMFileReader;

/**
* Sends a cgi request of the portal's session to the information server
* (verb CGI, see infoserver.InfoServer; 127.0.0.1, port infoport of infoHome's
* server/infosrv.properties) and writes the answer to the portal's output stream,
* or keeps the server's error message for getEmsg().
*/
class ISSQLAgent
{
	PortalIfc Portal;
	String InfoHome;
	String CGIName;
	byte[] Emsg = new byte[0];

	ISSQLAgent(PortalIfc portal, String infoHome, String cgiName)
	{
		Portal = portal;
		InfoHome = infoHome;
		CGIName = cgiName;
	}

	void setCGIType(String cgiName)
	{
		CGIName = cgiName;
	}

	boolean process(String suffix)
	{
		try
		{
			int port = Integer.parseInt(new SMLMFileReader(InfoHome).getInfoPort().trim());
			ISSessionMsg msg = ISSessionProxy.exchange("127.0.0.1", port, "CGI",
					Portal.getSession(), CGIName + "?" + suffix);
			if (!"OK".equals(msg.getStatus()))
			{
				Emsg = msg.getMessageBody();
				return false;
			}
			Portal.getOutputStream().write(msg.getMessageBody());
			return true;
		}
		catch (Exception e)
		{
			Emsg = ("Portal Error: information server not reached: " + e).getBytes();
			return false;
		}
	}

	byte[] getEmsg()
	{
		return Emsg;
	}
}
