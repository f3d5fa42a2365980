package jalvofen.api;

// The factory of applications (APPLICATION).
public class ApplicationFactory extends JalvofenObjectFactory
{
	ApplicationFactory( Util util )
	{
		super( util, "APPLICATION" );
	}
}
