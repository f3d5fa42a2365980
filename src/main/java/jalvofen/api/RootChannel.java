package jalvofen.api;

// The top of a user's channels: its children are the channels the user can see (getAllChannels);
// a channel added to it becomes a root channel owned by the user.
public class RootChannel extends Folder
{
	private User m_user;

	public RootChannel( User user, Util util )
	{
		m_user = user;
		init( user.Comm, util, user.Comm.getObjTypeID( getObjectTypeName() ), -1 );
	}

	public String getName()
	{
		return "Channels";
	}

	public long getID()
	{
		return -1;
	}

	public FolderIfc getChild( String sName )
	{
		ChannelIfc[] channels_a = m_user.getAllChannels( true );
		for ( int i = 0; i < channels_a.length; i++ )
		{
			if ( channels_a[ i ].getName().equals( sName ) )
				return ( FolderIfc )channels_a[ i ];
		}
		return null;
	}

	public void add( JalvofenObjectIfc object )
	{
		int iCid = ( ( JalvofenObject )object ).getCacheID();
		Comm.setParent( object.getObjectType(), iCid, otype_id, -1 );
		Comm.setParent( object.getObjectType(), iCid, m_user.getObjectType(), m_user.getCacheID() );
		Comm.commitAll();
	}
}
