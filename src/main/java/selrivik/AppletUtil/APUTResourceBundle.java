package selrivik.AppletUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

// The client's message strings: the shipped bundle APUTResource, plus the bundles init() adds
// (looked up in the infohome folder first, then on the class path).
public class APUTResourceBundle
{
	private static Hashtable m_strings = new Hashtable();

	static
	{
		add( ResourceBundle.getBundle( "APUTResource" ) );
	}

	public static void init( String sInfoHome, String sBundleName, Locale locale )
	{
		try
		{
			URL[] urls_a = new URL[ 0 ];
			if ( sInfoHome != null )
				urls_a = new URL[] { new File( sInfoHome ).toURI().toURL() };
			ClassLoader loader = new URLClassLoader( urls_a, APUTResourceBundle.class.getClassLoader() );
			add( ResourceBundle.getBundle( sBundleName, locale == null ? Locale.getDefault() : locale, loader ) );
		}
		catch ( Exception e )
		{
			System.err.println( "APUTResourceBundle.init: " + sBundleName + ": " + e );
		}
	}

	private static void add( ResourceBundle bundle )
	{
		Enumeration e = bundle.getKeys();
		while ( e.hasMoreElements() )
		{
			String sKey = ( String )e.nextElement();
			m_strings.put( sKey, bundle.getString( sKey ) );
		}
	}

	// the string for the key; the key itself when there is none
	public static String getString( String sKey )
	{
		return ( String )getString( sKey, true );
	}

	// the string for the key; when there is none, the key itself (bUseKey) or null; "" for a null key
	public static Object getString( String sKey, boolean bUseKey )
	{
		if ( sKey == null )
			return "";
		Object value = m_strings.get( sKey );
		if ( value == null && bUseKey )
			return sKey;
		return value;
	}
}
