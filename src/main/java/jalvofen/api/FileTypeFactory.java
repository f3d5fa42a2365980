package jalvofen.api;

// The factory of file types (FILETYPE).
public class FileTypeFactory extends JalvofenObjectFactory
{
	FileTypeFactory( Util util )
	{
		super( util, "FILETYPE" );
	}
}
