package selrivik.Comm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The client's store of repository objects, kept in an embedded H2 database
 * (<repHome>/comm.mv.db; tables from selrivik/Comm/schema.sql, read at every open).
 *
 * Objects are addressed by (type id, cache id). The cache id is the object's ID in
 * this store, so getID(type, cid) == cid and parent columns hold cache ids too.
 * Type ids: getObjTypeID("RPUSER"|"RPGROUP"|"CATEGORY"|"FILE"|"DATAOBJ"|
 * "APPLICATION"|"FILETYPE"); synonyms "ROLE" = RPGROUP, "FOLDER" / "CHANNEL" = CATEGORY;
 * "RPGROUP_ALIAS" is a second id over the RPGROUP table for group-group relations
 * (the alias side is the member, e.g. (RPGROUP g, RPGROUP_ALIAS r) = role r in group g).
 * Unknown names give -1; an unknown type id or column gives IllegalArgumentException,
 * a database failure IllegalStateException.
 *
 * - Columns: getColNames(type) in schema order (ID, NAME, ... : Util.sort's 1-based column
 *   2 is NAME); getColValue / setColValue read and write them as strings.
 * - createObject(type, values, bCommit): values in column order, values[0] (ID) is ignored
 *   and assigned; null values, and negative values of parent columns, are left NULL.
 *   deleteObject(type, cid) removes the object and its relations.
 * - Parent links: the column <TABLE of parentType>_ holds the parent's cache id;
 *   getParent gives -1 for none, setParent with a negative cid clears it.
 * - Relations (t1,cid1)-(t2,cid2) hold either way round; each has an attribute string
 *   (getAttribute: null = not related; setAttribute creates the relation, null attr
 *   stored as "") and a time (setRelTime / getRelTime).
 * - Times: setTime(type, cid, which, t), which indexes the type's time columns
 *   (RPUSER: 0 CREATED, 1 MODIFIED, 2 PASSWD_DATE, 3 LOCKOUT_DATE; CATEGORY: 0 CREATED,
 *   1 MODIFIED, 2 ACCESSED; others 0 CREATED, 1 MODIFIED); t = 0 stamps the current time.
 *   getTime gives 0 when unset.
 * - list* give the cache ids in ID order, never null. listRelObjects' ops: OP_EQ, OP_NE,
 *   OP_LIKE; its last argument joins the conditions: "AND" (null) or "OR".
 * - Changes are seen at once through this Comm; commitAll() (or a true bCommit, or close())
 *   makes them durable.
 *
 * Object-maker hook: getObject(type, cid) returns
 *   maker.makeObject(this, table name, TYPE column value or null, type, cid)
 * of the ObjectMaker given to setObjectMaker (null if the object does not exist).
 */
public class Comm
{
	/**
	 * Operators understood by cond for listRelObjects.
	 */
	public static final int OP_EQ = 0;
	public static final int OP_NE = 1;
	public static final int OP_LIKE = 2;

	/** Builds the API object for a stored object (see the class comment). */
	public interface ObjectMaker
	{
		Object makeObject( Comm comm, String sTypeName, String sKind, int iType, int iCid );
	}

	private static class TypeDef
	{
		String sTable;
		String[] sTimes_a;
		String[] sCols_a;
	}

	/**
	 * One connection serves every call; public methods synchronize on this Comm so calls don't
	 * interleave on it.
	 */
	private Connection m_conn;
	/**
	 * Filled at open and not changed after; names map to ids, and ids map to type definitions.
	 */
	private Hashtable m_typeIDs = new Hashtable();
	private Hashtable m_types = new Hashtable();
	private ObjectMaker m_maker;

	public Comm( String sRepHome )
	{
		// H2 adds the file suffix itself, giving comm.mv.db in sRepHome.
		open( "jdbc:h2:" + new java.io.File( sRepHome, "comm" ).getAbsolutePath() );
	}

	/** A private store in memory. */
	public Comm()
	{
		// An unnamed in-memory database, seen only by this connection and gone when it closes.
		open( "jdbc:h2:mem:" );
	}

	private void open( String sUrl )
	{
		try
		{
			m_conn = DriverManager.getConnection( sUrl, "sa", "" );
			Statement st = m_conn.createStatement();
			// Split on every ';', so a statement can't hold one. The schema runs at every open of
			// an existing store, so its statements must tolerate objects that already exist.
			String[] sql_a = split( readSchema(), ";" );
			for ( int i = 0; i < sql_a.length; i++ )
			{
				if ( sql_a[ i ].length() > 0 )
					st.execute( sql_a[ i ] );
			}
			// Turned off only after the schema has run, so schema statements commit as they go;
			// later changes wait for a commit.
			m_conn.setAutoCommit( false );
			ResultSet rs = st.executeQuery( "SELECT NAME, ID, TBL, TIMES FROM OBJTYPE" );
			while ( rs.next() )
			{
				Integer id = new Integer( rs.getInt( 2 ) );
				m_typeIDs.put( rs.getString( 1 ), id );
				TypeDef t = new TypeDef();
				t.sTable = rs.getString( 3 );
				// TIMES is a comma list of the type's time columns; its order is the index setTime
				// and getTime use.
				t.sTimes_a = split( rs.getString( 4 ), "," );
				m_types.put( id, t );
			}
			rs.close();
			java.util.Enumeration e = m_types.elements();
			while ( e.hasMoreElements() )
			{
				TypeDef t = ( TypeDef )e.nextElement();
				// WHERE 1=0 gives the column names without reading rows.
				ResultSetMetaData md = st.executeQuery( "SELECT * FROM " + t.sTable + " WHERE 1=0" ).getMetaData();
				t.sCols_a = new String[ md.getColumnCount() ];
				for ( int i = 0; i < t.sCols_a.length; i++ )
					t.sCols_a[ i ] = md.getColumnName( i + 1 );
			}
			st.close();
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	public synchronized void setObjectMaker( ObjectMaker maker )
	{
		m_maker = maker;
	}

	public synchronized int getObjTypeID( String sName )
	{
		Integer id = ( Integer )m_typeIDs.get( sName );
		return ( id == null ) ? -1 : id.intValue();
	}

	public synchronized String[] getColNames( int iType )
	{
		// A copy, so callers can't change the cached names.
		return typeDef( iType ).sCols_a.clone();
	}

	public synchronized int createObject( int iType, String[] sValues_a, boolean bCommit )
	{
		TypeDef t = typeDef( iType );
		int n = ( sValues_a == null ) ? 0 : sValues_a.length;
		if ( n > t.sCols_a.length )
			throw new IllegalArgumentException( "Comm: " + n + " values for " + t.sTable );
		StringBuffer cols = new StringBuffer();
		StringBuffer marks = new StringBuffer();
		Vector vals = new Vector();
		// Index 0 (ID) is skipped; the database assigns it. A parent column value must be numeric.
		// For example, columns ID, NAME, CATEGORY_ with {"0","docs","-1"} insert only NAME.
		for ( int i = 1; i < n; i++ )
		{
			String v = sValues_a[ i ];
			if ( v == null || ( t.sCols_a[ i ].endsWith( "_" ) && Long.parseLong( v.trim() ) < 0 ) )
				continue;
			cols.append( cols.length() == 0 ? "" : "," ).append( t.sCols_a[ i ] );
			marks.append( marks.length() == 0 ? "?" : ",?" );
			vals.addElement( v );
		}
		// With no values, every column takes its default.
		String sql = ( vals.size() == 0 )
			? "INSERT INTO " + t.sTable + " DEFAULT VALUES"
			: "INSERT INTO " + t.sTable + " (" + cols + ") VALUES (" + marks + ")";
		try
		{
			PreparedStatement ps = m_conn.prepareStatement( sql, new String[] { "ID" } );
			for ( int i = 0; i < vals.size(); i++ )
				ps.setString( i + 1, ( String )vals.elementAt( i ) );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			// The generated ID is narrowed to an int cache id.
			int iCid = ( int )rs.getLong( 1 );
			ps.close();
			if ( bCommit )
				m_conn.commit();
			return iCid;
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	/** Deletes the object and its relations. */
	public synchronized void deleteObject( int iType, int iCid )
	{
		// Not committed here. Relations are matched by table, not type id, so those made through
		// another id of the same table (RPGROUP_ALIAS) go too.
		update( "DELETE FROM " + typeDef( iType ).sTable + " WHERE ID=?", new Object[] { cid( iCid ) } );
		update( "DELETE FROM RELATION WHERE T1 IN (SELECT ID FROM OBJTYPE WHERE TBL=?) AND C1=?"
			+ " OR T2 IN (SELECT ID FROM OBJTYPE WHERE TBL=?) AND C2=?",
			new Object[] { typeDef( iType ).sTable, cid( iCid ), typeDef( iType ).sTable, cid( iCid ) } );
	}

	public synchronized Object getObject( int iType, int iCid )
	{
		TypeDef t = typeDef( iType );
		if ( m_maker == null )
			throw new IllegalStateException( "Comm: no object maker set" );
		String sKind = null;
		// For types with a TYPE column, that query also checks that the object exists.
		if ( hasCol( t, "TYPE" ) )
		{
			Vector row = query( "SELECT TYPE FROM " + t.sTable + " WHERE ID=?", new Object[] { cid( iCid ) } );
			if ( row.size() == 0 )
				return null;
			sKind = ( String )row.elementAt( 0 );
		}
		else if ( getID( iType, iCid ) < 0 )
			return null;
		return m_maker.makeObject( this, t.sTable, sKind, iType, iCid );
	}

	/** The object's ID, or -1 if it does not exist. */
	public synchronized long getID( int iType, int iCid )
	{
		Vector ids = query( "SELECT ID FROM " + typeDef( iType ).sTable + " WHERE ID=?", new Object[] { cid( iCid ) } );
		// ID values come back as Long; ids() relies on the same.
		return ( ids.size() == 0 ) ? -1 : ( ( Long )ids.elementAt( 0 ) ).longValue();
	}

	public synchronized String getColValue( int iType, int iCid, String sCol )
	{
		TypeDef t = typeDef( iType );
		Vector row = query( "SELECT " + col( t, sCol ) + " FROM " + t.sTable + " WHERE ID=?", new Object[] { cid( iCid ) } );
		Object o = ( row.size() == 0 ) ? null : row.elementAt( 0 );
		// Null both for a missing object and for a NULL column.
		return ( o == null ) ? null : o.toString();
	}

	public synchronized void setColValue( int iType, int iCid, String sCol, String sValue )
	{
		TypeDef t = typeDef( iType );
		// A missing object is not an error; no row changes.
		update( "UPDATE " + t.sTable + " SET " + col( t, sCol ) + "=? WHERE ID=?", new Object[] { sValue, cid( iCid ) } );
	}

	public synchronized int getParent( int iType, int iCid, int iParentType )
	{
		Object o = getColValue( iType, iCid, parentCol( iParentType ) );
		// A NULL parent column gives -1.
		return ( o == null ) ? -1 : Integer.parseInt( o.toString() );
	}

	public synchronized void setParent( int iType, int iCid, int iParentType, int iParentCid )
	{
		TypeDef t = typeDef( iType );
		update( "UPDATE " + t.sTable + " SET " + col( t, parentCol( iParentType ) ) + "=? WHERE ID=?",
			new Object[] { ( iParentCid < 0 ) ? null : cid( iParentCid ), cid( iCid ) } );
	}

	public synchronized int[] listObjects( int iType, String sCol, String sValue )
	{
		TypeDef t = typeDef( iType );
		return ids( query( "SELECT ID FROM " + t.sTable + " WHERE " + cond( t, sCol, OP_EQ, sValue )
			+ " ORDER BY ID", ( sValue == null ) ? new Object[ 0 ] : new Object[] { sValue } ) );
	}

	/** The objects of the type matching an SQL WHERE clause over its columns (null: all). */
	public synchronized int[] listObjects( int iType, String sWhere )
	{
		String sql = "SELECT ID FROM " + typeDef( iType ).sTable;
		if ( sWhere != null && sWhere.trim().length() > 0 )
			sql += " WHERE (" + sWhere + ")";
		return ids( query( sql + " ORDER BY ID", new Object[ 0 ] ) );
	}

	public synchronized int[] listChildren( int iType, int iCid, int iChildType )
	{
		return listChildren( iType, iCid, iChildType, null, null );
	}

	/** The objects of iChildType whose parent of iType is iCid (and whose sCol = sValue, if sCol given). */
	public synchronized int[] listChildren( int iType, int iCid, int iChildType, String sCol, String sValue )
	{
		TypeDef t = typeDef( iChildType );
		// The parent column of iType lives on the child's table.
		String sql = "SELECT ID FROM " + t.sTable + " WHERE " + col( t, parentCol( iType ) ) + "=?";
		Object[] args_a = { cid( iCid ) };
		if ( sCol != null )
		{
			sql += " AND " + cond( t, sCol, OP_EQ, sValue );
			// A null value becomes IS NULL, which binds no argument.
			if ( sValue != null )
				args_a = new Object[] { cid( iCid ), sValue };
		}
		return ids( query( sql + " ORDER BY ID", args_a ) );
	}

	public synchronized int[] listRelObjects( int iType, int iCid, int iRelType )
	{
		return listRelObjects( iType, new int[] { iCid }, iRelType, null, null, null, null );
	}

	public synchronized int[] listRelObjects( int iType, int iCid, int iRelType, String sCol, String sValue )
	{
		return listRelObjects( iType, new int[] { iCid }, iRelType, sCol, sValue );
	}

	/** The objects of iRelType related to any of the given objects (sCol = sValue, if sCol given). */
	public synchronized int[] listRelObjects( int iType, int[] iCids_a, int iRelType, String sCol, String sValue )
	{
		return ( sCol == null )
			? listRelObjects( iType, iCids_a, iRelType, null, null, null, null )
			: listRelObjects( iType, iCids_a, iRelType, new String[] { sCol }, new int[] { OP_EQ },
				new String[] { sValue }, null );
	}

	/** As above with conditions sCols_a[i] iOps_a[i] sVals_a[i], joined by sJoin ("AND" if null, or "OR"). */
	public synchronized int[] listRelObjects( int iType, int[] iCids_a, int iRelType,
		String[] sCols_a, int[] iOps_a, String[] sVals_a, String sJoin )
	{
		TypeDef t = typeDef( iRelType );
		// Returns before building SQL, since an empty IN () list is not valid. The type is still
		// checked first.
		if ( iCids_a == null || iCids_a.length == 0 )
			return new int[ 0 ];
		StringBuffer in = new StringBuffer();
		// Cache ids are ints written into the SQL text, not bound.
		for ( int i = 0; i < iCids_a.length; i++ )
			in.append( i == 0 ? "" : "," ).append( iCids_a[ i ] );
		// Relations are looked up in both orientations; UNION removes an object found both ways.
		StringBuffer sql = new StringBuffer( "SELECT ID FROM " + t.sTable
			+ " WHERE ID IN (SELECT C2 FROM RELATION WHERE T1=? AND T2=? AND C1 IN (" + in
			+ ") UNION SELECT C1 FROM RELATION WHERE T2=? AND T1=? AND C2 IN (" + in + "))" );
		Vector args = new Vector();
		// In the order of the placeholders: T1, T2 in the first subquery, then T2, T1 in the
		// second.
		args.addElement( new Integer( iType ) );
		args.addElement( new Integer( iRelType ) );
		args.addElement( new Integer( iType ) );
		args.addElement( new Integer( iRelType ) );
		int n = ( sCols_a == null ) ? 0 : sCols_a.length;
		if ( sJoin == null )
			sJoin = "AND";
		// sJoin is put into the SQL text, so only AND or OR are accepted.
		if ( !sJoin.equalsIgnoreCase( "AND" ) && !sJoin.equalsIgnoreCase( "OR" ) )
			throw new IllegalArgumentException( "Comm: bad join " + sJoin );
		for ( int i = 0; i < n; i++ )
		{
			// Conditions are grouped after the relation filter. For example, NAME EQ "a" OR NAME
			// LIKE "b%" adds " AND (NAME=? OR NAME LIKE ?)".
			sql.append( i == 0 ? " AND (" : " " + sJoin + " " ).append( cond( t, sCols_a[ i ], iOps_a[ i ], sVals_a[ i ] ) );
			// A null value produced IS [NOT] NULL, which has no placeholder.
			if ( sVals_a[ i ] != null )
				args.addElement( sVals_a[ i ] );
		}
		if ( n > 0 )
			sql.append( ")" );
		sql.append( " ORDER BY ID" );
		Object[] args_a = new Object[ args.size() ];
		args.copyInto( args_a );
		return ids( query( sql.toString(), args_a ) );
	}

	public synchronized boolean isRelated( int iType1, int iCid1, int iType2, int iCid2 )
	{
		return getAttribute( iType1, iCid1, iType2, iCid2 ) != null;
	}

	/** The relation's attribute ("" if none was given), or null if the objects are not related. */
	public synchronized String getAttribute( int iType1, int iCid1, int iType2, int iCid2 )
	{
		// COALESCE makes a NULL attribute read as "", keeping it apart from null (not related).
		Vector row = query( "SELECT COALESCE(ATTR, '') FROM RELATION WHERE " + REL, rel( iType1, iCid1, iType2, iCid2 ) );
		return ( row.size() == 0 ) ? null : ( String )row.elementAt( 0 );
	}

	/** Sets the relation's attribute, relating the objects if they are not yet. */
	public synchronized void setAttribute( int iType1, int iCid1, int iType2, int iCid2, String sAttr, boolean bCommit )
	{
		if ( sAttr == null )
			sAttr = "";
		Object[] rel_a = rel( iType1, iCid1, iType2, iCid2 );
		// UPDATE touches the pair in either orientation; INSERT stores it as given.
		if ( isRelated( iType1, iCid1, iType2, iCid2 ) )
			update( "UPDATE RELATION SET ATTR=? WHERE " + REL, prepend( sAttr, rel_a ) );
		else
			update( "INSERT INTO RELATION (ATTR, T1, C1, T2, C2) VALUES (?,?,?,?,?)",
				new Object[] { sAttr, rel_a[ 0 ], rel_a[ 1 ], rel_a[ 2 ], rel_a[ 3 ] } );
		if ( bCommit )
			commitAll();
	}

	public synchronized void deleteRelation( int iType1, int iCid1, int iType2, int iCid2 )
	{
		update( "DELETE FROM RELATION WHERE " + REL, rel( iType1, iCid1, iType2, iCid2 ) );
	}

	/** Stamps an existing relation (t = 0: now). */
	public synchronized void setRelTime( int iType1, int iCid1, int iType2, int iCid2, long lTime )
	{
		// A missing relation is not an error; nothing changes.
		update( "UPDATE RELATION SET RTIME=? WHERE " + REL, prepend( new Long( now( lTime ) ),
			rel( iType1, iCid1, iType2, iCid2 ) ) );
	}

	public synchronized long getRelTime( int iType1, int iCid1, int iType2, int iCid2 )
	{
		Vector row = query( "SELECT RTIME FROM RELATION WHERE " + REL, rel( iType1, iCid1, iType2, iCid2 ) );
		// A NULL time reads as 0.
		return ( row.size() == 0 || row.elementAt( 0 ) == null ) ? 0 : ( ( Long )row.elementAt( 0 ) ).longValue();
	}

	public synchronized void setTime( int iType, int iCid, int iWhich, long lTime )
	{
		// Stored as the decimal string of the millisecond value.
		setColValue( iType, iCid, timeCol( iType, iWhich ), String.valueOf( now( lTime ) ) );
	}

	public synchronized long getTime( int iType, int iCid, int iWhich )
	{
		String s = getColValue( iType, iCid, timeCol( iType, iWhich ) );
		// The column must hold a number.
		return ( s == null ) ? 0 : Long.parseLong( s );
	}

	public synchronized void commitAll()
	{
		try
		{
			m_conn.commit();
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	/** Commits and closes the store. */
	public synchronized void close()
	{
		try
		{
			// Committed first, so pending changes survive the close.
			m_conn.commit();
			m_conn.close();
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	// a relation either way round; its arguments come from rel()
	private static final String REL = "(T1=? AND C1=? AND T2=? AND C2=? OR T2=? AND C2=? AND T1=? AND C1=?)";

	/**
	 * For example, rel(1,5,2,9) gives {1,5,2,9,1,5,2,9}. The second half matches the row stored as
	 * T1=2, C1=9, T2=1, C2=5.
	 */
	private static Object[] rel( int iType1, int iCid1, int iType2, int iCid2 )
	{
		Object t1 = new Integer( iType1 ), c1 = cid( iCid1 ), t2 = new Integer( iType2 ), c2 = cid( iCid2 );
		return new Object[] { t1, c1, t2, c2, t1, c1, t2, c2 };
	}

	/**
	 * For "SET x=? WHERE REL" the set value's placeholder comes first.
	 */
	private static Object[] prepend( Object o, Object[] args_a )
	{
		Object[] all_a = new Object[ args_a.length + 1 ];
		all_a[ 0 ] = o;
		System.arraycopy( args_a, 0, all_a, 1, args_a.length );
		return all_a;
	}

	private static Long cid( int iCid )
	{
		// Bound as Long to match the ID column.
		return new Long( iCid );
	}

	private static long now( long lTime )
	{
		// 0 means now, so a time of 0 can't be stored.
		return ( lTime == 0 ) ? System.currentTimeMillis() : lTime;
	}

	private TypeDef typeDef( int iType )
	{
		TypeDef t = ( TypeDef )m_types.get( new Integer( iType ) );
		if ( t == null )
			throw new IllegalArgumentException( "Comm: no object type " + iType );
		return t;
	}

	private String parentCol( int iParentType )
	{
		// For example, a parent type over table CATEGORY gives column CATEGORY_.
		return typeDef( iParentType ).sTable + "_";
	}

	private String timeCol( int iType, int iWhich )
	{
		TypeDef t = typeDef( iType );
		if ( iWhich < 0 || iWhich >= t.sTimes_a.length )
			throw new IllegalArgumentException( "Comm: no time " + iWhich + " for " + t.sTable );
		return t.sTimes_a[ iWhich ];
	}

	private static boolean hasCol( TypeDef t, String sCol )
	{
		for ( int i = 0; i < t.sCols_a.length; i++ )
		{
			if ( t.sCols_a[ i ].equalsIgnoreCase( sCol ) )
				return true;
		}
		return false;
	}

	private static String col( TypeDef t, String sCol )
	{
		if ( sCol == null || !hasCol( t, sCol ) )
			throw new IllegalArgumentException( "Comm: no column " + sCol + " in " + t.sTable );
		// Only names that exist on the table reach the SQL text; they are upper-cased to match the
		// unquoted names.
		return sCol.toUpperCase();
	}

	// "col op ?" (the value is bound by the caller), or IS [NOT] NULL for a null value
	private static String cond( TypeDef t, String sCol, int iOp, String sValue )
	{
		String c = col( t, sCol );
		if ( iOp == OP_EQ )
			return c + ( sValue == null ? " IS NULL" : "=?" );
		if ( iOp == OP_NE )
			return c + ( sValue == null ? " IS NOT NULL" : "<>?" );
		if ( iOp == OP_LIKE && sValue != null )
			return c + " LIKE ?";
		// LIKE with a null value, or an unknown operator, ends here.
		throw new IllegalArgumentException( "Comm: bad operator " + iOp );
	}

	// schema.sql without its "--" comment lines
	private static String readSchema()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			java.io.BufferedReader in = new java.io.BufferedReader( new java.io.InputStreamReader(
				Comm.class.getResourceAsStream( "schema.sql" ), "UTF-8" ) );
			for ( String line = in.readLine(); line != null; line = in.readLine() )
			{
				// Only lines that start with "--" after trimming are dropped.
				if ( !line.trim().startsWith( "--" ) )
					sb.append( line ).append( '\n' );
			}
			in.close();
		}
		catch ( java.io.IOException e )
		{
			throw new IllegalStateException( "Comm: can't read schema.sql: " + e );
		}
		return sb.toString();
	}

	private static String[] split( String s, String sDelim )
	{
		// Empty tokens are skipped and tokens trimmed. For example, "CREATED, MODIFIED" gives
		// {"CREATED","MODIFIED"}.
		StringTokenizer st = new StringTokenizer( s, sDelim );
		String[] s_a = new String[ st.countTokens() ];
		for ( int i = 0; i < s_a.length; i++ )
			s_a[ i ] = st.nextToken().trim();
		return s_a;
	}

	private static int[] ids( Vector rows )
	{
		int[] ids_a = new int[ rows.size() ];
		for ( int i = 0; i < ids_a.length; i++ )
			ids_a[ i ] = ( ( Long )rows.elementAt( i ) ).intValue();
		return ids_a;
	}

	// the first column of every row
	private Vector query( String sql, Object[] args_a )
	{
		try
		{
			PreparedStatement ps = m_conn.prepareStatement( sql );
			for ( int i = 0; i < args_a.length; i++ )
				ps.setObject( i + 1, args_a[ i ] );
			ResultSet rs = ps.executeQuery();
			Vector rows = new Vector();
			while ( rs.next() )
				rows.addElement( rs.getObject( 1 ) );
			// Closing the statement also closes its result set.
			ps.close();
			return rows;
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	private void update( String sql, Object[] args_a )
	{
		try
		{
			PreparedStatement ps = m_conn.prepareStatement( sql );
			for ( int i = 0; i < args_a.length; i++ )
				ps.setObject( i + 1, args_a[ i ] );
			ps.executeUpdate();
			ps.close();
		}
		catch ( SQLException e )
		{
			throw fail( e );
		}
	}

	/**
	 * Every SQLException leaves Comm as one of two unchecked exceptions, so callers never handle
	 * SQLException.
	 */
	private static RuntimeException fail( SQLException e )
	{
		// 42xxx: syntax errors and unknown names (e.g. in a caller's WHERE clause); 22xxx: bad data
		String s = e.getSQLState();
		if ( s != null && ( s.startsWith( "42" ) || s.startsWith( "22" ) ) )
			return new IllegalArgumentException( "Comm: " + e.getMessage(), e );
		return new IllegalStateException( "Comm: " + e.getMessage(), e );
	}
}
