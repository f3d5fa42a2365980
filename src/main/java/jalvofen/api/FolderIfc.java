package jalvofen.api;

// A folder: holds files and sub-folders.
public interface FolderIfc extends JalvofenObjectIfc
{
	void add( FileIfc file, String sRights );

	void add( JalvofenObjectIfc object );

	void createLink( FolderIfc folder );

	FolderIfc getChild( String sName );
}
