package jalvofen.api;

import selrivik.Comm.Comm;

// Base of the factories (Util.getFactory): gets objects of one type by name or ID and creates them.
// create's values are the type's columns after ID, in schema order (see selrivik/Comm/schema.sql).
public class JalvofenObjectFactory
{
	protected Util m_util;
	protected String m_sType;

	JalvofenObjectFactory( Util util, String sType )
	{
		m_util = util;
		m_sType = sType;
	}

	protected int getType()
	{
		return m_util.getComm().getObjTypeID( m_sType );
	}

	// the first object of the type with this name, or null
	public Object get( String sName )
	{
		int[] iCids_a = m_util.getComm().listObjects( getType(), "NAME", sName );
		return ( iCids_a.length == 0 ) ? null : get( iCids_a[ 0 ] );
	}

	public Object get( long lID )
	{
		JalvofenObjectIfc obj = ( JalvofenObjectIfc )m_util.getComm().getObject( getType(), ( int )lID );
		if ( obj != null )
			obj.setUtil( m_util );
		return obj;
	}

	public Object create( String[] sValues_a, boolean bCommit )
	{
		String[] sDbValues_a = new String[ sValues_a.length + 1 ];
		System.arraycopy( sValues_a, 0, sDbValues_a, 1, sValues_a.length );
		return get( m_util.getComm().createObject( getType(), sDbValues_a, bCommit ) );
	}
}
