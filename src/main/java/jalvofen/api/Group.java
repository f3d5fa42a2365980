package jalvofen.api;

// A group (RPGROUP, TYPE g). Members: users (related directly), and roles and sub-groups
// (related as (RPGROUP this, RPGROUP_ALIAS member)); applications and file types related directly.
public class Group extends JalvofenObject implements GroupIfc
{
	public Group()
	{
	}

	public static String getObjectTypeName()
	{
		return "RPGROUP";
	}

	// the type name of a group on the member side of a group-group relation
	public String getObjectTypeAliasName()
	{
		return "RPGROUP_ALIAS";
	}

	String getVarObjectTypeName()
	{
		return getObjectTypeName();
	}

	public void add( JalvofenObjectIfc object )
	{
		int iType = ( object instanceof GroupIfc )
			? Comm.getObjTypeID( getObjectTypeAliasName() )
			: object.getObjectType();
		Comm.setAttribute( otype_id, m_cid, iType, ( ( JalvofenObject )object ).getCacheID(), null, true );
	}

	// the groups this group is a member of (and, bResolve, theirs, up the chain)
	public GroupIfc[] getParentGroups( boolean bResolve )
	{
		java.util.Vector vec = new java.util.Vector();
		addParents( vec, bResolve );
		GroupIfc[] groups_a = new GroupIfc[ vec.size() ];
		vec.copyInto( groups_a );
		return groups_a;
	}

	private void addParents( java.util.Vector vec, boolean bResolve )
	{
		int[] iCids_a = Comm.listRelObjects( Comm.getObjTypeID( getObjectTypeAliasName() ), m_cid,
			otype_id, "TYPE", "g" );
		for ( int i = 0; i < iCids_a.length; i++ )
		{
			Group grp = ( Group )Comm.getObject( otype_id, iCids_a[ i ] );
			grp.setUtil( m_util );
			if ( vec.contains( grp ) )
				continue;
			vec.addElement( grp );
			if ( bResolve )
				grp.addParents( vec, true );
		}
	}
}
