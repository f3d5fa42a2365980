package jalvofen.api;

// The factory of users (RPUSER); create's values: name, description, password (stored encrypted), full name.
public class UserFactory extends JalvofenObjectFactory
{
	UserFactory( Util util )
	{
		super( util, "RPUSER" );
	}

	public Object create( String[] sValues_a, boolean bCommit )
	{
		// Cloned so the caller's array keeps the clear password; only the copy's password slot, if
		// present, is encrypted.
		String[] sCopy_a = sValues_a.clone();
		if ( sCopy_a.length > User.INDEX_PWD )
			sCopy_a[ User.INDEX_PWD ] = Util.encrypt( sCopy_a[ User.INDEX_PWD ] );
		return super.create( sCopy_a, bCommit );
	}
}
