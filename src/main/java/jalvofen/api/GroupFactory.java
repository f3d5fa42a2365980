package jalvofen.api;

// The factory of groups (RPGROUP); create's values: name, description, TYPE g.
public class GroupFactory extends JalvofenObjectFactory
{
	GroupFactory( Util util )
	{
		super( util, "RPGROUP" );
	}
}
