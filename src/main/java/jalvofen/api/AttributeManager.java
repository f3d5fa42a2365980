/*
 * Reads and writes relation attribute strings through the Comm from Util, addressing each object
 * by type and cache id. getRelatedObjs lists the related ids of one type and reads each relation's
 * attribute. It keeps the objects whose attribute holds all requested privilege letters, or with
 * bAny at least one, and gives each the same Util.
 */
package jalvofen.api;

import selrivik.Comm.Comm;

import java.util.Vector;

// Reads and sets the attribute strings of relations (e.g. a user's privileges on a group).
public class AttributeManager
{
	private Util m_util;

	AttributeManager( Util util )
	{
		m_util = util;
	}

	private static int cid( JalvofenObjectIfc obj )
	{
		// The cast means every object passed in must be a JalvofenObject.
		return ( ( JalvofenObject )obj ).getCacheID();
	}

	// the objects of sType related to obj whose relation holds all the privileges
	// (bAny: any of them)
	public JalvofenObjectIfc[] getRelatedObjs( JalvofenObjectIfc obj, String sType, AdminPrivileges privileges,
		boolean bAny )
	{
		Comm comm = m_util.getComm();
		int iType = comm.getObjTypeID( sType );
		int[] iCids_a = comm.listRelObjects( obj.getObjectType(), cid( obj ), iType );
		Vector vec = new Vector();
		String sPriv = privileges.serialize();
		for ( int i = 0; i < iCids_a.length; i++ )
		{
			String sAttr = comm.getAttribute( obj.getObjectType(), cid( obj ), iType, iCids_a[ i ] );
			// With privileges "gh" and attribute "h", this is false, but with bAny the loop finds
			// 'h'. Empty privileges match every relation.
			boolean bMatch = privileges.heldBy( sAttr );
			for ( int j = 0; bAny && !bMatch && sAttr != null && j < sPriv.length(); j++ )
				bMatch = sAttr.indexOf( sPriv.charAt( j ) ) >= 0;
			if ( bMatch )
			{
				JalvofenObjectIfc rel = ( JalvofenObjectIfc )comm.getObject( iType, iCids_a[ i ] );
				rel.setUtil( m_util );
				vec.addElement( rel );
			}
		}
		JalvofenObjectIfc[] objs_a = new JalvofenObjectIfc[ vec.size() ];
		vec.copyInto( objs_a );
		return objs_a;
	}

	public void setAttribute( JalvofenObjectIfc obj1, JalvofenObjectIfc obj2, AttributeIfc attr )
	{
		m_util.getComm().setAttribute( obj1.getObjectType(), cid( obj1 ), obj2.getObjectType(), cid( obj2 ),
			attr.serialize(), true );
	}

	public AttributeIfc getAttribute( JalvofenObjectIfc obj1, JalvofenObjectIfc obj2 )
	{
		// A null attribute comes back as empty AdminPrivileges, not null.
		return AdminPrivileges.deSerialize( m_util.getComm().getAttribute( obj1.getObjectType(), cid( obj1 ),
			obj2.getObjectType(), cid( obj2 ) ) );
	}
}
