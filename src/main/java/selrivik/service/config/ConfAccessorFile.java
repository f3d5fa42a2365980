package selrivik.service.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// ConfAccessorInt over the server configuration in the infohome: <infohome>/server/infosrv.properties,
// one parameter a line, its values comma-separated (PASSWORD=<life days>, AUTHENTICATION=...,<IP policy>).
public class ConfAccessorFile implements ConfAccessorInt
{
	public static final String CONF_FILE = "server/infosrv.properties";

	private Properties m_params = new Properties();

	public ConfAccessorFile( String sInfoHome ) throws IOException
	{
		InputStream in = new FileInputStream( new java.io.File( sInfoHome, CONF_FILE ) );
		try
		{
			m_params.load( in );
		}
		finally
		{
			in.close();
		}
	}

	public Object getParameter( String sName ) throws Exception
	{
		String sValue = m_params.getProperty( sName );
		if ( sValue == null )
			throw new Exception( "No configuration parameter " + sName );
		return sValue.split( ",", -1 );
	}

	public void destroy()
	{
	}
}
