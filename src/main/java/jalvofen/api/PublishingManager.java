/*
 * Records and queries publications: the relation from an agent to a publishable in the Comm store
 * reached through Util, whose attribute string holds the AccessRights letters and whose relation
 * time holds the published date. publish writes both. The getPublished overloads all lead into the
 * private per-agent scan, which walks the agent's related objects for each requested type name and
 * filters them by properties, the PUBLISHED_START bound and rights. The array form repeats that
 * scan per agent, then drops matches of the exclusion properties.
 */
package jalvofen.api;

import selrivik.Comm.Comm;

import java.util.Vector;

// Publishing: a publishable (file, data object, channel) published to an agent (user, group) is
// related to it with the agent's rights as attribute and the published date as the relation's time.
public class PublishingManager
{
	public static final String PUBLISHED_START = "PUBLISHED_START";

	private Util m_util;

	PublishingManager( Util util )
	{
		m_util = util;
	}

	/**
	 * Relations are keyed by the cache ID, so every argument must be a JalvofenObject or the cast
	 * fails.
	 */
	private static int cid( JalvofenObjectIfc obj )
	{
		return ( ( JalvofenObject )obj ).getCacheID();
	}

	public void publish( PublishableIfc pub, AgentIfc agent, AccessRights rights )
	{
		Comm comm = m_util.getComm();
		comm.setAttribute( agent.getObjectType(), cid( agent ), pub.getObjectType(), cid( pub ),
			( rights == null ) ? "" : rights.serialize(), false );
		// A new publication starts with relation time 0 until setPublishedDate sets it; publish
		// then calls commitAll, which setPublishedDate does not.
		comm.setRelTime( agent.getObjectType(), cid( agent ), pub.getObjectType(), cid( pub ), 0L );
		comm.commitAll();
	}

	public void setPublishedDate( PublishableIfc pub, AgentIfc agent, long lDate )
	{
		m_util.getComm().setRelTime( agent.getObjectType(), cid( agent ), pub.getObjectType(), cid( pub ), lDate );
	}

	// the rights the holder (agent or folder) has on the publishable; null if it has none
	public AccessRightsIfc getAccessRights( JalvofenObjectIfc pub, JalvofenObjectIfc holder )
	{
		return AccessRights.deSerialize( m_util.getComm().getAttribute( holder.getObjectType(), cid( holder ),
			pub.getObjectType(), cid( pub ) ) );
	}

	public boolean isAgentSubscribed( Channel channel, AgentIfc agent )
	{
		AccessRights rights = ( AccessRights )getAccessRights( channel, agent );
		// Either 's' (subscribed) or 'f' (forced) counts as subscribed; no relation gives null
		// rights and so false.
		return rights != null && ( rights.has( 's' ) || rights.has( 'f' ) );
	}

	public PublishableIfc[] getPublished( AgentIfc agent, String[] sTypes_a, String[] sProps_a, Object[] values_a )
	{
		return getPublished( agent, sTypes_a, sProps_a, values_a, null, false );
	}

	public PublishableIfc[] getPublished( AgentIfc agent, String[] sTypes_a, AccessRights rights, boolean bAnyRight )
	{
		return getPublished( agent, sTypes_a, null, null, rights, bAnyRight );
	}

	public PublishableIfc[][] getPublished( AgentIfc[] agents_a, String[] sTypes_a, String[] sProps_a,
		Object[] values_a )
	{
		return getPublished( agents_a, sTypes_a, sProps_a, values_a, null, null, null, false );
	}

	// per agent, what is published to it; sExProps_a / exValues_a exclude what matches them
	public PublishableIfc[][] getPublished( AgentIfc[] agents_a, String[] sTypes_a, String[] sProps_a,
		Object[] values_a, String[] sExProps_a, Object[] exValues_a, AccessRights rights, boolean bAnyRight )
	{
		// A null agent array gives an empty result; row i always holds agent i's publications.
		int n = ( agents_a == null ) ? 0 : agents_a.length;
		PublishableIfc[][] pubs_m = new PublishableIfc[ n ][];
		for ( int i = 0; i < n; i++ )
		{
			PublishableIfc[] pubs_a = getPublished( agents_a[ i ], sTypes_a, sProps_a, values_a, rights, bAnyRight );
			Vector vec = new Vector();
			for ( int j = 0; j < pubs_a.length; j++ )
			{
				if ( sExProps_a == null || !matches( pubs_a[ j ], agents_a[ i ], sExProps_a, exValues_a ) )
					vec.addElement( pubs_a[ j ] );
			}
			pubs_m[ i ] = new PublishableIfc[ vec.size() ];
			vec.copyInto( pubs_m[ i ] );
		}
		return pubs_m;
	}

	// what is published to the agent, of the given types, whose properties match (PUBLISHED_START:
	// published at or after that time) and that has the rights (all of them, or bAnyRight any)
	private PublishableIfc[] getPublished( AgentIfc agent, String[] sTypes_a, String[] sProps_a, Object[] values_a,
		AccessRights rights, boolean bAnyRight )
	{
		Comm comm = m_util.getComm();
		Vector vec = new Vector();
		int nTypes = ( sTypes_a == null ) ? 0 : sTypes_a.length;
		// A null agent or a null type array skips the loop and yields an empty array.
		for ( int t = 0; agent != null && t < nTypes; t++ )
		{
			int iType = comm.getObjTypeID( sTypes_a[ t ] );
			int[] iCids_a = comm.listRelObjects( agent.getObjectType(), cid( agent ), iType );
			for ( int i = 0; i < iCids_a.length; i++ )
			{
				Object obj = comm.getObject( iType, iCids_a[ i ] );
				// One type ID can yield objects whose own type name differs from the requested
				// one, so only publishables with an exact name match are kept.
				if ( !( obj instanceof PublishableIfc ) ||
					!( ( JalvofenObject )obj ).getVarObjectTypeName().equals( sTypes_a[ t ] ) )
					continue;
				PublishableIfc pub = ( PublishableIfc )obj;
				pub.setUtil( m_util );
				if ( sProps_a != null && !matches( pub, agent, sProps_a, values_a ) )
					continue;
				if ( rights != null && !hasRights( ( AccessRights )getAccessRights( pub, agent ), rights, bAnyRight ) )
					continue;
				vec.addElement( pub );
			}
		}
		PublishableIfc[] pubs_a = new PublishableIfc[ vec.size() ];
		vec.copyInto( pubs_a );
		return pubs_a;
	}

	private boolean matches( PublishableIfc pub, AgentIfc agent, String[] sProps_a, Object[] values_a )
	{
		// Every property must match; other than PUBLISHED_START, the wanted value's String.valueOf
		// is compared with the property text, so Integer 5 matches "5".
		for ( int i = 0; i < sProps_a.length; i++ )
		{
			// PUBLISHED_START takes a Number and keeps publications whose relation time is at or
			// after it: bound 100 keeps time 100 and drops 99.
			if ( PUBLISHED_START.equals( sProps_a[ i ] ) )
			{
				long lTime = m_util.getComm().getRelTime( agent.getObjectType(), cid( agent ), pub.getObjectType(),
					cid( pub ) );
				if ( lTime < ( ( Number )values_a[ i ] ).longValue() )
					return false;
			}
			else if ( !String.valueOf( values_a[ i ] ).equals( pub.getProperty( sProps_a[ i ] ) ) )
				return false;
		}
		return true;
	}

	private static boolean hasRights( AccessRights held, AccessRights wanted, boolean bAny )
	{
		String sWanted = wanted.serialize();
		for ( int i = 0; i < sWanted.length(); i++ )
		{
			boolean bHas = held != null && held.has( sWanted.charAt( i ) );
			if ( bAny && bHas )
				return true;
			if ( !bAny && !bHas )
				return false;
		}
		// With wanted "rw" and held "r", all-mode returns false at 'w' and any-mode returns true
		// at 'r'. Empty wanted gives true in both modes, and null held fails every letter.
		return !bAny || sWanted.length() == 0;
	}
}
