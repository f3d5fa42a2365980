/*
 * Exercises User against a Util built from properties whose REPHOME and INFOHOME are new temporary
 * folders. The class setup runs once, so every test shares one repository and one server
 * configuration. conf rewrites server/infosrv.properties, whose AUTHENTICATION entry ends with the
 * IP policy that isIPAllowed follows. Objects come from the Util factories by type key with field
 * values in order. user and group append a counter so names stay unique in the shared repository,
 * and names strips that suffix so results compare as plain lists. Tests that change or delete the
 * configuration end by writing it back with IP_POLICY_NONE.
 */
package jalvofen.api;

import static org.junit.Assert.*;

import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import selrivik.CommonUtil.Utility;

// The jobs of jalvofen.api.User over a repository in a temporary folder, each with one invalid input.
public class UserTest
{
	static Util util;
	static String infoHome;
	/**
	 * The counter behind the -n suffix. It is static, so it keeps rising across tests.
	 */
	static int n;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Properties prefs = new Properties();
		prefs.setProperty( "REPHOME", Files.createTempDirectory( "rep" ).toString() );
		infoHome = Files.createTempDirectory( "infohome" ).toString();
		new java.io.File( infoHome, "server" ).mkdirs();
		prefs.setProperty( "INFOHOME", infoHome );
		util = new Util( prefs );
		conf( "IP_POLICY_NONE" );
	}

	static void conf( String sPolicy ) throws Exception
	{
		// Only the policy name at the end of the AUTHENTICATION entry varies between calls; the
		// other values stay fixed.
		write( infoHome + "/server/infosrv.properties", "PASSWORD=10\nAUTHENTICATION=internal,3,30," + sPolicy + "\n" );
	}

	static void write( String sFile, String sText ) throws Exception
	{
		FileWriter w = new FileWriter( sFile );
		w.write( sText );
		w.close();
	}

	static Object make( String sFactory, String... values )
	{
		// Looks up the factory for a type key such as RPUSER or FOLDER and creates an object from
		// the positional values.
		return ( ( JalvofenObjectFactory )util.getFactory( sFactory ) ).create( values, true );
	}

	static User user()
	{
		return ( User )make( "RPUSER", "u-" + ( n++ ), "a user", null, "Full Name" );
	}

	static Group group( String sName, String sType )
	{
		return ( Group )make( "RPGROUP", sName + "-" + ( n++ ), null, sType );
	}

	static Folder category( String sName, String sType )
	{
		// Category folders get no counter suffix, and the last value sets their type, such as f or
		// c.
		return ( Folder )make( "FOLDER", sName, null, "0", "0", "0", null, null, "0", sType );
	}

	static File file( String sName, User owner )
	{
		return ( File )make( "FILE", sName, null, "doc", null, null, owner.getName(), null );
	}

	static String names( JalvofenObjectIfc[] objs_a )
	{
		String[] s_a = new String[ objs_a.length ];
		for ( int i = 0; i < s_a.length; i++ )
			s_a[ i ] = objs_a[ i ].getName().replaceAll( "-[0-9]+$", "" );
		return Arrays.toString( s_a );
	}

	@Test
	public void ipPolicy() throws Exception
	{
		User u = user();
		// Under IP_POLICY_NONE and IP_POLICY_HYBRID a user with no IP is let in; IP_POLICY_STRICT
		// refuses it.
		assertTrue( u.isIPAllowed( "10.0.0.1" ) );
		conf( "IP_POLICY_HYBRID" );
		assertTrue( u.isIPAllowed( "10.0.0.1" ) );
		conf( "IP_POLICY_STRICT" );
		assertFalse( u.isIPAllowed( "10.0.0.1" ) );
		// User.IP_WILDCARD in the array turns into * in the text form, giving 10.0.*.5.
		assertTrue( u.setIP( new int[] { 10, 0, User.IP_WILDCARD, 5 } ) );
		assertEquals( "10.0.*.5", u.getIP() );
		assertTrue( u.setIP( "10.0.0.5" ) );
		assertTrue( u.isIPAllowed( "10.0.0.5" ) );
		assertFalse( u.isIPAllowed( "10.0.0.6" ) );
		assertTrue( u.setIP( "10.0.*.*" ) );
		assertTrue( u.isIPAllowed( "10.0.3.4" ) );
		assertFalse( u.isIPAllowed( "10.1.3.4" ) );
		assertTrue( u.setIP( "fc00:0:0:0:217:31ff:fe06:e04f" ) );
		assertTrue( u.isIPAllowed( "fc00:0:0:0:217:31ff:fe06:e04f" ) );
		// A compressed IPv6 address is stored expanded, with :: written as 0:0:0, and a compressed
		// address is still matched against it.
		assertTrue( u.setIP( "fc00::217:31ff:fe06:e04f" ) );
		assertEquals( "fc00:0:0:0:217:31ff:fe06:e04f", u.getIP() );
		assertTrue( u.isIPAllowed( "fc00::217:31ff:fe06:e04f" ) );
		// invalid: a sub-field out of range, a short IPv6 address
		assertFalse( u.setIP( "10.0.0.256" ) );
		assertFalse( u.setIP( "fc00:217:31ff:fe06:e04f" ) );
		// An address with three fields is refused.
		assertFalse( u.isIPAllowed( "10.0.0" ) );
		conf( "IP_POLICY_NONE" );
	}

	@Test
	public void logonFailures()
	{
		User u = user();
		u.setMaxLogonFailure( 3 );
		u.incrementLoginFailures();
		u.incrementLoginFailures();
		assertEquals( 3, u.getMaxLogonFailure() );
		assertEquals( 2, u.getNumLogonFailure() );
		assertFalse( u.isLockedOut() );
		long lBefore = System.currentTimeMillis();
		// Locking records a time no earlier than the moment just before the call. Unlocking clears
		// the lock and sets the failure count back to 0.
		u.lockAccount();
		assertTrue( u.isLockedOut() );
		assertTrue( u.getLockedOutTime() >= lBefore );
		u.unlockAccount();
		assertFalse( u.isLockedOut() );
		assertEquals( 0, u.getNumLogonFailure() );
		// invalid: a count that is not a number reads as 0
		u.setProperty( "NUM_LOGON_FAIL", "x" );
		assertEquals( 0, u.getNumLogonFailure() );
	}

	@Test
	public void passwords() throws Exception
	{
		User u = user();
		// A new user with no password counts as expired.
		assertTrue( u.passwordExpired() );
		u.setPassword( "s3cret" );
		// The password is kept in Util.encrypt form, and Utility.debugStr turns it back into the
		// plain text.
		assertEquals( Util.encrypt( "s3cret" ), u.getPassword() );
		assertEquals( "s3cret", Utility.debugStr( u.getPassword() ) );
		assertTrue( System.currentTimeMillis() - u.getPasswdCreatedTime() < 60000 );
		assertFalse( u.passwordExpired() );
		long lNow = System.currentTimeMillis();
		// Created time = now - life - 1000 is one second past expiry; now - life + 60000 leaves a
		// minute.
		u.setPasswdCreatedTime( lNow - u.getPasswdLifeTime() - 1000 );
		assertTrue( u.passwordExpired() );
		u.setPasswdCreatedTime( lNow - u.getPasswdLifeTime() + 60000 );
		assertFalse( u.passwordExpired() );
		// invalid: creation time 1 means the password must be changed
		u.setPasswdCreatedTime( 1 );
		assertTrue( u.passwordExpired() );
		// no configuration to read: the default life
		java.lang.reflect.Field life = User.class.getDeclaredField( "m_lPasswordLifeTime" );
		life.setAccessible( true );
		life.set( null, -1L );
		new java.io.File( infoHome, "server/infosrv.properties" ).delete();
		u.setPassword( "s3cret" );
		assertFalse( u.passwordExpired() );
		conf( "IP_POLICY_NONE" );
	}

	@Test
	public void groupsAndRoles()
	{
		User u = user();
		Group g = group( "g", "g" ), sub = group( "sub", "g" ), other = group( "other", "g" );
		Group r = group( "r", "r" ), r2 = group( "r2", "r" );
		// u is a direct member of g and of the role r2, and r hangs under g. getRoles(true) also
		// reaches r through g, while isInRole(r, false) looks at direct membership only.
		g.add( u );
		g.add( sub );
		g.add( r );
		r2.add( u );
		assertEquals( "[g]", names( u.getGroups() ) );
		assertEquals( "[r2]", names( u.getRoles() ) );
		assertEquals( "[r, r2]", names( u.getRoles( true ) ) );
		assertTrue( u.isInRole( ( RoleIfc )r, true ) );
		assertFalse( u.isInRole( ( RoleIfc )r, false ) );
		assertFalse( u.isInGroup( sub ) );
		assertTrue( u.isInGroup( sub, true ) );
		u.setDefaultGroup( g );
		assertTrue( u.isDefaultGroup( g ) );
		assertFalse( u.isForcedDefaultGroup( g ) );
		assertEquals( g, u.getDefaultGroup() );
		u.setGroupAdmin( g, true );
		assertTrue( u.isGroupAdmin( g ) );
		assertEquals( "ghuvopd", u.getRelAttribute( g ) );
		assertEquals( "[g]", names( u.getAdminGroups() ) );
		u.setDefaultGroup( g, true );
		assertTrue( u.isForcedDefaultGroup( g ) );
		assertEquals( g, u.getDefaultGroup( true ) );
		// invalid: a group the user is not in can't be its default
		u.setDefaultGroup( other );
		assertNull( u.getDefaultGroup() );
		u.add( other );
		assertEquals( "[g, other]", names( u.getGroups() ) );
		u.remove( g );
		assertEquals( "[other]", names( u.getGroups() ) );
	}

	@Test
	public void applicationsAndFileTypes()
	{
		User u = user();
		Group g = group( "g", "g" ), r = group( "r", "r" ), r2 = group( "r2", "r" );
		g.add( u );
		g.add( r );
		r2.add( u );
		Application app1 = ( Application )make( "APPLICATION", "app1" ), app2 = ( Application )make( "APPLICATION", "app2" );
		Application app3 = ( Application )make( "APPLICATION", "app3" );
		// The fifth value "false" disables off, which u holds directly.
		Application off = ( Application )make( "APPLICATION", "off", null, null, null, "false" );
		u.add( app1 );
		u.add( off );
		r2.add( app2 );
		r.add( app3 );
		JalvofenObjectIfc ft = ( JalvofenObjectIfc )make( "FILETYPE", "ft", null, null, null, "text/html", "x.Y",
			String.valueOf( app1.getCacheID() ) );
		r2.add( ft );
		// invalid: the disabled application is left out
		assertEquals( "[app1]", names( u.getApplications() ) );
		assertEquals( "[app1, app2]", names( u.getApplications( true ) ) );
		assertEquals( "[app1, app2, app3]", names( u.getApplications( true, true ) ) );
		// ft is bound to app1 by cache id and reaches u only through the role r2.
		FileTypeIfc[] types_a = u.getFileTypes();
		assertEquals( "[ft]", names( types_a ) );
		assertEquals( "app1", types_a[ 0 ].getApplication().getName() );
	}

	@Test
	public void defaultFolders() throws Exception
	{
		User owner = user(), u = user();
		File shared = file( "shared", owner );
		// Two top-level folders, with links, JURLs, a subfolder holding the shared file by id, and
		// an alias that relates Links to Inbox. numDURL=x is not a number.
		write( Util.REPHOME + "links.properties", "numFolders=2\nfolder0=Inbox;In\nfolder1=Links;L\n"
			+ "folder1.numLinks=1\nfolder1.link0=Home;H;http://h/\nfolder1.numJURL=1\nfolder1.jurl0=J;j;/j\n"
			+ "folder1.numDURL=x\nfolder1.numFolders=1\nfolder1.folder0=Sub\n"
			+ "folder1.folder0.numFiles=1\nfolder1.folder0.file0=" + shared.getID() + "\n"
			+ "folder1.numAlias=1\nfolder1.alias0=folder0\n" );
		u.createDefaultFolders();
		assertEquals( "[Inbox, Links]", names( u.getTopLevelFolders() ) );
		Folder links = u.getFolder( "Links" ), inbox = u.getFolder( "Inbox" );
		FolderIfc[] in_a = u.getFoldersContainingFile( shared );
		assertEquals( "[Sub]", names( in_a ) );
		assertEquals( links.getChild( "Sub" ), in_a[ 0 ] );
		FileIfc[] urls_a = u.getOwnedFiles( "url" );
		assertEquals( "[Home]", names( urls_a ) );
		assertEquals( "http://h/", urls_a[ 0 ].getProperty( "PATH" ) );
		assertTrue( links.hasFile( ( File )urls_a[ 0 ] ) );
		assertEquals( 1, u.getOwnedFiles( "jurl" ).length );
		// invalid: numDURL is not a number, so no durl links
		assertEquals( 0, u.getOwnedFiles( "durl" ).length );
		assertTrue( u.Comm.isRelated( inbox.getObjectType(), inbox.getCacheID(), links.getObjectType(), links.getCacheID() ) );
		FolderIfc[] special_a = u.getSpecialFolders();
		// Beside Inbox and Links, the special folders include one whose name strips to u, the
		// user's own name.
		assertEquals( "[Inbox, Links, u]", names( special_a ) );
		assertEquals( u.getRoot(), u.getRootFolder() );
		assertEquals( "Channels", u.getRootChannel().getName() );
		// links of the root, counted beyond the entries present
		write( Util.REPHOME + "links.properties", "numLinks=2\nlink0=Top;T;http://t/\n" );
		User v = user();
		v.createDefaultFolders();
		assertEquals( "[Top]", names( v.getOwnedFiles( "url" ) ) );
	}

	@Test
	public void publishing() throws Exception
	{
		User u = user();
		Group g = group( "g", "g" );
		g.add( u );
		u.add( category( "Inbox", "f" ) );
		File f1 = file( "f1", u ), f2 = file( "f2", u ), own = file( "own", u );
		PublishingManager pm = util.getPublishingManager();
		pm.publish( f1, u, AccessRights.deSerialize( "r" ) );
		pm.publish( f2, g, AccessRights.deSerialize( "rw" ) );
		// A short pause separates the publish times from the fetch that follows.
		Thread.sleep( 5 );
		// Fetching puts both files in Inbox, so a second fetch finds nothing new.
		assertEquals( "[f1, f2]", names( u.fetchNewFiles() ) );
		Folder inbox = u.getFolder( "Inbox" );
		assertTrue( inbox.hasFile( f1 ) && inbox.hasFile( f2 ) );
		assertEquals( 0, u.fetchNewFiles().length );
		assertEquals( "[f1]", names( u.getPublishedFiles( "" ) ) );
		// getPublishedFiles covers files published to the user directly. getFiles adds those
		// published to its groups and those it owns.
		assertEquals( "[f1, f2, own]", names( u.getFiles( "" ) ) );
		// The seventh value names u's cache id as the owner of d. d2 is only published to u, so it
		// counts in getDataObjs but not among owned ones.
		JalvofenObjectIfc d = ( JalvofenObjectIfc )make( "DATAOBJ", "d", null, "t", null, null,
			String.valueOf( u.getCacheID() ) );
		JalvofenObjectIfc d2 = ( JalvofenObjectIfc )make( "DATAOBJ", "d2", null, "t" );
		pm.publish( ( PublishableIfc )d2, u, null );
		assertEquals( "[d]", names( u.getOwnedDataObjs( "t" ) ) );
		assertEquals( "[d, d2]", names( u.getDataObjs( "t" ) ) );
		// Only the file that came through g leaves Inbox; f1 came to the user directly.
		u.removeFileFromInbox( g );
		assertTrue( inbox.hasFile( f1 ) );
		assertFalse( inbox.hasFile( f2 ) );
		// invalid: neither to the user nor to its groups
		assertNull( u.getPublishedFiles( false, false, null, null, "Inbox" ) );
		// only the groups asked for
		Group g2 = group( "g2", "g" );
		g2.add( u );
		pm.publish( file( "f3", u ), g, AccessRights.deSerialize( "r" ) );
		pm.publish( file( "f4", u ), g2, AccessRights.deSerialize( "r" ) );
		// Passing only g keeps f4, published to g2, out of the fetch.
		assertEquals( "[f3]", names( u.fetchNewFiles( new GroupIfc[] { g } ) ) );
	}

	@Test
	public void channels()
	{
		User u = user();
		Group g = group( "g", "g" );
		g.add( u );
		Folder c1 = category( "c1", "c" ), c2 = category( "c2", "c" ), c3 = category( "c3", "lc" );
		Folder c4 = category( "c4", "c" ), c5 = category( "c5", "c" ), sub = category( "sub", "c" );
		PublishingManager pm = util.getPublishingManager();
		// c1 and c2 are published to u and c3 and c4 to its group, each with different rights. c5
		// is added under the user's root channel, and sub sits under c1 and holds f.
		pm.publish( ( Channel )c1, u, AccessRights.deSerialize( "rs" ) );
		pm.publish( ( Channel )c2, u, AccessRights.deSerialize( "r" ) );
		pm.publish( ( Channel )c3, g, AccessRights.deSerialize( "rf" ) );
		pm.publish( ( Channel )c4, g, AccessRights.deSerialize( "r" ) );
		u.getRootChannel().add( c5 );
		c1.add( sub );
		File f = file( "f", u );
		sub.add( f );
		// The subscribed list mixes c1 from the user and c3 from the group. getChannels(false)
		// returns the other two.
		assertEquals( "[c1, c3]", names( u.getSubscribedChannels() ) );
		assertEquals( "[c2, c4]", names( u.getChannels( false ) ) );
		assertEquals( "[c1, c2]", names( u.getAllChannels( false ) ) );
		assertEquals( "[c1, c2, c3, c4]", names( u.getAllChannels( true ) ) );
		// This list also holds c5, the channel u owns under its root channel.
		assertEquals( "[c1, c2, c3, c4, c5]", names( u.getPubToGrpChannels() ) );
		assertEquals( "[c5]", names( u.getOwnedChannels() ) );
		assertEquals( "[sub]", names( u.getChannelsContainingFile( f ) ) );
		// a rights filter no channel meets
		assertEquals( 0, u.getPubToGrpChannels( u.getGroups(), false, "w" ).length );
	}

	@Test
	public void preferenceFiles() throws Exception
	{
		User u = user();
		// Preferences live in a folder named after the user under REPHOME, in a file named
		// <user>.pref. The default file sits directly under REPHOME.
		assertEquals( Util.REPHOME + u.getName() + java.io.File.separator, u.getPropDir() );
		assertEquals( u.getPropDir() + u.getName() + ".pref", u.getPropFullName() );
		assertEquals( Util.REPHOME + "DefaultUser.pref", u.getDefaultPropFileName() );
		File f = file( "f", u );
		util.getPublishingManager().publish( f, u, null );
		u.fetchNewFiles();
		// Fetching new files writes the preference file.
		assertTrue( new java.io.File( u.getPropFullName() ).exists() );
		// invalid: a last load time that is not a number fetches everything again
		u.setProperty( "prtl.s." + User.PROP_LAST_LOAD, "x" );
		u.savePreferences();
		User again = ( User )( ( UserFactory )util.getFactory( "RPUSER" ) ).get( u.getName() );
		assertEquals( "x", again.getProperty( "prtl.s." + User.PROP_LAST_LOAD ) );
		assertEquals( "[f]", names( again.fetchNewFiles() ) );
	}
}
