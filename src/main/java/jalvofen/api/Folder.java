package jalvofen.api;

import java.util.Vector;

// A folder (CATEGORY, TYPE f). Sub-folders have it as CATEGORY_ parent; files are related to it
// with their rights as attribute; a link to another folder is a relation to it with attribute "l".
public class Folder extends JalvofenObject implements FolderIfc
{
	public static String getObjectTypeName()
	{
		return "FOLDER";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}

	public void add( FileIfc file, String sRights )
	{
		// Creates the relation or replaces its rights, and commits.
		Comm.setAttribute( otype_id, m_cid, file.getObjectType(), ( ( JalvofenObject )file ).getCacheID(),
			sRights, true );
	}

	public void add( File file, AccessRightsIfc rights )
	{
		// Null rights are stored as "", and the file is still related.
		add( file, ( rights == null ) ? "" : rights.serialize() );
	}

	// a file is added with rights "rw"; a folder becomes a sub-folder of this one
	public void add( JalvofenObjectIfc object )
	{
		// Files are related with "rw"; they never become children.
		if ( object instanceof FileIfc )
		{
			add( ( FileIfc )object, "rw" );
			return;
		}
		int iCid = ( ( JalvofenObject )object ).getCacheID();
		// The sub-folder also takes this folder's RPUSER parent. If this folder has none (-1), the
		// child's is cleared.
		int TYPE_USER = Comm.getObjTypeID( "RPUSER" );
		Comm.setParent( object.getObjectType(), iCid, otype_id, m_cid );
		Comm.setParent( object.getObjectType(), iCid, TYPE_USER, Comm.getParent( otype_id, m_cid, TYPE_USER ) );
		// Commits both parent changes; the file branch commits through setAttribute.
		Comm.commitAll();
	}

	public boolean hasFile( File file )
	{
		return Comm.isRelated( otype_id, m_cid, file.getObjectType(), file.getCacheID() );
	}

	public void remove( File file )
	{
		// Not committed here; the change becomes durable with the next commitAll.
		Comm.deleteRelation( otype_id, m_cid, file.getObjectType(), file.getCacheID() );
	}

	public void createLink( FolderIfc folder )
	{
		// Replaces the attribute if the folders are already related.
		Comm.setAttribute( otype_id, m_cid, folder.getObjectType(), ( ( JalvofenObject )folder ).getCacheID(),
			"l", true );
	}

	public FolderIfc getChild( String sName )
	{
		// Several children with the same name give the lowest ID; none gives null.
		int[] iCids_a = Comm.listChildren( otype_id, m_cid, otype_id, "NAME", sName );
		if ( iCids_a.length == 0 )
			return null;
		FolderIfc child = ( FolderIfc )Comm.getObject( otype_id, iCids_a[ 0 ] );
		child.setUtil( m_util );
		return child;
	}

	public FolderIfc[] getSubFoldersContainingFile( FileIfc file )
	{
		Vector vec = new Vector();
		addContaining( file, vec, false );
		FolderIfc[] folders_a = new FolderIfc[ vec.size() ];
		vec.copyInto( folders_a );
		return folders_a;
	}

	// this folder and the ones below it that hold the file (only channels, if bChannels)
	void addContaining( FileIfc file, Vector vec, boolean bChannels )
	{
		// A non-channel folder ends the descent, so channels below it are not visited.
		if ( bChannels && !( this instanceof ChannelIfc ) )
			return;
		// This folder comes before its children, and children are visited depth first in ID order.
		if ( Comm.isRelated( otype_id, m_cid, file.getObjectType(), ( ( JalvofenObject )file ).getCacheID() ) )
			vec.addElement( this );
		int[] iCids_a = Comm.listChildren( otype_id, m_cid, otype_id );
		for ( int i = 0; i < iCids_a.length; i++ )
		{
			Folder child = ( Folder )Comm.getObject( otype_id, iCids_a[ i ] );
			child.setUtil( m_util );
			child.addContaining( file, vec, bChannels );
		}
	}
}
