/*
 * Every API object goes through init before its other methods are called, because the store, type
 * id and cache id it sets are what every lookup uses. getProperty and setProperty ask isColumn on
 * each call whether a name is a column, so a name that becomes a column goes to the store.
 * Preferences load from the file once, then stay in memory until savePreferences writes them back.
 */
package jalvofen.api;

import selrivik.Comm.Comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// Base of the API objects: an object of the store Comm, addressed by (type id, cache id).
// Properties named like a column of the object's table are that column; others are preferences,
// kept in the object's preference file (getPropFullName) when it has one.
public abstract class JalvofenObject implements JalvofenObjectIfc
{
	protected Comm Comm;
	protected Util m_util;
	protected int otype_id;
	/**
	 * Stays -1 until init sets the cache id.
	 */
	protected int m_cid = -1;

	private Properties m_prefs;

	void init( Comm comm, Util util, int iType, int iCid )
	{
		Comm = comm;
		m_util = util;
		otype_id = iType;
		m_cid = iCid;
	}

	abstract String getVarObjectTypeName();

	public int getObjectType()
	{
		return otype_id;
	}

	public int getCacheID()
	{
		return m_cid;
	}

	public long getID()
	{
		return Comm.getID( otype_id, m_cid );
	}

	public String getName()
	{
		return getProperty( "NAME" );
	}

	public String getDescription()
	{
		return getProperty( "DESCRIPTION" );
	}

	public boolean isEnabled()
	{
		// Only "false", in any case, disables: a missing value (null) or "no" leaves the object
		// enabled.
		return !"false".equalsIgnoreCase( getProperty( "ENABLED" ) );
	}

	public void setUtil( Util util )
	{
		m_util = util;
	}

	/**
	 * Compares names ignoring case, so "name" matches the column NAME.
	 */
	private boolean isColumn( String sName )
	{
		String[] sCols_a = Comm.getColNames( otype_id );
		for ( int i = 0; i < sCols_a.length; i++ )
		{
			if ( sCols_a[ i ].equalsIgnoreCase( sName ) )
				return true;
		}
		return false;
	}

	public String getProperty( String sName )
	{
		if ( isColumn( sName ) )
			return Comm.getColValue( otype_id, m_cid, sName );
		return getPrefs().getProperty( sName );
	}

	/**
	 * A null value removes a preference key rather than storing it, since Properties takes no null
	 * values.
	 */
	public void setProperty( String sName, String sValue )
	{
		if ( isColumn( sName ) )
			Comm.setColValue( otype_id, m_cid, sName, sValue );
		else if ( sValue == null )
			getPrefs().remove( sName );
		else
			getPrefs().setProperty( sName, sValue );
	}

	/**
	 * Subclasses override this together with getPropFullName; with these defaults, preferences
	 * live in memory only.
	 */
	protected boolean hasPropFile()
	{
		return false;
	}

	public String getPropFullName()
	{
		return null;
	}

	private Properties getPrefs()
	{
		if ( m_prefs == null )
		{
			m_prefs = new Properties();
			// A missing file or a read error leaves an empty set, which stays cached and is never
			// reread.
			if ( hasPropFile() && new java.io.File( getPropFullName() ).exists() )
			{
				try ( InputStream in = new FileInputStream( getPropFullName() ) )
				{
					m_prefs.load( in );
				}
				catch ( IOException e )
				{
					System.err.println( "jalvofen.api: can't read " + getPropFullName() + ": " + e );
				}
			}
		}
		return m_prefs;
	}

	// writes the preferences to the preference file (if the object has one)
	public void savePreferences()
	{
		if ( !hasPropFile() )
			return;
		java.io.File file = new java.io.File( getPropFullName() );
		try
		{
			file.getParentFile().mkdirs();
			try ( OutputStream out = new FileOutputStream( file ) )
			{
				getPrefs().store( out, getName() );
			}
		}
		catch ( IOException e )
		{
			System.err.println( "jalvofen.api: can't write " + file + ": " + e );
		}
	}

	/**
	 * Objects compare equal by type and cache id alone, so separately fetched copies of one object
	 * match, as Vector.contains in Group.addParents relies on.
	 */
	public boolean equals( Object o )
	{
		return ( o instanceof JalvofenObject ) && ( ( JalvofenObject )o ).otype_id == otype_id &&
			( ( JalvofenObject )o ).m_cid == m_cid;
	}

	public int hashCode()
	{
		return otype_id * 31 + m_cid;
	}

	public String toString()
	{
		return getName();
	}
}
