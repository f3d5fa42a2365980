package jalvofen.api;

// The factory of roles (RPGROUP); create's values: name, description, TYPE r.
public class RoleFactory extends JalvofenObjectFactory
{
	RoleFactory( Util util )
	{
		super( util, "ROLE" );
	}
}
