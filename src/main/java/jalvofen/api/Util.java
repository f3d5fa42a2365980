package jalvofen.api;

import selrivik.service.config.ConfAccessorFile;
import selrivik.service.config.ConfAccessorInt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

// The API's helper: settings (universal preferences, links preferences, the repository home),
// reversible encryption, and the array helpers the API objects use.
// Settings: universal.properties on the class path; a system property jalvofen.<key> overrides a key.
public class Util
{
	// key of encrypt(); selrivik.CommonUtil.Utility.debugStr undoes it
	public static final String CRYPT_KEY = "Jalvofen";

	// the repository home, ending with a separator
	public static String REPHOME = "";

	private static Util m_instance;

	private Properties m_univPrefs;

	public static synchronized Util getInstance()
	{
		if ( m_instance == null )
		{
			Properties prefs = load( Util.class.getResourceAsStream( "/universal.properties" ), new Properties() );
			Enumeration e = System.getProperties().propertyNames();
			while ( e.hasMoreElements() )
			{
				String sKey = ( String )e.nextElement();
				if ( sKey.startsWith( "jalvofen." ) )
					prefs.setProperty( sKey.substring( 9 ), System.getProperty( sKey ) );
			}
			m_instance = new Util( prefs );
		}
		return m_instance;
	}

	// a Util over the given universal preferences (REPHOME, INFOHOME, ...)
	Util( Properties univPrefs )
	{
		m_univPrefs = univPrefs;
		String sHome = univPrefs.getProperty( "REPHOME", "repository/" );
		if ( !sHome.endsWith( "/" ) && !sHome.endsWith( java.io.File.separator ) )
			sHome += java.io.File.separator;
		REPHOME = sHome;
	}

	private static Properties load( InputStream in, Properties props )
	{
		if ( in == null )
			return props;
		try
		{
			props.load( in );
			in.close();
		}
		catch ( IOException e )
		{
			System.err.println( "jalvofen.api.Util: " + e );
		}
		return props;
	}

	public Properties getUniversalPrefs()
	{
		return m_univPrefs;
	}

	public String getUniversalPrefVal( String sKey )
	{
		return m_univPrefs.getProperty( sKey );
	}

	public boolean isWindowUTF8()
	{
		return "true".equalsIgnoreCase( getUniversalPrefVal( "isWindowUTF8" ) );
	}

	public Locale getLocale()
	{
		String sLocale = getUniversalPrefVal( "locale" );
		if ( sLocale == null || sLocale.length() == 0 )
			return Locale.getDefault();
		String[] s_a = sLocale.split( "_" );
		return new Locale( s_a[ 0 ], s_a.length > 1 ? s_a[ 1 ] : "" );
	}

	// the links preferences: <REPHOME>links.properties, else the shipped links.properties
	public Properties getLinksPrefs()
	{
		java.io.File file = new java.io.File( REPHOME + "links.properties" );
		try
		{
			if ( file.exists() )
				return load( new FileInputStream( file ), new Properties() );
		}
		catch ( IOException e )
		{
			System.err.println( "jalvofen.api.Util: " + e );
		}
		return load( Util.class.getResourceAsStream( "/links.properties" ), new Properties() );
	}

	// the information server's configuration in INFOHOME; null when it can't be read
	public ConfAccessorInt getConfAccessor()
	{
		try
		{
			return new ConfAccessorFile( getUniversalPrefVal( "INFOHOME" ) );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	// the configured IP policy (AUTHENTICATION[3]); IP_POLICY_NONE when there is none
	public String getIPPolicy()
	{
		ConfAccessorInt conf = getConfAccessor();
		try
		{
			String[] s_a = ( String[] )conf.getParameter( "AUTHENTICATION" );
			if ( s_a.length > 3 && s_a[ 3 ].trim().length() > 0 )
				return s_a[ 3 ].trim();
		}
		catch ( Exception e )
		{
		}
		return "IP_POLICY_NONE";
	}

	public static String encrypt( String s )
	{
		return s == null ? null : encrypt( s.getBytes( StandardCharsets.UTF_8 ) );
	}

	public static String encryptUseLocalCharset( String s )
	{
		return s == null ? null : encrypt( s.getBytes( Charset.defaultCharset() ) );
	}

	// each byte XORed with CRYPT_KEY, written as two hex digits
	private static String encrypt( byte[] b_a )
	{
		StringBuffer sb = new StringBuffer( b_a.length * 2 );
		for ( int i = 0; i < b_a.length; i++ )
		{
			int iVal = ( b_a[ i ] ^ CRYPT_KEY.charAt( i % CRYPT_KEY.length() ) ) & 0xff;
			if ( iVal < 16 )
				sb.append( '0' );
			sb.append( Integer.toHexString( iVal ) );
		}
		return sb.toString();
	}
}
