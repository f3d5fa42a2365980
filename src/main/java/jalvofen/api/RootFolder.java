package jalvofen.api;

// The user's root folder (made if it is not there yet).
public class RootFolder extends Folder
{
	public RootFolder( User user, Util util )
	{
		JalvofenObject root = ( JalvofenObject )user.createRoot();
		init( root.Comm, util, root.otype_id, root.m_cid );
	}
}
