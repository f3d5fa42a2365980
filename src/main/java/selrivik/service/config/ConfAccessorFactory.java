package selrivik.service.config;

import jalvofen.api.Util;

// Makes the accessors of the information server's configuration. The server's configuration is
// read from the infohome (ConfAccessorFile, INFOHOME of the universal preferences); host, port,
// user and flag name the server and are not needed for that.
public class ConfAccessorFactory
{
	private static ConfAccessorFactory m_instance = new ConfAccessorFactory();

	public static ConfAccessorFactory getInstance()
	{
		return m_instance;
	}

	public ConfAccessorInt getConfAccessor( String sHost, int iPort, String sUser, byte bFlag ) throws Exception
	{
		return new ConfAccessorFile( Util.getInstance().getUniversalPrefVal( "INFOHOME" ) );
	}
}
