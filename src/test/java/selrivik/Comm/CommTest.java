/*
 * Exercises a Comm object store through type IDs looked up by table name: creating objects,
 * two-way relations that carry a text attribute, parent links, filtered and where-clause listings,
 * timestamps kept across closing and reopening a store on disk, and object building through a
 * pluggable maker. Most tests use the Comm built for the instance field; the timestamp test opens
 * its own store in a temporary folder. Unknown columns, and a time read on the wrong type, are
 * expected to raise IllegalArgumentException.
 */
package selrivik.Comm;

import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

public class CommTest
{
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Comm.
	 */
	Comm c = new Comm();
	int USER = c.getObjTypeID( "RPUSER" ), GRP = c.getObjTypeID( "RPGROUP" ),
		ALIAS = c.getObjTypeID( "RPGROUP_ALIAS" ), CAT = c.getObjTypeID( "CATEGORY" ),
		APP = c.getObjTypeID( "APPLICATION" );

	/**
	 * Puts the name in the second value with the first left null, sets TYPE only when kind is
	 * given, and returns the cache id every later call takes.
	 */
	int obj( int type, String name, String kind )
	{
		int cid = c.createObject( type, new String[] { null, name }, false );
		if ( kind != null )
			c.setColValue( type, cid, "TYPE", kind );
		return cid;
	}

	@Test
	public void relationsAreTwoWayWithAttributes()
	{
		int u = obj( USER, "ann", null ), g = obj( GRP, "sales", "g" ), r = obj( GRP, "clerk", "r" ), a = obj( APP, "rep", null );
		c.setAttribute( GRP, g, USER, u, null, false );
		c.setAttribute( USER, u, APP, a, "x", true );
		// Reading from the user side finds the relation set from the group side; its null
		// attribute comes back as an empty string, while the unrelated pair gives null.
		assertEquals( "", c.getAttribute( USER, u, GRP, g ) );
		assertNull( c.getAttribute( USER, u, GRP, r ) );
		// Setting the reversed pair replaces the attribute, so the group side now reads d.
		c.setAttribute( USER, u, GRP, g, "d", false );
		assertEquals( "d", c.getAttribute( GRP, g, USER, u ) );
		// The filter is on the related objects' column: u is related only to g, whose TYPE is g,
		// so the r filter yields an empty array.
		assertArrayEquals( new int[] { g }, c.listRelObjects( USER, u, GRP, "TYPE", "g" ) );
		assertArrayEquals( new int[ 0 ], c.listRelObjects( USER, u, GRP, "TYPE", "r" ) );
		// the alias side is the member: role r in group g, not g in r
		c.setAttribute( GRP, g, ALIAS, r, "", false );
		int[] groups = { g, r };
		// Filters over several source objects with parallel column, operator and value arrays;
		// only r, reached from g through the alias relation, has TYPE r.
		assertArrayEquals( new int[] { r }, c.listRelObjects( GRP, groups, ALIAS, new String[] { "TYPE" },
			new int[] { Comm.OP_EQ }, new String[] { "r" }, null ) );
		assertArrayEquals( new int[] { g }, c.listRelObjects( ALIAS, r, GRP ) );
		// The duplicated source u still yields a only once.
		assertArrayEquals( new int[] { a }, c.listRelObjects( USER, new int[] { u, u }, APP, null, null ) );
		c.deleteRelation( GRP, g, USER, u );
		assertFalse( c.isRelated( USER, u, GRP, g ) );
		try
		{
			c.listRelObjects( USER, u, GRP, "NOPE", "g" );
			fail();
		}
		catch ( IllegalArgumentException e ) { }
	}

	@Test
	public void parentsAndWhereClauseListing()
	{
		int u = obj( USER, "ann", null );
		// values as User.createRoot passes them: parents -1 / null mean none
		int root = c.createObject( CAT, new String[] { null, "ann", null, "0", "0", "0", "-1", null, "0", "f" }, true );
		int ch = c.createObject( CAT, new String[] { null, "news", null, "0", "0", "0", "-1", "-1", "0", "c" }, true );
		int sub = c.createObject( CAT, new String[] { null, "sub", null, "0", "0", "0", "-1", "-1", "0", "lc" }, true );
		c.setParent( CAT, root, USER, u );
		c.setParent( CAT, ch, USER, u );
		c.setParent( CAT, sub, USER, u );
		c.setParent( CAT, sub, CAT, ch );
		// root has no category parent, which reads as -1.
		assertEquals( -1, c.getParent( CAT, root, CAT ) );
		assertEquals( u, c.getParent( CAT, root, USER ) );
		// Of the three categories only ch has a TYPE containing c, belongs to the user through
		// RPUSER_ and has no CATEGORY_ parent; sub fails the last test and root's TYPE is f.
		assertArrayEquals( new int[] { ch }, c.listObjects( CAT, "TYPE LIKE '%c%' AND RPUSER_="
			+ c.getID( USER, u ) + " AND CATEGORY_ IS NULL" ) );
		assertArrayEquals( new int[] { root }, c.listObjects( CAT, "NAME", "ann" ) );
		assertArrayEquals( new int[] { sub }, c.listChildren( CAT, ch, CAT ) );
		assertArrayEquals( new int[] { sub }, c.listChildren( USER, u, CAT, "TYPE", "lc" ) );
		// Setting the parent to -1 clears it, leaving ch with no children.
		c.setParent( CAT, sub, CAT, -1 );
		assertArrayEquals( new int[ 0 ], c.listChildren( CAT, ch, CAT ) );
		try
		{
			c.listObjects( CAT, "NOCOL = 1" );
			fail();
		}
		catch ( IllegalArgumentException e ) { }
	}

	@Test
	public void timesLastAcrossReopen() throws Exception
	{
		String home = Files.createTempDirectory( "comm" ).toString();
		Comm d = new Comm( home );
		int u = d.createObject( USER, new String[] { null, "ann" }, true );
		assertEquals( 0, d.getTime( USER, u, 2 ) );
		long before = System.currentTimeMillis();
		// A time of 0 stores the current clock, so the value read is at least the one taken just
		// before.
		d.setTime( USER, u, 2, 0L );
		assertTrue( d.getTime( USER, u, 2 ) >= before );
		d.setTime( USER, u, 3, 1L );
		// The NAME change comes after the commit, yet the reopened store must still show it.
		d.commitAll();
		d.setColValue( USER, u, "NAME", "late" );
		d.close();
		d = new Comm( home );
		assertEquals( 1L, d.getTime( USER, u, 3 ) );
		assertEquals( "late", d.getColValue( USER, u, "NAME" ) );
		try
		{
			d.getTime( CAT, u, 3 );
			fail();
		}
		catch ( IllegalArgumentException e ) { }
		d.close();
	}

	@Test
	public void objectsComeFromTheMaker()
	{
		int g = obj( GRP, "clerk", "r" );
		c.setObjectMaker( new Comm.ObjectMaker()
		{
			public Object makeObject( Comm comm, String name, String kind, int type, int cid )
			{
				return name + "/" + kind + "/" + cid;
			}
		} );
		// Asked for an alias with g's id, the maker receives the table name RPGROUP, the row's
		// TYPE r and g, giving "RPGROUP/r/g".
		assertEquals( "RPGROUP/r/" + g, c.getObject( ALIAS, g ) );
		assertNull( c.getObject( APP, 99 ) );
	}
}
