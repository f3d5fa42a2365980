package jalvofen.api;

import selrivik.Comm.Comm;
import selrivik.service.config.ConfAccessorFile;
import selrivik.service.config.ConfAccessorInt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

// The API's helper: settings (universal preferences, links preferences, the repository home),
// reversible encryption, the object store (a selrivik.Comm.Comm in REPHOME, opened at first use),
// its factories and managers, and the array helpers the API objects use.
// Settings: universal.properties on the class path; a system property jalvofen.<key> overrides a key.
public class Util
{
	// key of encrypt(); selrivik.CommonUtil.Utility.debugStr undoes it
	public static final String CRYPT_KEY = "Jalvofen";

	// the repository home, ending with a separator
	public static String REPHOME = "";

	private static Util m_instance;

	private Properties m_univPrefs;
	private Comm m_comm;
	private Hashtable m_factories = new Hashtable();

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

	// the object store in REPHOME; getObject makes the API objects
	synchronized Comm getComm()
	{
		if ( m_comm == null )
		{
			new java.io.File( REPHOME ).mkdirs();
			m_comm = new Comm( REPHOME );
			m_comm.setObjectMaker( new Comm.ObjectMaker()
			{
				public Object makeObject( Comm comm, String sTable, String sKind, int iType, int iCid )
				{
					JalvofenObject obj;
					if ( sTable.equals( "RPUSER" ) )
						obj = new User();
					else if ( sTable.equals( "RPGROUP" ) )
						obj = "r".equals( sKind ) ? new Role() : new Group();
					else if ( sTable.equals( "CATEGORY" ) )
						obj = ( sKind != null && sKind.indexOf( 'c' ) >= 0 ) ? new Channel() : new Folder();
					else if ( sTable.equals( "FILE" ) )
						obj = new File();
					else if ( sTable.equals( "DATAOBJ" ) )
						obj = new DataObj();
					else if ( sTable.equals( "APPLICATION" ) )
						obj = new Application();
					else
						obj = new FileType();
					obj.init( comm, Util.this, comm.getObjTypeID( sTable ), iCid );
					return obj;
				}
			} );
		}
		return m_comm;
	}

	public void commitAll()
	{
		getComm().commitAll();
	}

	// the factory of the type: RPUSER, RPGROUP, ROLE, APPLICATION, FILETYPE, FOLDER, FILE (or another type name)
	public synchronized Object getFactory( String sType )
	{
		Object factory = m_factories.get( sType );
		if ( factory == null )
		{
			if ( sType.equals( "RPUSER" ) )
				factory = new UserFactory( this );
			else if ( sType.equals( "RPGROUP" ) )
				factory = new GroupFactory( this );
			else if ( sType.equals( "ROLE" ) )
				factory = new RoleFactory( this );
			else if ( sType.equals( "APPLICATION" ) )
				factory = new ApplicationFactory( this );
			else if ( sType.equals( "FILETYPE" ) )
				factory = new FileTypeFactory( this );
			else if ( sType.equals( "FOLDER" ) )
				factory = new FolderFactory( this );
			else if ( sType.equals( "FILE" ) )
				factory = new FileFactory( this );
			else
				factory = new JalvofenObjectFactory( this, sType );
			m_factories.put( sType, factory );
		}
		return factory;
	}

	public PublishingManager getPublishingManager()
	{
		return new PublishingManager( this );
	}

	public AttributeManager getAttributeManager()
	{
		return new AttributeManager( this );
	}

	// "FOLDER" or "CHANNEL" for a category, after its TYPE column
	public String getCategoryTypeByCID( int iCid )
	{
		String sType = getComm().getColValue( getComm().getObjTypeID( "CATEGORY" ), iCid, "TYPE" );
		if ( sType == null )
			return null;
		return ( sType.indexOf( 'c' ) >= 0 ) ? "CHANNEL" : "FOLDER";
	}

	// the applications that are not disabled (column ENABLED = "false")
	public ApplicationIfc[] filterDisabledApps( JalvofenObjectIfc[] apps_a )
	{
		Vector vec = new Vector();
		for ( int i = 0; apps_a != null && i < apps_a.length; i++ )
		{
			if ( ( ( Application )apps_a[ i ] ).isEnabled() )
				vec.addElement( apps_a[ i ] );
		}
		ApplicationIfc[] enabled_a = new ApplicationIfc[ vec.size() ];
		vec.copyInto( enabled_a );
		return enabled_a;
	}

	// the cache ids sorted by the type's column iCol (1-based, schema order: 2 is NAME)
	public static int[] sort( Comm comm, int iType, int[] iCids_a, int iCol, boolean bAsc )
	{
		if ( iCids_a == null )
			return null;
		String sCol = comm.getColNames( iType )[ iCol - 1 ];
		Object[] rows_a = new Object[ iCids_a.length ];
		for ( int i = 0; i < iCids_a.length; i++ )
			rows_a[ i ] = new Object[] { String.valueOf( comm.getColValue( iType, iCids_a[ i ], sCol ) ),
				new Integer( iCids_a[ i ] ) };
		sortRows( rows_a, bAsc );
		int[] sorted_a = new int[ iCids_a.length ];
		for ( int i = 0; i < sorted_a.length; i++ )
			sorted_a[ i ] = ( ( Integer )( ( Object[] )rows_a[ i ] )[ 1 ] ).intValue();
		return sorted_a;
	}

	// the objects sorted by name (iCol 0)
	public static JalvofenObjectIfc[] sort( JalvofenObjectIfc[] objs_a, int iCol, boolean bAsc )
	{
		if ( objs_a == null )
			return null;
		Object[] rows_a = new Object[ objs_a.length ];
		for ( int i = 0; i < objs_a.length; i++ )
			rows_a[ i ] = new Object[] { String.valueOf( objs_a[ i ].getName() ), objs_a[ i ] };
		sortRows( rows_a, bAsc );
		JalvofenObjectIfc[] sorted_a = new JalvofenObjectIfc[ objs_a.length ];
		for ( int i = 0; i < sorted_a.length; i++ )
			sorted_a[ i ] = ( JalvofenObjectIfc )( ( Object[] )rows_a[ i ] )[ 1 ];
		return sorted_a;
	}

	// rows {String key, value}, stably by key
	private static void sortRows( Object[] rows_a, final boolean bAsc )
	{
		Arrays.sort( rows_a, new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				int i = ( ( String )( ( Object[] )o1 )[ 0 ] ).compareTo( ( String )( ( Object[] )o2 )[ 0 ] );
				return bAsc ? i : -i;
			}
		} );
	}

	// a1[iFrom1 .. iFrom1+iLen1) then a2[iFrom2 .. iFrom2+iLen2), each object once; null if empty
	public static JalvofenObjectIfc[] mergeArrays( JalvofenObjectIfc[] a1, int iFrom1, int iLen1,
		JalvofenObjectIfc[] a2, int iFrom2, int iLen2 )
	{
		Vector vec = new Vector();
		for ( int i = iFrom1; a1 != null && i < iFrom1 + iLen1; i++ )
			if ( !vec.contains( a1[ i ] ) )
				vec.addElement( a1[ i ] );
		for ( int i = iFrom2; a2 != null && i < iFrom2 + iLen2; i++ )
			if ( !vec.contains( a2[ i ] ) )
				vec.addElement( a2[ i ] );
		if ( vec.size() == 0 )
			return null;
		JalvofenObjectIfc[] merged_a = new JalvofenObjectIfc[ vec.size() ];
		vec.copyInto( merged_a );
		return merged_a;
	}

	public static JalvofenObjectIfc[] mergeArrays( JalvofenObjectIfc[] a1, JalvofenObjectIfc[] a2 )
	{
		return mergeArrays( a1, 0, ( a1 == null ) ? 0 : a1.length, a2, 0, ( a2 == null ) ? 0 : a2.length );
	}

	public static JalvofenObjectIfc[] mergeArrays( JalvofenObjectIfc[][] a_m )
	{
		JalvofenObjectIfc[] merged_a = null;
		for ( int i = 0; a_m != null && i < a_m.length; i++ )
			merged_a = mergeArrays( merged_a, a_m[ i ] );
		return merged_a;
	}

	// a1 then a2, each value once; null if both are null
	public static int[] mergeArrays( int[] a1, int[] a2 )
	{
		if ( a1 == null && a2 == null )
			return null;
		Vector vec = new Vector();
		int n1 = ( a1 == null ) ? 0 : a1.length;
		int n2 = ( a2 == null ) ? 0 : a2.length;
		for ( int i = 0; i < n1 + n2; i++ )
		{
			Integer val = new Integer( ( i < n1 ) ? a1[ i ] : a2[ i - n1 ] );
			if ( !vec.contains( val ) )
				vec.addElement( val );
		}
		int[] merged_a = new int[ vec.size() ];
		for ( int i = 0; i < merged_a.length; i++ )
			merged_a[ i ] = ( ( Integer )vec.elementAt( i ) ).intValue();
		return merged_a;
	}

	// the array without its negative entries (removed cache ids)
	public static int[] trimArray( int[] a )
	{
		if ( a == null )
			return null;
		int n = 0;
		for ( int i = 0; i < a.length; i++ )
			if ( a[ i ] >= 0 )
				n++;
		int[] trimmed_a = new int[ n ];
		for ( int i = 0, j = 0; i < a.length; i++ )
			if ( a[ i ] >= 0 )
				trimmed_a[ j++ ] = a[ i ];
		return trimmed_a;
	}

	// the array without its null entries
	public static JalvofenObjectIfc[] trimArray( JalvofenObjectIfc[] a )
	{
		if ( a == null )
			return null;
		Vector vec = new Vector();
		for ( int i = 0; i < a.length; i++ )
			if ( a[ i ] != null )
				vec.addElement( a[ i ] );
		JalvofenObjectIfc[] trimmed_a = new JalvofenObjectIfc[ vec.size() ];
		vec.copyInto( trimmed_a );
		return trimmed_a;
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
