package jalvofen.api;

// The factory of folders and channels (CATEGORY).
public class FolderFactory extends JalvofenObjectFactory
{
	FolderFactory( Util util )
	{
		super( util, "FOLDER" );
	}
}
