package selrivik.SessionMgr;

/**
 * Version of the session manager, shown when the servlets start.
 */
public class ISVersion
{
	public static String getV()
	{
		return "Jalvofen ISSessionProxy 1.0";
	}
}
