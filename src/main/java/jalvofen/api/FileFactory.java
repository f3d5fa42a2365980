package jalvofen.api;

// The factory of files (FILE). create's values: name, description, TYPE, created, modified,
// owner (a user's name), PATH.
public class FileFactory extends JalvofenObjectFactory
{
	public static final int INDEX_OWNER = 5;

	FileFactory( Util util )
	{
		super( util, "FILE" );
	}

	public Object create( String[] sValues_a, boolean bCommit )
	{
		String[] sCopy_a = new String[ 7 ];
		System.arraycopy( sValues_a, 0, sCopy_a, 0, Math.min( 7, sValues_a.length ) );
		User owner = ( User )( ( UserFactory )m_util.getFactory( "RPUSER" ) ).get( sCopy_a[ INDEX_OWNER ] );
		sCopy_a[ INDEX_OWNER ] = ( owner == null ) ? null : String.valueOf( owner.getCacheID() );
		return super.create( sCopy_a, bCommit );
	}
}
