package jalvofen.api;

// Rights on a publishable, one letter each: r read, w write, d delete, p publish,
// s subscribed, f subscription forced.
public class AccessRights implements AccessRightsIfc
{
	private String m_sRights;

	public AccessRights( String sRights )
	{
		m_sRights = ( sRights == null ) ? "" : sRights;
	}

	// null for a null string
	public static AccessRights deSerialize( String sRights )
	{
		return ( sRights == null ) ? null : new AccessRights( sRights );
	}

	public String serialize()
	{
		return m_sRights;
	}

	public boolean has( char ch )
	{
		return m_sRights.indexOf( ch ) >= 0;
	}

	public boolean forceSubscribed()
	{
		return has( 'f' );
	}

	public static AccessRightsIfc getUnionRights( AccessRightsIfc rights1, AccessRightsIfc rights2 )
	{
		if ( rights1 == null )
			return rights2;
		if ( rights2 == null )
			return rights1;
		return new AccessRights( union( rights1.serialize(), rights2.serialize() ) );
	}

	// the letters of s1, then those of s2 not in s1
	static String union( String s1, String s2 )
	{
		StringBuffer sb = new StringBuffer( s1 );
		for ( int i = 0; i < s2.length(); i++ )
		{
			if ( sb.toString().indexOf( s2.charAt( i ) ) < 0 )
				sb.append( s2.charAt( i ) );
		}
		return sb.toString();
	}
}
