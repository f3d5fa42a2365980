package selrivik.SessionMgr;

/**
 * A message between the web tier and the information server: the status and
 * session id of its line (see infoserver.InfoServer) and its body bytes.
 */
public class ISSessionMsg
{
	String status;
	String sid;
	byte[] body;

	public ISSessionMsg(String status, String sid, byte[] body)
	{
		this.status = status;
		this.sid = sid;
		this.body = body;
	}

	public String getStatus()
	{
		return status;
	}

	public String getSessionId()
	{
		return sid;
	}

	public byte[] getMessageBody()
	{
		return body;
	}

	public int getMessageLength()
	{
		return body == null ? 0 : body.length;
	}
}
