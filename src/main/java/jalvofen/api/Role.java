package jalvofen.api;

// A role (RPGROUP, TYPE r): grants the applications and file types related to it.
public class Role extends Group implements RoleIfc
{
	public FileTypeIfc[] getFileTypes()
	{
		int TYPE_FILETYPE = Comm.getObjTypeID( FileType.getObjectTypeName() );
		int[] iCids_a = Comm.listRelObjects( otype_id, m_cid, TYPE_FILETYPE );
		FileTypeIfc[] types_a = new FileTypeIfc[ iCids_a.length ];
		for ( int i = 0; i < iCids_a.length; i++ )
		{
			types_a[ i ] = ( FileTypeIfc )Comm.getObject( TYPE_FILETYPE, iCids_a[ i ] );
			types_a[ i ].setUtil( m_util );
		}
		return types_a;
	}
}
