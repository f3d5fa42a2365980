package jalvofen.api;

// A user's privileges on a group (the attribute of the user-group relation), one letter each:
// g h u v o p administer the group, d default group, f forced default group.
public class AdminPrivileges implements AttributeIfc
{
	private String m_sPrivileges;

	public AdminPrivileges( String sPrivileges )
	{
		m_sPrivileges = ( sPrivileges == null ) ? "" : sPrivileges;
	}

	// no privileges for a null string
	public static AdminPrivileges deSerialize( String sPrivileges )
	{
		return new AdminPrivileges( sPrivileges );
	}

	public String serialize()
	{
		return m_sPrivileges;
	}

	// true if sAttr holds all of these privileges
	public boolean heldBy( String sAttr )
	{
		for ( int i = 0; i < m_sPrivileges.length(); i++ )
		{
			if ( sAttr == null || sAttr.indexOf( m_sPrivileges.charAt( i ) ) < 0 )
				return false;
		}
		return true;
	}
}
