/*
 * Models one user account on top of the Comm object store. Its properties, time slots and relation
 * attributes hold the IP restriction, the logon-failure counter, the lockout and password dates,
 * and its links to groups, roles, applications, folders, channels and files. The account setters
 * write a property or time slot and then also stamp time slot 1 through Comm.setTime. List methods
 * ask Comm or the PublishingManager for cache ids or published items, merge what the user and its
 * groups or roles reach, sort the result and attach the shared m_util to each object. Folder work
 * starts from the root folder that getRoot finds and createRoot creates on demand;
 * createDefaultFolders fills it from the links preferences and then wires folder aliases.
 */
package jalvofen.api;

import selrivik.AppletUtil.APUTResourceBundle;
import selrivik.ClntLib.ClntLog;
import selrivik.Comm.Comm;
import selrivik.service.config.ConfAccessorInt;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class User extends JalvofenObject implements UserIfc {

	/**
	 * Number of dotted subfields an IPv4 address must have in getCheckedIP, and the exact array
	 * length that setIP(int[]) accepts.
	 */
	public static final int ARRAY_SIZE = 4;
	public static final int INDEX_ARRAY_SIZE = 4;

	public static final int INDEX_NAME = 0;
	public static final int INDEX_DESC = 1;
	public static final int INDEX_PWD = 2;
	public static final int INDEX_CONTENT = 3;
	/**
	 * The full name shares the content slot, which matches getFullName and setFullName reading and
	 * writing the CONTENT property.
	 */
	public static final int INDEX_FULLNAME = INDEX_CONTENT;

	public static final int PROPERTY_ARRAY_SIZE = 1;
	
	public static final String PROPERTY_NAME = "NAME";

	public static final String FOLDER_INBOX = "Inbox";

	public static final String PROP_LAST_LOAD = "lastLoadTime";

	/**
	 * Separates the parts of a links-preferences entry: "name;description" for folders and
	 * "name;description;target" for links.
	 */
	public static final String ENTRY_DELIMITER = ";";

    private static final String IP_DELIMITER = ".";
    private static final String IPV6_DELIMITER = ":";

	/**
	 * A subfield equal to this value is written as "*" by setIP(int[]); isIPAllowed then treats
	 * that subfield of the stored IP as matching anything.
	 */
	public static final int IP_WILDCARD = -1;
	/**
	 * Time-slot ids passed to Comm.setTime and Comm.getTime for the password creation time and the
	 * lockout time; slot 1 is stamped separately by the setters.
	 */
	public static final int ID_PASSWORD_DATE = 2;
	public static final int ID_LOCKEDOUT_DATE = 3;
	
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, used to turn a lifetime given in days into milliseconds.
	 */
	private static final long MS_PER_DAY = 86400000L;
	
	/**
	 * Static cache for getPasswdLifeTime, shared by every User in the JVM; -1 means it has not
	 * been loaded yet, and nothing outside that method writes it.
	 */
	private static long m_lPasswordLifeTime = -1;
	/**
	 * 20 × 365 × 86,400,000 = 630,720,000,000 ms; the long factor keeps the product from
	 * overflowing int.
	 */
	public static final long DEFAULT_LIFETIME = 20 * 365 * MS_PER_DAY;

    /**
     * Decides whether a request from sIPAddr may use this account, based on the policy from m_util
     * and the IP stored on the user. Policy "IP_POLICY_NONE" allows everything. With no stored IP,
     * only "IP_POLICY_HYBRID" allows the request. An unparseable stored IP or request IP, or a
     * missing request IP, always denies it.
     */
    public boolean isIPAllowed( String sIPAddr )
    {
        String sIPPolicy = m_util.getIPPolicy();
    	if( sIPPolicy.equals( "IP_POLICY_NONE" ) )
    		return true;

		// The stored property is read raw and checked again here, so a value that did not come
		// through setIP is still validated before it is compared.
		String sIP = getIP( );
		String sStoredIP = null;
		try
		{
			sStoredIP = getCheckedIP( sIP );
		}
		catch( IllegalArgumentException ie )
		{
            if (ClntLog.LOG.isLogEnabled(1)) {
                ClntLog.LOG.infoLog( 1, "jalvofen.api.User",
				      APUTResourceBundle.getString( "isIPAllowed()_-_The_stored_IP_of_the_user_is_not_valid_colon" ) +
					   " " + sIP);
            }

			return false;
		}

		// A missing or blank stored IP comes back from getCheckedIP as null, not as an exception,
		// which is why it reaches this branch.
		if( sStoredIP == null )
			return sIPPolicy.equals( "IP_POLICY_HYBRID" );

		String sCheckIP = null;
		try
		{
			sCheckIP = getCheckedIP( sIPAddr );
		}
		catch( IllegalArgumentException ie )
		{
            if (ClntLog.LOG.isLogEnabled(1)) {
                ClntLog.LOG.infoLog( 1, "jalvofen.api.User",
				      APUTResourceBundle.getString( "isIPAllowed()_-_The_ip_passed_in_is_not_valid_colon" ) +
					  " " + sIPAddr);
            }

			return false;
		}

		if( sCheckIP == null )
			return false;

		// a '*' subfield of the stored IP matches any subfield
		String[] sStored_a = sStoredIP.split( "[.:]" );
		String[] sCheck_a = sCheckIP.split( "[.:]" );
		// An IPv4 form splits into 4 parts and an expanded IPv6 form into 8, so a mixed pair (for
		// example a stored IPv4 and a request over IPv6) is always denied here.
		if( sStored_a.length != sCheck_a.length )
			return false;
		for( int i = 0; i < sStored_a.length; i++ )
			if( !sStored_a[ i ].equals( "*" ) && !sStored_a[ i ].equals( sCheck_a[ i ] ) )
				return false;

		return true;
	}

    /**
     * Validates and normalises sIP and stores it as the IP_ADDRESS property, returning false with
     * a log entry when it is malformed. A null or blank sIP passes the check as null; that null is
     * handed to setProperty and the method returns true.
     */
    public boolean setIP( String sIP )
    {
	try
	{
            sIP = getCheckedIP( sIP );
	}
	catch( IllegalArgumentException ie )
	{
            ClntLog.LOG.infoLog(0,
	            "jalvofen.api.User",
                        APUTResourceBundle.getString("setIP()_colon") + " " +
                        ie.getMessage());

		return false;
	}

        setProperty("IP_ADDRESS", sIP);
        // Stamped only after a successful store; a rejected address leaves both the property and
        // the time slot untouched.
        Comm.setTime(otype_id, m_cid, 1, 0L);

	return true;
    }

    public boolean setIP( int[] iSubFields_a )
    {
        if( iSubFields_a == null ||
            iSubFields_a.length != ARRAY_SIZE )
            return false;

        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < ARRAY_SIZE; i++ )
        {
            if( i != 0 )
                sb.append( IP_DELIMITER );

            if( iSubFields_a[ i ] == IP_WILDCARD )
                sb.append( "*" );
            else
                sb.append( iSubFields_a[ i ] );
        }

        return setIP( sb.toString() );
    }

	/**
	 * Returns null for null or blank input and throws IllegalArgumentException for a malformed
	 * address. Otherwise it returns the address in the form isIPAllowed compares: IPv4 with each
	 * subfield rewritten in plain decimal or "*", and IPv6 expanded to eight colon-separated
	 * subfields.
	 */
	private String getCheckedIP( String sIP )
	{
		if (sIP == null || sIP.trim().length() == 0) {
		    return null;
		}

        // an address containing ':' is treated as IPv6
        Object ipv6 = "";
        // Any ':' selects the IPv6 branch, so an input that mixes dots and colons is judged by the
        // eight-subfield rule only.
        if (sIP.indexOf(IPV6_DELIMITER)>=0) {
            ipv6 = "true";
        }

        if (ipv6 != null && !"".equals(ipv6.toString().trim())) {
             // "::" stands for the zero subfields left out
             if (sIP.indexOf("::") >= 0) {
                 String sZeros = "";
                 // StringTokenizer skips empty tokens, so the count covers only the written
                 // subfields. Example: "fc00::1" has 2, so six ":0" are built, and replacing "::"
                 // with ":0:0:0:0:0:0:" gives "fc00:0:0:0:0:0:0:1".
                 for (int i = new StringTokenizer(sIP, IPV6_DELIMITER).countTokens(); i < 8; i++)
                     sZeros += ":0";
                 // Stripping a leading or trailing ':' handles "::" at either end. Example: "::1"
                 // first becomes ":0:0:0:0:0:0:0:1" and then "0:0:0:0:0:0:0:1".
                 sIP = sIP.replaceFirst("::", sZeros + IPV6_DELIMITER).replaceAll("^:|:$", "");
             }
             StringTokenizer st = new StringTokenizer(sIP, IPV6_DELIMITER);
             // Only the subfield count is checked for IPv6; the subfields themselves are returned
             // as written.
             if (st.countTokens() != 8) {
                     throw new IllegalArgumentException( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getCheckedIP()_-_IP_must_be_in_the_format_of_<subfield>:<subfield>:<subfield>:<subfield>:<subfield>:<subfield>:<subfield>:<subfield>,_e,g,_fc00::217:31ff:fe06:e04f" ) );
             }
        } else {
    		StringTokenizer st = new StringTokenizer(sIP, IP_DELIMITER);

    		if( st.countTokens() != ARRAY_SIZE )
    			throw new IllegalArgumentException( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getCheckedIP()_-_IP_must_be_in_the_format_of_<subfield>.<subfield>.<subfield>.<subfield>,_where_each_subfield_must_be_an_integer_between_0_and_255_or_'*'_e,g,_127.0.12.99" ) );

    		String sFirstSubField = st.nextToken();
    		String sSecondSubField = st.nextToken();
    		String sThirdSubField = st.nextToken();
    		String sForthSubField = st.nextToken();

    		// Each subfield is replaced by its canonical form, or by null when it is invalid; a
    		// null from any of the four triggers the exception below.
    		sFirstSubField = getCheckedSubIP( sFirstSubField );
    		sSecondSubField = getCheckedSubIP( sSecondSubField );
    		sThirdSubField = getCheckedSubIP( sThirdSubField );
    		sForthSubField = getCheckedSubIP( sForthSubField );

    		if( sFirstSubField == null ||
    		    sSecondSubField == null ||
    		    sThirdSubField == null ||
                sForthSubField == null )
    			throw new IllegalArgumentException( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getCheckedIP()_-_IP_must_be_in_the_format_of_<subfield>.<subfield>.<subfield>.<subfield>,_where_each_subfield_must_be_an_integer_between_0_and_255_or_'*'_e,g,_127.0.12.99" ) );

    		// The address is rebuilt from the canonical subfields, so leading zeros or a leading
    		// plus sign do not survive into the stored value.
    		sIP = sFirstSubField + IP_DELIMITER + sSecondSubField + IP_DELIMITER + sThirdSubField + IP_DELIMITER + sForthSubField;
        }

		return sIP;
	}

    /**
     * Accepts "*" unchanged, or an integer from 0 to 255 returned in plain decimal (for example
     * "007" becomes "7"); anything else, including "256" or "a", yields null. It expects a
     * non-null token, which StringTokenizer always supplies.
     */
    private String getCheckedSubIP( String sSubIP )
    {
        if( sSubIP.equals( "*" ) )
    		return sSubIP;

            try
            {
                    int iSubIP = Integer.parseInt( sSubIP );
                    if( iSubIP < 0 || iSubIP > 255 )
                            return null;

                    return String.valueOf( iSubIP );
            }
            catch( NumberFormatException ne )
            {
                    return null;
            }
    }

	public String getIP( )
	{
		return getProperty( "IP_ADDRESS" );
	}


	/**
	 * An account counts as locked while the failure counter is negative; lockAccount sets it to -1
	 * and unlockAccount sets it back to 0.
	 */
	public boolean isLockedOut()
	{
		return( getNumLogonFailure() < 0 );
	}

	public void setNumLogonFailure( int iNumFail )
	{
	    setProperty( "NUM_LOGON_FAIL", String.valueOf( iNumFail ) );
        Comm.setTime(otype_id, m_cid, 1, 0L);
	}

	/**
	 * Returns 0 when NUM_LOGON_FAIL is missing or empty, and also when it cannot be parsed, after
	 * printing a message to stderr.
	 */
	public int getNumLogonFailure()
	{
        String sNum = getProperty("NUM_LOGON_FAIL");
		int iNum = 0;
		if( sNum == null || sNum.length() == 0 )
			return iNum;

		try
		{
			iNum = Integer.parseInt( sNum );
		}
		catch( NumberFormatException ne )
		{
			System.err.println( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getNumLogonFailure()_-_Invalid_number_format." ) );
		}

		return iNum;
    }

    public void setMaxLogonFailure( int iMaxNum )
	{
	    setProperty( "MAX_LOGON_FAIL", String.valueOf( iMaxNum ) );
        Comm.setTime(otype_id, m_cid, 1, 0L);
	}

	/**
	 * Same parsing rules as getNumLogonFailure: missing, empty or unparseable values all read as
	 * 0.
	 */
	public int getMaxLogonFailure()
	{
        String sNum = getProperty("MAX_LOGON_FAIL");
		int iNum = 0;
		if( sNum == null || sNum.length() == 0 )
			return iNum;

		try
		{
			iNum = Integer.parseInt( sNum );
		}
		catch( NumberFormatException ne )
		{
			System.err.println( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getMaxLogonFailure()_-_Invalid_number_format." ) );
		}

		return iNum;
	}

	/**
	 * Writes the given time both to the lockout slot and to slot 1, where the other setters write
	 * 0L.
	 */
	public void setLockedOutTime( long lTime )
	{
		Comm.setTime(otype_id, m_cid, User.ID_LOCKEDOUT_DATE, lTime);
		Comm.setTime(otype_id, m_cid, 1, lTime);
	}

	public long getLockedOutTime()
	{
		return Comm.getTime(otype_id, m_cid, User.ID_LOCKEDOUT_DATE);
	}


	/**
	 * Zeroing the counter is what clears the lock, because isLockedOut only tests for a negative
	 * count.
	 */
	public void unlockAccount()
	{
		setNumLogonFailure( 0 );
		Comm.setTime(otype_id, m_cid, 1, 0);
	}

	/**
	 * The order matters: the counter becomes -1 first, which is what isLockedOut reads, and then
	 * the lockout slot is set through setLockedOutTime.
	 */
	public void lockAccount()
	{
		setNumLogonFailure( -1 );
		setLockedOutTime( 0 );

        Comm.setTime(otype_id, m_cid, 1, 0L);
	}

	/**
	 * Read, add one, write back, with no lower bound check. On a locked account the stored -1
	 * becomes 0, and isLockedOut then returns false.
	 */
	public void incrementLoginFailures()
	{
		int iNumFails = getNumLogonFailure();
		int iNewNumFails = iNumFails + 1;

		setNumLogonFailure( iNewNumFails );

        Comm.setTime(otype_id, m_cid, 1, 0L);
	}

	/**
	 * Loads the lifetime once from the first value of the "PASSWORD" configuration parameter,
	 * taken as a number of days, and caches it in the static field. Example: "90" gives 90 ×
	 * 86,400,000 = 7,776,000,000 ms. With no accessor or an empty value array the cache stays at
	 * -1, so the default is returned and the load is tried again on the next call.
	 */
	public long getPasswdLifeTime()
	{
		if ( m_lPasswordLifeTime == -1 )
		{
			ConfAccessorInt confAccessor = m_util.getConfAccessor();
			try
			{
				if( confAccessor != null )
				{
					Object oPasswdParamValue = confAccessor.getParameter( "PASSWORD" );
					// The parameter is expected to be a String array; any other type throws
					// ClassCastException, and the catch below then caches the default.
					String[] sPasswdParamValue = ( String[] ) oPasswdParamValue;

					if ( sPasswdParamValue.length > 0 )
					{
						String sPasswordLifeDays = sPasswdParamValue[0];

						int iPasswordLifeDays = Integer.parseInt( sPasswordLifeDays );
						// The int day count is widened to long before the multiply, so large day
						// counts do not overflow.
						m_lPasswordLifeTime = iPasswordLifeDays * MS_PER_DAY;
					}
				}
			}
			catch ( Exception ex )
			{
				if ( confAccessor == null )
					ClntLog.LOG.infoLog( 0, "jalvofen.api.User", APUTResourceBundle.getString( "getPasswdLifeTime()_-_Failed_to_construct_ConfAccessorInt._message_colon" ) + " " + ex.getMessage());
				
				// Any failure (wrong type, null element, non-numeric days) caches the 20-year
				// default permanently for all instances.
				m_lPasswordLifeTime = DEFAULT_LIFETIME;
			}
		}
		
		// Covers the case where nothing was cached, so callers get DEFAULT_LIFETIME rather than
		// -1.
		return ( m_lPasswordLifeTime == -1 ) ? DEFAULT_LIFETIME : m_lPasswordLifeTime;

	}


	/**
	 * Decides expiry from the stored creation time and the configured lifetime. A creation time of
	 * 0 or 1 always counts as expired. A configured first value that is null or empty means
	 * passwords do not expire.
	 */
	public boolean passwordExpired()
	{

        long lpwCreatedTime =  getPasswdCreatedTime();
        // These two values are taken as "no real creation time recorded", so such accounts report
        // an expired password regardless of configuration.
        if( lpwCreatedTime == 1 || lpwCreatedTime == 0 )
        {
            return true;
        }
        else
        {
			ConfAccessorInt confAccessor = m_util.getConfAccessor();
			try
			{
				if( confAccessor != null )
				{
					Object oPasswdParamValue = confAccessor.getParameter( "PASSWORD" );
					String[] sPasswdParamValue = ( String[] ) oPasswdParamValue;
					// Reading the first element directly means an empty array throws; the catch
					// below only prints the trace, and the lifetime check still runs.
					String sPasswordLifeDays = sPasswdParamValue[0];
                    if ( sPasswordLifeDays == null || sPasswordLifeDays.equals("") )
                         return false;
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }

            Date date = new Date();
            long lCurrentTime = date.getTime();

			// Example: created at time T with a 90-day lifetime, the password expires once the
			// current time passes T + 7,776,000,000. A configured lifetime of 0 days makes any
			// real creation time in the past count as expired.
			long lExpiredTime = lpwCreatedTime + getPasswdLifeTime();
            
            return (lExpiredTime < lCurrentTime );
        }
	}

	/**
	 * Writes 0L to the password-date slot rather than a clock value read here; setPassword calls
	 * this after storing the new hash.
	 */
	public void updatePasswdCreatedTime()
	{
		Comm.setTime(otype_id, m_cid, User.ID_PASSWORD_DATE, 0L);

        Comm.setTime(otype_id, m_cid, 1, 0L);
	}

	/**
	 * Stores an explicit creation time, for example one carried over from elsewhere, in the same
	 * slot that passwordExpired reads.
	 */
	public void setPasswdCreatedTime( long lDate )
	{
        Comm.setTime(otype_id, m_cid, User.ID_PASSWORD_DATE, lDate);

        Comm.setTime(otype_id, m_cid, 1, 0L);
    }


	public long getPasswdCreatedTime(  )
	{
        return Comm.getTime(otype_id, m_cid, User.ID_PASSWORD_DATE);
    }

	/**
	 * Only files, data objects and channels can be published to a user; any other type name, and
	 * null, gives false.
	 */
	public boolean isPublishableFrom( String sPubType )
	{
		if( sPubType == null )
			  return false;

		if( sPubType.equals( File.getObjectTypeName() ) )
			return true;

		if (sPubType.equals( DataObj.getObjectTypeName()) )
			return true;

		if ( sPubType.equals(Channel.getObjectTypeName()) )
			return true;

		return false;
	}

	public FileTypeIfc[] getFileTypes()
	{
		return getFileTypes( false );
	}


	/**
	 * Collects the file types reachable through this user's roles, optionally including roles
	 * inherited from groups (see getRoles), then sorts them. An empty or missing role list gives
	 * an empty array, not null.
	 */
	public FileTypeIfc[] getFileTypes( boolean bResolve )
	{
		RoleIfc[] roles_a = getRoles( bResolve );
		int n = ( roles_a == null )
			? 0
			: roles_a.length;
		JalvofenObjectIfc[] allFileTypes_a = null;
		for ( int i = 0; i < n; i++ )
		{
			int n0 = ( allFileTypes_a == null )
				? 0
				: allFileTypes_a.length;
			FileTypeIfc[] fileTypes = roles_a[ i ].getFileTypes();
			int n1 = ( fileTypes == null )
				? 0
				: fileTypes.length;
			// The accumulated array is passed back in with its current length, so each role's file
			// types are appended to everything gathered so far.
			allFileTypes_a = Util.mergeArrays( allFileTypes_a, 0, n0,
				fileTypes, 0, n1 );
		}
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( allFileTypes_a,
			0, true );
		int iNum = ( sortedObjs_a == null )
			? 0
			: sortedObjs_a.length;
		FileTypeIfc[] fileTypes_a = new FileTypeIfc[iNum];
		for ( int i = 0; i < iNum; i++ )
		{
			fileTypes_a[ i ] = ( FileTypeIfc )sortedObjs_a[ i ];
		}
		return fileTypes_a;
	}


	public ApplicationIfc[] getApplications( )
	{
		return getApplications( false, false );
	}

	public ApplicationIfc[] getApplications( boolean bResolveRole )
	{
		return getApplications( bResolveRole, false );
	}

	/**
	 * Gathers applications linked directly to the user and, optionally, those linked to the user's
	 * roles and to roles held by the user's groups. The ids are merged, de-duplicated, sorted by
	 * name and wrapped, and disabled applications are then removed by m_util.
	 */
	public ApplicationIfc[] getApplications( boolean bResolveRole, 
		boolean bResolveGroup )
	{
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		int TYPE_APP = Comm.getObjTypeID( Application.getObjectTypeName() );
		// Direct links are always included; the two flags only add more sources.
		int[] iApps_a = Comm.listRelObjects( getObjectType(), getCacheID(), TYPE_APP );

		int[] iUserRoles_a = null;
		if ( bResolveRole )
		{
			// Relations to group objects whose TYPE is "r" are this user's roles; TYPE "g"
			// relations below are its ordinary groups.
			iUserRoles_a = Comm.listRelObjects( this.getObjectType(), 
				this.getCacheID(), TYPE_GROUP, "TYPE", "r" );
		}

		int[] iGroupRoles_a = null;
		if ( bResolveGroup )
		{
			// With bResolveGroup the user's groups are found first, and then the role relations of
			// those groups are looked up under the group alias type in a single batch query.
			int[] iGroups_a = Comm.listRelObjects( this.getObjectType(), 
				this.getCacheID(), TYPE_GROUP, "TYPE", "g" );
			int iGroupAliasType = Comm.getObjTypeID( new Group().getObjectTypeAliasName() );
			String[] sCol_a = { "TYPE" };
			int[] iOp_a = { selrivik.Comm.Comm.OP_EQ };
			String[] sVal_a = { "r" };
			iGroupRoles_a = Comm.listRelObjects( TYPE_GROUP, iGroups_a, 
				iGroupAliasType, sCol_a, iOp_a, sVal_a, null );
		}

		// Either role list may be null when its flag is off; the role-to-application lookup only
		// runs when something remains after the merge.
		int[] iRoles_a = Util.mergeArrays( iUserRoles_a, iGroupRoles_a );

		if ( iRoles_a != null )
		{
			int[] iRoleApps_a = Comm.listRelObjects( TYPE_GROUP, iRoles_a, TYPE_APP, null, null );
			iApps_a = Util.mergeArrays( iApps_a, iRoleApps_a );
		}

		// A role and the user can link the same application, so duplicates are removed before the
		// objects are loaded.
		iApps_a = trimDuplicate( iApps_a );

		int alen = ( iApps_a == null ) ? 0 : iApps_a.length;
		ApplicationIfc[] apps_a = new ApplicationIfc[ alen ];
		if ( alen > 0 )
		{
			final int SORT_NAME = 2;
			// Sorting happens after de-duplication because trimDuplicate returns ids in hash
			// order.
			iApps_a = Util.sort( Comm, TYPE_APP, iApps_a, SORT_NAME, true );

			for ( int i = 0; i < alen; i++ )
			{
				apps_a[ i ] = ( ApplicationIfc ) Comm.getObject( TYPE_APP, iApps_a[ i ] );
				apps_a[ i ].setUtil( m_util );
			}
		}
		// The array built above may shrink here; callers get only what filterDisabledApps returns.
		return m_util.filterDisabledApps( apps_a );
	}

	/**
	 * Removes repeated ids using a Hashtable keyed by value; the order of the result follows hash
	 * enumeration, not the input. Example: {5, 3, 5} yields a two-element array holding 3 and 5.
	 * Null gives null and an empty array gives an empty array.
	 */
	static int[] trimDuplicate( int[] vals_a )
	{
		if ( vals_a == null )
			return null;

		int iNum = ( vals_a == null )
			? 0
			: vals_a.length;
		Hashtable valHash = new Hashtable( iNum );
		for ( int i = 0; i < iNum; i++ )
		{
			Integer intVal = new Integer( vals_a[ i ] );
			valHash.put( intVal, intVal );
		}

		// The result is sized by the number of distinct keys, so every slot gets filled by the
		// enumeration loop.
		int[] results_a = new int[ valHash.size() ];
		Enumeration e = valHash.keys();
		int i = 0;
		while ( e.hasMoreElements() )
		{
			Integer intVal = ( Integer )e.nextElement();
			results_a[ i ] = intVal.intValue();
			i++;
		}
		return results_a;
	}


	/**
	 * Linear search of the top-level folders for an exact, case-sensitive name match; the first
	 * match wins. Null or empty names, a missing root, or no match all give null.
	 */
	public Folder getFolder( String sName )
	{
		Folder destFolder = null;
		if ( sName == null || sName.length() == 0 )
			return destFolder;

		FolderIfc[] folders_a = getRootFolders();
		int n = ( folders_a == null )
			? 0
			: folders_a.length;
		for ( int i = 0; i < n; i++ )
		{
			if ( sName.equals( folders_a[ i ].getName() ) )
			{
				destFolder = ( Folder )folders_a[ i ];
				break;
			}
		}
		return destFolder;
	}

	public FileIfc[] fetchNewFiles()
	{
		return fetchNewFiles( getGroups() );
	}

	/**
	 * Returns files published since the previous call, for the user and the given groups, and
	 * files them into the Inbox folder. The first call, with no stored stamp, uses 1 as the start
	 * time.
	 */
	public FileIfc[] fetchNewFiles( GroupIfc[] grps_a )
	{
		// The stamp is kept as a "prtl.s."-prefixed user property; an unparseable value prints a
		// trace and falls back to 1.
		String sLastLoadTime = getProperty( "prtl.s." + PROP_LAST_LOAD );
		long lLastLoadTime = 1;
		if ( sLastLoadTime != null )
		{
			try
			{
				lLastLoadTime = Long.parseLong( sLastLoadTime );
			}
			catch( NumberFormatException ne )
			{
				ne.printStackTrace();
			}
		}

        // The new stamp is written and preferences are saved before the fetch, so the next call
        // starts from this call's time whatever the fetch returns.
        long lNewLoadTime = new Date().getTime();
		setProperty( "prtl.s." + PROP_LAST_LOAD, String.valueOf( lNewLoadTime ) );

		savePreferences();
		return fetchFiles( lLastLoadTime, FOLDER_INBOX, grps_a );
	}

	 public FileIfc[] fetchFiles()
	 {
	 	return fetchNewFiles();
	 }
	public FileIfc[] fetchFiles( long lTime,
		String rootFolderName )
	{
		return fetchFiles( lTime, rootFolderName, getGroups() );
	}


	/**
	 * A time of -1 means no PUBLISHED_START filter; any other value is passed as the lower bound
	 * for the publish date.
	 */
	public FileIfc[] fetchFiles( long lTime,
		String rootFolderName, GroupIfc[] grps_a )
	{
		String[] sProperties_a = null;
		Object[] sValues_a = null;
		if ( lTime != -1 )
		{
			sProperties_a = new String[ 1 ];
			sValues_a = new Object[ 1 ];
			sProperties_a[ 0 ] = "PUBLISHED_START";
			sValues_a[ 0 ] = new Long( lTime );
		}
		return getPublishedFiles( true, true, sProperties_a, sValues_a,
			rootFolderName, grps_a );
	}


	public FileIfc[] getPublishedFiles( boolean bToUser, boolean bToGroups,
		String[] sProperties_a, Object[] sValues_a, String sRootFolderName )
	{
		return getPublishedFiles( bToUser, bToGroups, sProperties_a, sValues_a,
			sRootFolderName, getGroups() );
	}

	/**
	 * Gathers files published to the user and/or to each given group, adds each one to the named
	 * root folder when that folder exists, commits, and returns them sorted. A file reached both
	 * directly and through a group is added once per path.
	 */
	public FileIfc[] getPublishedFiles( boolean bToUser, boolean bToGroups, 
		String[] sProperties_a, Object[] sValues_a, String sRootFolderName,
		GroupIfc[] grps_a )
	{
		// Asking for neither source returns null rather than an empty array.
		if ( !bToUser && !bToGroups )
		{
			return null;
		}
		Folder destFolder = null;
		if ( sRootFolderName != null )
		{
			// A name that matches no top-level folder leaves destFolder null, and files are then
			// returned without being filed anywhere.
			destFolder = getFolder( sRootFolderName );
		}
		String[] sType_a = { "FILE" };
		Vector vecFiles = new Vector( 5 );
		PublishingManager pManager = m_util.getPublishingManager();

        if ( bToUser )
        {
			PublishableIfc[] userFiles_a = pManager.getPublished( this, sType_a,
			sProperties_a, sValues_a );
			addFileToFolder( userFiles_a, this, destFolder, vecFiles,
				pManager );
		}

        if ( bToGroups )
        {
			Comm.getObjTypeID( "RPGROUP" );
			// The result rows are matched to grps_a by position, so row i is credited to grps_a[i]
			// when rights are computed.
			PublishableIfc[][] grpFiles_m = pManager.getPublished
				( grps_a, sType_a, sProperties_a, sValues_a );
			int iNum = ( grpFiles_m == null )
				? 0
				: grpFiles_m.length;
			for ( int i = 0; i < iNum; i++ )
			{
				GroupIfc grp = grps_a[ i ];
				addFileToFolder( grpFiles_m[ i ], grp, destFolder, vecFiles,
					pManager );
			}
		}

  		// Commits the folder additions made by addFileToFolder before the result is built.
  		Comm.commitAll();
		int iNum = vecFiles.size();
		FileIfc[] files_a = new FileIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			files_a[ i ] = ( FileIfc )vecFiles.elementAt( i );
		}
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( files_a, 0,  true );
		FileIfc[] sortedFiles_a = new FileIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			sortedFiles_a[ i ] = ( FileIfc )sortedObjs_a[ i ];
		}
		return sortedFiles_a;
	}


	/**
	 * Finds the files published to the given group and removes them from the user's Inbox. The
	 * lookup goes through getPublishedFiles with the Inbox as root, which first adds those files
	 * to the Inbox and commits, and then this loop removes them.
	 */
	public void removeFileFromInbox( GroupIfc grp )
	{
		m_util.getPublishingManager();

        String [] sProperties_a = null;
        Object [] sValues_a = null;
        int           i=0;
		GroupIfc [] grps_a = new GroupIfc[1];
        FileIfc [] file_a = null;
        Folder folderInbox = null;
 
		folderInbox = getFolder( FOLDER_INBOX );

        grps_a[0] = grp;
        
        sProperties_a = new String[1];
        sValues_a     = new Object[1];
        sProperties_a[0] = "PUBLISHED_START";
        // A start time of 1 makes the filter cover every publish date the store records.
        sValues_a[0]     = new Long(1);

		file_a = getPublishedFiles( false,
                               true,
                               sProperties_a,
                               sValues_a,
                               FOLDER_INBOX, 
                               grps_a);				

        // Nothing is removed when the user has no Inbox folder.
        if (file_a != null && folderInbox != null)
        {
		    for (i = 0; i < file_a.length; i++)
		    {
                File f = (File)file_a[i];

			    folderInbox.remove(f);
            }
        }
	}

	public String getPassword()
	{
		return getProperty("RPPASSWD");
	}

	public String getFullName()
	{
		return getProperty("CONTENT");
	}

    /**
     * Lists the ordinary groups (relation TYPE "g") the user belongs to directly, sorted by name,
     * each with m_util attached; roles are excluded.
     */
    public GroupIfc[] getGroups()
    {
    	int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
        int [] iGroup_a = Comm.listRelObjects(getObjectType(), getCacheID(), TYPE_GROUP,
	    "TYPE", "g");

        final int SORT_NAME = 2;
        iGroup_a = Util.sort(Comm, TYPE_GROUP, iGroup_a,
                             SORT_NAME, true);

        int alen = (iGroup_a == null) ? 0 : iGroup_a.length;
        GroupIfc[] results = new GroupIfc[alen];

        for( int i = 0; i < alen; i++ )
        {
            results[i] = (GroupIfc)Comm.getObject(TYPE_GROUP, iGroup_a[i]);
		results[i].setUtil( m_util );
        }

        return results;
    }

    public RoleIfc[] getRoles()
    {
		return getRoles( false );
	}


	/**
	 * Lists the user's roles (relation TYPE "r") and, with bResolve, the roles held by its
	 * ordinary groups, sorted by name. The result is always an array, empty when nothing is found.
	 */
	public RoleIfc[] getRoles( boolean bResolve )
	{
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		int[] iUserRoles_a = Comm.listRelObjects( getObjectType(), getCacheID(),
			TYPE_GROUP, "TYPE", "r" );
		int[] iGroupRoles_a = null;
		if ( bResolve )
		{
			int[] iGroups_a = Comm.listRelObjects( getObjectType(), getCacheID(),
				TYPE_GROUP, "TYPE", "g" );
			int iGroupAliasType = Comm.getObjTypeID( new Group().getObjectTypeAliasName() );
			String[] sCol_a = { "TYPE" };
			int[] iOp_a = { selrivik.Comm.Comm.OP_EQ };
			String[] sVal_a = { "r" };
			iGroupRoles_a = Comm.listRelObjects( TYPE_GROUP, iGroups_a, 
				iGroupAliasType, sCol_a, iOp_a, sVal_a, null );
		}

		int[] iRoles_a = Util.mergeArrays( iUserRoles_a, iGroupRoles_a );
		int alen = ( iRoles_a == null ) ? 0 : iRoles_a.length;
		RoleIfc[] sortedRoles_a = new RoleIfc[ alen ];
		if ( alen > 0 )
		{
			final int SORT_NAME = 2;
			// The id list is sorted through Comm before the objects are loaded, so the returned
			// order is by name.
			iRoles_a = Util.sort( Comm, TYPE_GROUP, iRoles_a,  SORT_NAME, true );
			for ( int i = 0; i < alen; i++ )
			{
				sortedRoles_a[ i ] = ( RoleIfc ) Comm.getObject( TYPE_GROUP, iRoles_a[ i ] );
				sortedRoles_a[ i ].setUtil( m_util );
			}
		}

		return sortedRoles_a;
	}

    /**
     * Returns the raw attribute string stored on the user–group relation, such as the default
     * marks 'd' or 'f' or admin letters; null for a null group.
     */
    public String getRelAttribute( GroupIfc group )
    {
		if ( group == null )
			return null;

		int iType1 = getObjectType();
		int iType2 = group.getObjectType();
		int cid1 = getCacheID( );
		int cid2 = ( ( JalvofenObject )group ).getCacheID( );

		return Comm.getAttribute( iType1, cid1, iType2, cid2 );
	}


	/**
	 * Asks the AttributeManager for groups related to this user with the admin privilege set
	 * "ghuvop", not inherited, and returns them sorted.
	 */
	public GroupIfc[] getAdminGroups()
	{

		AttributeManager arManager = m_util.getAttributeManager();
		JalvofenObjectIfc[] objs_a = arManager.getRelatedObjs(
			this,
			"RPGROUP",
			AdminPrivileges.deSerialize( "ghuvop" ),
			false );
		int iNum = ( objs_a == null )
			? 0
			: objs_a.length;
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( objs_a,
			0, true );
		GroupIfc[] sortedGrps_a = new GroupIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			sortedGrps_a[ i ] = ( GroupIfc )sortedObjs_a[ i ];
		}
		return sortedGrps_a;
	}


    private int[] getGroupIDs()
    {
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		return Comm.listRelObjects( getObjectType(), getCacheID(), TYPE_GROUP );
        }



    /**
     * Appends every file to vecFiles, and when a destination folder exists also adds it there with
     * the rights the agent has on it. If the folder already holds the file, the new rights are
     * united with the folder's existing rights, so filing the same file through a second agent can
     * only widen access.
     */
    private void addFileToFolder( PublishableIfc[] files_a, AgentIfc agent,
		Folder destFolder, Vector vecFiles, PublishingManager pManager )
	{
		int iNum = ( files_a == null )
			? 0
			: files_a.length;
		for ( int i = 0; i < iNum; i++ )
		{
			File file = ( File )files_a[ i ];
			vecFiles.addElement( file );
			if(  destFolder != null )
			{
				AccessRightsIfc rights = pManager.getAccessRights( file, agent );
				if ( destFolder.hasFile( file ))
				{
					AccessRightsIfc oldRights = pManager.getAccessRights( file, destFolder );
					rights = AccessRights.getUnionRights( oldRights, rights);
				}
				destFolder.add( file, rights );
			}
		}
	}

   public FolderIfc getRootChannel()
   {
	   return new RootChannel( this, m_util );
   }

   public FolderIfc getRootFolder()
   {
	   return new RootFolder( this, m_util );
   }


 	/**
 	 * Finds the user's root folder: a folder object named after the user, whose TYPE column is
 	 * "f", which has no parent folder and whose user parent is this account. The first candidate
 	 * meeting all three tests wins; null when none does.
 	 */
 	public FolderIfc getRoot()
	{
		int TYPE_CATEGORY = Comm.getObjTypeID( Folder.getObjectTypeName() );
		int TYPE_USER = Comm.getObjTypeID( getObjectTypeName() );

		int iRootCat = -1;
		int iUser = getCacheID();
		// Name matching alone is not enough, since other users or nested folders may share the
		// name; the loop filters on type and parents.
		int [] iCatIDs_a = Comm.listObjects( TYPE_CATEGORY, "NAME", getName() );
		int n = ( iCatIDs_a == null ? 0 : iCatIDs_a.length );
		for ( int i = 0; i < n; i++ )
		{
			String sType = Comm.getColValue( TYPE_CATEGORY, iCatIDs_a[ i ], "TYPE" );
			if ( sType == null || !( sType.equals( "f" ) ) )
			{
				continue;
			}

			// A negative folder parent marks a top-level folder; the user-parent test ties it to
			// this account's cache id.
			if ( Comm.getParent( TYPE_CATEGORY, iCatIDs_a[ i ], TYPE_CATEGORY )
				< 0  &&
				Comm.getParent( TYPE_CATEGORY, iCatIDs_a[ i ], TYPE_USER )
				== iUser )
			{
				iRootCat = iCatIDs_a[ i ];
				break;
			}
		}
		if ( iRootCat < 0 )
		{
			return null;
		}
		int TYPE_FOLDER = Comm.getObjTypeID( Folder.getObjectTypeName() );
		FolderIfc folder = ( FolderIfc )Comm.getObject( TYPE_FOLDER, iRootCat );
		folder.setUtil( m_util );
		return folder;

	}

    public FolderIfc[] getRootFolders()
	{
		return getTopLevelFolders();
	}

	/**
	 * Returns the root folder's direct children whose category type is "FOLDER", sorted by name.
	 * Returns null with a stderr message when the user has no root folder, and an empty array when
	 * it has none of those children.
	 */
	public FolderIfc[] getTopLevelFolders()
	{
		FolderIfc rootCat = getRoot();
		if ( rootCat == null )
		{
			System.err.println( APUTResourceBundle.getString( "jalvofen.api.User_colon_colon_getTopLevelFolders()_-_Can't_get_root_cat." ) );
			return null;
		}
		int iRootCat = ( ( JalvofenObject )rootCat ).getCacheID();
		int TYPE_FOLDER = Comm.getObjTypeID( Folder.getObjectTypeName() );
		int[] iCat_a = Comm.listChildren( TYPE_FOLDER, iRootCat, TYPE_FOLDER );

		int n = ( iCat_a == null ? 0 : iCat_a.length );
		for ( int i = 0; i < n; i++ )
		{
			// Children of any other category type have their id set to -1 and the array is then
			// passed through Util.trimArray before sorting.
			String sType = m_util.getCategoryTypeByCID( iCat_a[ i ] );
			if ( sType == null || !( sType.equals( "FOLDER" ) ) )
			{
				iCat_a[ i ] = -1;
			}
		}
		iCat_a = Util.trimArray( iCat_a );

		final int SORT_NAME = 2;
		if ( iCat_a != null )
		{
			iCat_a = Util.sort( Comm, TYPE_FOLDER, iCat_a, SORT_NAME, true );
		}

		int n1 = ( iCat_a == null ? 0 : iCat_a.length );
		FolderIfc[] results = new FolderIfc[ n1 ];
		for ( int i = 0; i < n1; i++ )
		{
			results[ i ] = ( FolderIfc ) Comm.getObject( TYPE_FOLDER, iCat_a[ i ] );
			results[ i ].setUtil( m_util );
		}

		return results;
	}

	/**
	 * Collects, across all top-level subscribed channels, the sub-channels that hold the given
	 * file.
	 */
	public ChannelIfc[] getChannelsContainingFile( FileIfc file )
	{
		ChannelIfc[] topLevelChannels_a = getChannels( true );
		int iNum = ( topLevelChannels_a == null )
			? 0
			: topLevelChannels_a.length;
		JalvofenObjectIfc[] channels_a = null;
		for ( int i = 0; i < iNum; i++ )
		{
			channels_a = Util.mergeArrays( channels_a,
				( ( Channel )topLevelChannels_a[ i ] ).getSubChannelsContainingFile( file ) );
		}
		iNum = ( channels_a == null )
			? 0
			: channels_a.length;
		ChannelIfc[] rtnChannels_a = new ChannelIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			rtnChannels_a[ i ] = ( ChannelIfc )channels_a[ i ];
		}
		return rtnChannels_a;
	}

	public ChannelIfc[] getSubscribedChannels()
	{
		return getChannels( true );
	}



	public ChannelIfc[] getChannels( boolean bSubscribed )
	{
		 return getChannels( getGroups(), bSubscribed );
	}

	/**
	 * Returns channels matching bSubscribed from two sources. For channels published to the user,
	 * the subscription state comes from isAgentSubscribed. For channels published to a group, the
	 * group's access rights must carry forceSubscribed. With bSubscribed true, each kept channel
	 * is subscribed or forced; with false, only the others are returned.
	 */
	public ChannelIfc[] getChannels( GroupIfc[] grps_a, boolean bSubscribed )
	{
		PublishingManager pManager = m_util.getPublishingManager();
		String[] sPublishableTypes_a = {"CHANNEL"};
		PublishableIfc[] published;
		JalvofenObjectIfc[] publishables_a;
		JalvofenObjectIfc[] grpPublishables_a = null;
		int iNum;
		AccessRightsIfc rights;
		boolean bForcePublished;
		
		
		published = pManager.getPublished( this, sPublishableTypes_a, null, null );
		iNum = ( published == null ) ? 0 : published.length;
		for ( int i = 0; i < iNum; i++ )
		{
			if ( !( published[ i ] instanceof ChannelIfc ) )
			{
			    published[ i ] = null;   
			} else {
				Channel channel = ( Channel )published[ i ];
				// Keeps a channel only when its subscription state equals bSubscribed; published
				// items that are not channels are dropped as well.
				if ( ( bSubscribed && !pManager.isAgentSubscribed(channel, this) ) ||
						( !bSubscribed && pManager.isAgentSubscribed(channel, this) ) ) {
					published[ i ] = null;
				}
			}
		}
		
		publishables_a = Util.trimArray( published );

		// Group results arrive one row per group, in the order of grps_a, so row i is checked
		// against grps_a[i].
		PublishableIfc[][] channels_m = pManager.getPublished( grps_a, sPublishableTypes_a, 
		                                                      	null, null, null, null,
																null, false);
		int iNum2 = ( channels_m == null ? 0 : channels_m.length );

		for ( int i = 0; i < iNum2; i++ )
		{
			GroupIfc grp = grps_a[ i ];
			int iNum3 = ( channels_m[ i ] == null ? 0 : channels_m[ i ].length );

			for ( int j = 0; j < iNum3; j++ )
			{
				ChannelIfc channel = ( ChannelIfc )channels_m[ i ][ j ];
				rights = pManager.getAccessRights( channel, grp );
				
				// Rights of null count as not forced, so with bSubscribed true such a channel is
				// dropped.
				bForcePublished = ( rights == null ) ? false : rights.forceSubscribed();
				if ( ( bSubscribed && !bForcePublished ) || ( !bSubscribed && bForcePublished ) ) {
					channels_m[ i ][ j ] = null;
				}

			}
			JalvofenObjectIfc[] vobjs_a = Util.trimArray( channels_m[ i ]  );

			int iTotal = ( grpPublishables_a == null ? 0 : grpPublishables_a.length );
			int iNumObjs = ( vobjs_a == null ? 0 : vobjs_a.length );
			grpPublishables_a = Util.mergeArrays( grpPublishables_a, 0, iTotal, vobjs_a, 0, iNumObjs );
		}
		int iUserTotal = ( publishables_a == null ? 0 : publishables_a.length );
		int iGrpTotal = ( grpPublishables_a == null ? 0 : grpPublishables_a.length );
		// The user's channels come first and group channels after; the sort below sets the final
		// order.
		publishables_a = Util.mergeArrays( publishables_a, 0, iUserTotal, grpPublishables_a, 0, iGrpTotal );
			
		iNum = ( publishables_a == null ) ? 0 : publishables_a.length;
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( publishables_a,
			0, true );
		ChannelIfc[] channels_a = new ChannelIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			channels_a[ i ] = ( ChannelIfc )sortedObjs_a[ i ];
		}

	   return channels_a;
	}

    public ChannelIfc[] getPubToGrpChannels()
    {
		return getPubToGrpChannels( getGroups(), true, null );
    }


    public ChannelIfc[] getPubToGrpChannels( GroupIfc[] grps_a )
    {
		return getPubToGrpChannels( grps_a, true, null );
    }


    public ChannelIfc[] getPubToGrpChannels( GroupIfc[] grps_a, boolean bGetOwnedRootChannels, String sAttr )
    {
		return getPubToGrpChannels(grps_a, bGetOwnedRootChannels, sAttr, true);
    }

    /**
     * Gathers channels published to the given groups, channels the user owns at top level, and
     * channels published to the user itself, then returns them sorted. sAttr is parsed with
     * AccessRights.deSerialize and passed to getPublished together with true; the shorter
     * overloads pass null for sAttr and true for both flags.
     */
    public ChannelIfc[] getPubToGrpChannels( GroupIfc[] grps_a, boolean bGetOwnedRootChannels, 
                                             String sAttr, boolean bGetPubToOwnChannels  )
    {
		PublishingManager pManager = m_util.getPublishingManager();
		String[] sPublishableTypes_a = { "CHANNEL" };
		JalvofenObjectIfc[] grpPublishables_a = null;
		int iNum;

		ChannelIfc[] channels_a;

		ChannelIfc[] ownedChannels_a = null;
       
		PublishableIfc[][] channels_m = pManager.getPublished( grps_a, sPublishableTypes_a, 
		                                                      	null, null, null, null,
                                                                AccessRights.deSerialize( sAttr ), true);
		// The per-group rows are combined into one array before the other sources are appended.
		grpPublishables_a = Util.mergeArrays( channels_m );

        if (bGetOwnedRootChannels)
        {
    	    int TYPE_CHANNEL = Comm.getObjTypeID( Channel.getObjectTypeName() );
            StringBuffer sBuffer = new StringBuffer(30);
            sBuffer.append("TYPE LIKE '%c%' AND ");
            // The condition selects channels whose TYPE contains 'c', that are owned by this user
            // and have no category. Example: with getID() 42 it reads "TYPE LIKE '%c%' AND
            // RPUSER_=42 AND CATEGORY_ IS NULL".
            sBuffer.append("RPUSER_=" + String.valueOf(this.getID()) + " AND CATEGORY_ IS NULL");

            int[] iCacheID_a = Comm.listObjects( TYPE_CHANNEL, sBuffer.toString());
            int iNumOwnedCh = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
            ownedChannels_a = new ChannelIfc[ iNumOwnedCh ];
            for( int i = 0; i < iNumOwnedCh; i++ )
            {
                ownedChannels_a[i] = ( ChannelIfc ) Comm.getObject(TYPE_CHANNEL, iCacheID_a[i]);
                ownedChannels_a[i].setUtil( m_util );
            }

            grpPublishables_a = Util.mergeArrays(grpPublishables_a, ownedChannels_a );
        }
        
		if (bGetPubToOwnChannels)
			grpPublishables_a = Util.mergeArrays(grpPublishables_a, pManager.getPublished( this, sPublishableTypes_a ,
																						   AccessRights.deSerialize( sAttr ), true));
		
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( grpPublishables_a,
			0, true );

		iNum = ( sortedObjs_a == null ) ? 0 : sortedObjs_a.length;
		channels_a = new ChannelIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
			channels_a[ i ] = ( ChannelIfc )sortedObjs_a[ i ];
		}

		return channels_a;
    }


	/**
	 * Without bResolve, returns the channels published to the user alone; with bResolve, the
	 * user's groups plus the user are sent to getPublished in one call and all rows are merged.
	 * Both paths sort the result.
	 */
	public ChannelIfc[] getAllChannels( boolean bResolve )
	{
		PublishingManager pManager = m_util.getPublishingManager();
		String[] sPublishableTypes_a = {"CHANNEL"};

		if ( !bResolve )
		{
			PublishableIfc[] publishables_a = pManager.getPublished( this,
				sPublishableTypes_a, null, null );
			int iNum = ( publishables_a == null )
				? 0
				: publishables_a.length;
			JalvofenObjectIfc[] sortedObjs_a = Util.sort( publishables_a,
				0, true );
			ChannelIfc[] channels_a = new ChannelIfc[ iNum ];
			for ( int i = 0; i < iNum; i++ )
			{
				channels_a[ i ] = ( ChannelIfc )sortedObjs_a[ i ];
			}
			return channels_a;
		}

		GroupIfc[] groups_a = getGroups();
		int iNumGrps = ( groups_a == null ) ? 0 : groups_a.length;
		// The array has one slot per group plus one, and the user takes the last slot so the group
		// positions stay aligned with groups_a.
		AgentIfc[] agents_a = new AgentIfc[ iNumGrps + 1 ];
		for ( int i = 0; i < iNumGrps; i++ )
		{
			agents_a[ i ] = groups_a[ i ];
		}
		agents_a[ iNumGrps ] = this;
		PublishableIfc[][] publishables_a = pManager.getPublished( agents_a, sPublishableTypes_a, null, null );
		
		int iNum = ( publishables_a == null )
			? 0
			: publishables_a.length;
		JalvofenObjectIfc[] allChannels_a = null;
		for ( int i = 0; i < iNum; i++ )
		{
			int iNum2 = ( publishables_a[ i ] == null ) ? 0 : publishables_a[ i ].length;
			int iTotal = ( allChannels_a == null ) ? 0 : allChannels_a.length;
			allChannels_a = Util.mergeArrays( allChannels_a, 0, iTotal,
				publishables_a[ i ], 0, iNum2 );
		}
		int iTotal = ( allChannels_a == null ) ? 0 : allChannels_a.length;
		JalvofenObjectIfc[] sortedObjs_a = Util.sort( allChannels_a,
			0, true );
		ChannelIfc[] channels_a = new ChannelIfc[ iTotal ];
		for ( int i = 0; i < iTotal; i++ )
		{
			channels_a[ i ] = ( ChannelIfc )sortedObjs_a[ i ];
		}
		return channels_a;
	}


	/**
	 * Lists data objects owned by the user (Comm children), optionally only those whose TYPE
	 * equals sType; null or empty sType means all types. The result is sorted by name with m_util
	 * attached and is never null.
	 */
	public DataObjIfc[] getOwnedDataObjs( String sType )
	{
		int TYPE_DATAOBJ = Comm.getObjTypeID( DataObj.getObjectTypeName() );
		int[] iCacheID_a = null;
		if ( sType == null || sType.length() == 0 )
		{
			iCacheID_a = Comm.listChildren( this.getObjectType(), this.getCacheID(),
				TYPE_DATAOBJ );
		}
		else
		{
			iCacheID_a = Comm.listChildren( this.getObjectType(), this.getCacheID(),
				TYPE_DATAOBJ, "TYPE", sType );
		}

		int iLen = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
		final int SORT_NAME = 2;
		iCacheID_a = Util.sort( Comm, TYPE_DATAOBJ, iCacheID_a,
			SORT_NAME, true );

		DataObjIfc[] results = new DataObjIfc[ iLen ];
		for ( int i = 0; i < iLen; i++ )
		{
			results[ i ] = ( DataObjIfc ) Comm.getObject( TYPE_DATAOBJ, iCacheID_a[ i ] );
			results[ i ].setUtil( m_util );
		}
		return results;
	}

	/**
	 * Owned channels are those with TYPE "c" or "lc", fetched as two child lists and merged before
	 * sorting.
	 */
	public ChannelIfc[] getOwnedChannels()
	{
		int TYPE_CHANNEL = Comm.getObjTypeID( Channel.getObjectTypeName() );
		int[] iCacheID1_a = Comm.listChildren( this.getObjectType(), this.getCacheID(),
			TYPE_CHANNEL, "TYPE", "c" );
		int[] iCacheID2_a = Comm.listChildren( this.getObjectType(), this.getCacheID(),
			TYPE_CHANNEL, "TYPE", "lc" );
		int[] iCacheID_a = Util.mergeArrays( iCacheID1_a, iCacheID2_a );
		int iLen = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
		final int SORT_NAME = 2;
		iCacheID_a = Util.sort( Comm, TYPE_CHANNEL, iCacheID_a,
			SORT_NAME, true );

		ChannelIfc[] results = new ChannelIfc[ iLen ];
		for ( int i = 0; i < iLen; i++ )
		{
			results[ i ] = ( ChannelIfc ) Comm.getObject( TYPE_CHANNEL, iCacheID_a[ i ] );
			 results[ i ].setUtil( m_util );
		}
		return results;

	}


	/**
	 * Same pattern as getOwnedDataObjs, but for file children; an empty or null sFileType lists
	 * all of them.
	 */
	public FileIfc[] getOwnedFiles( String sFileType )
	{
		int TYPE_FILE = Comm.getObjTypeID( File.getObjectTypeName() );
		int[] iCacheID_a = null;
		if ( sFileType == null || sFileType.length() == 0 )
		{
			iCacheID_a = Comm.listChildren( this.getObjectType(),
				this.getCacheID(), TYPE_FILE );
		}
		else
		{
			iCacheID_a = Comm.listChildren( this.getObjectType(), this.getCacheID(),
				TYPE_FILE, "TYPE", sFileType );
		}

		int iLen = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
		final int SORT_NAME = 2;
		iCacheID_a = Util.sort( Comm, TYPE_FILE, iCacheID_a,
			SORT_NAME, true );

		FileIfc[] results = new FileIfc[ iLen ];
		for ( int i = 0; i < iLen; i++ )
		{
			results[ i ] = ( FileIfc ) Comm.getObject( TYPE_FILE, iCacheID_a[ i ] );
			results[ i ].setUtil( m_util );
		}
		return results;
	}


	/**
	 * Like getOwnedDataObjs but follows relations instead of ownership, so it finds data objects
	 * the user is linked to rather than ones it owns.
	 */
	public DataObjIfc[] getPublishedDataObjs( String sType )
	{
		int TYPE_DATAOBJ = Comm.getObjTypeID( DataObj.getObjectTypeName() );
		int[] iCacheID_a = null;
		if ( sType == null || sType.length() == 0 )
		{
			iCacheID_a = Comm.listRelObjects( this.getObjectType(), this.getCacheID(),
				TYPE_DATAOBJ );
		}
		else
		{
			iCacheID_a = Comm.listRelObjects( this.getObjectType(), this.getCacheID(),
				TYPE_DATAOBJ, "TYPE", sType );
		}

		int iLen = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
		final int SORT_NAME = 2;
		iCacheID_a = Util.sort( Comm, TYPE_DATAOBJ, iCacheID_a,
			SORT_NAME, true );

		DataObjIfc[] results = new DataObjIfc[ iLen ];
		for ( int i = 0; i < iLen; i++ )
		{
			results[ i ] = ( DataObjIfc ) Comm.getObject( TYPE_DATAOBJ, iCacheID_a[ i ] );
			results[ i ].setUtil( m_util );
		}
		return results;
	}


	/**
	 * Relation-based file lookup, mirroring getPublishedDataObjs; it always returns an array.
	 */
	public FileIfc[] getPublishedFiles( String sType )
	{
		int TYPE_FILE = Comm.getObjTypeID( File.getObjectTypeName() );
		int[] iCacheID_a = null;
		if ( sType == null || sType.length() == 0 )
		{
			iCacheID_a = Comm.listRelObjects( this.getObjectType(), this.getCacheID(),
				TYPE_FILE );
		}
		else
		{
			iCacheID_a = Comm.listRelObjects( this.getObjectType(), this.getCacheID(),
				TYPE_FILE, "TYPE", sType );
		}

		int iLen = ( iCacheID_a == null ) ? 0 : iCacheID_a.length;
		final int SORT_NAME = 2;
		iCacheID_a = Util.sort( Comm, TYPE_FILE, iCacheID_a,
			SORT_NAME, true );

		FileIfc[] results = new FileIfc[ iLen ];
		for ( int i = 0; i < iLen; i++ )
		{
			results[ i ] = ( FileIfc ) Comm.getObject( TYPE_FILE, iCacheID_a[ i ] );
			results[ i ].setUtil( m_util );
		}
		return results;
	}


	/**
	 * Combines the related and the owned data objects of a type and sorts them together; an object
	 * that is both owned and related can appear twice, depending on Util.mergeArrays.
	 */
	public DataObjIfc[] getDataObjs( String sType )
	{
		DataObjIfc[] published_a = getPublishedDataObjs( sType );
		DataObjIfc[] owned_a = getOwnedDataObjs( sType );

   		int iNum = ( published_a == null )
			? 0
			: published_a.length;
   		int iNum1 = ( owned_a == null )
			? 0
			: owned_a.length;
		JalvofenObjectIfc[] all_a = Util.mergeArrays( published_a,
			0, iNum,
			owned_a,
			0, iNum1 );
   		iNum = ( all_a == null )
			? 0
			: all_a.length;
        JalvofenObjectIfc[] sortedObjs_a = Util.sort( all_a, 0, true );
		DataObjIfc[] sortedDataObjs_a = new DataObjIfc[ iNum ];
		for ( int i = 0; i < iNum; i++ )
		{
 			sortedDataObjs_a[ i ] = ( DataObjIfc )sortedObjs_a[ i ];
   		}
   		return sortedDataObjs_a;
	}
	
	public FileIfc[] getFiles( String sType )
	{
		FileIfc[] published_a = getPublishedFiles( sType );
		FileIfc[] owned_a = getOwnedFiles( sType );

        // Both helpers always return an array, so their lengths can be read here without a null
        // check.
        JalvofenObjectIfc[] all_a = Util.mergeArrays( published_a, 0, published_a.length,
			owned_a, 0, owned_a.length );
   		int iNum = ( all_a == null )
			? 0
			: all_a.length;
 		FileIfc[] sortedFiles_a = new FileIfc[ iNum ];
        JalvofenObjectIfc[] sortedObjs_a = Util.sort( all_a,
			0, true );
		for ( int i = 0; i < iNum; i++ )
		{
			sortedFiles_a[ i ] = ( FileIfc )sortedObjs_a[ i ];
   		}
   		return sortedFiles_a;
	}


	/**
	 * Stores Util.encrypt's output, not the plain text, as RPPASSWD; getPassword returns that
	 * stored form. Resetting the password date afterwards ties the expiry check to this change.
	 */
	public void setPassword( String sPassword )
	{
	    String sEPassword = Util.encrypt( sPassword );

		setProperty( "RPPASSWD", sEPassword );
		updatePasswdCreatedTime();
 	}


	public void setFullName( String sFullName )
	{
		setProperty( "CONTENT", sFullName );

        Comm.setTime(otype_id, m_cid, 1, 0L);

	}


 	/**
 	 * Attaches an object to the user in a way that depends on its kind: a group adds this user to
 	 * itself; a folder goes under the user's root folder, which is created when missing; an
 	 * application gets a user relation with a null attribute. Null and other kinds are ignored.
 	 */
 	public void add( JalvofenObjectIfc object )
	{
		if ( object == null )
		{
			return;
		}
		if ( object instanceof GroupIfc )
		{
			(( GroupIfc )object).add( this );
		}
		else if ( object instanceof FolderIfc )
		{
			Folder folder = ( Folder )object;
		    FolderIfc root = createRoot();
			root.add( folder );
		}
		else if ( object instanceof ApplicationIfc )
		{
			Comm.setAttribute( getObjectType(), this.getCacheID(),
				object.getObjectType(),
				( ( JalvofenObject )object ).getCacheID(), null, true );
		}
    }


    /**
     * Returns the existing root folder or creates one. A new root gets the user's name and the "f"
     * type that getRoot filters on, is parented to the user and committed at once, so a later
     * getRoot call finds it.
     */
    public FolderIfc createRoot()
	{
		FolderIfc rootCat = getRoot();
		if ( rootCat == null )
		{
			int TYPE_USER = Comm.getObjTypeID( getObjectTypeName() );
			int TYPE_FOLDER = Comm.getObjTypeID( Folder.getObjectTypeName() );
			String[] sRootValues_a = {
				null, getName(), null, "0", "0", "0", "-1", null, "0", "f"};
			int iRoot = Comm.createObject( TYPE_FOLDER, sRootValues_a, true );
			Comm.setParent( TYPE_FOLDER, iRoot, TYPE_USER, getCacheID() );
			Comm.commitAll();
			rootCat = ( FolderIfc )Comm.getObject( TYPE_FOLDER, iRoot );
			rootCat.setUtil( m_util );
		}
		return rootCat;
	}



	/**
	 * Builds one level of the default folder tree from the links preferences and recurses into
	 * each new sub-folder. Keys are prefixed with the entry name, so the root reads "numFiles",
	 * "file0", "folder0" and its first sub-folder reads "folder0.numFiles", "folder0.file0",
	 * "folder0.folder1". Each folder it creates is recorded in folderHash under its entry name,
	 * with the root under "Root".
	 */
	private void createSubFoldersAndFiles( FolderIfc folder,
	                                       String sEntryName, Hashtable folderHash )
	{
	    if ( sEntryName.length() == 0 )
        	folderHash.put( "Root", folder );
        else
			folderHash.put( sEntryName, folder );
		Properties linksPrefs = m_util.getLinksPrefs();
		FileFactory fileFactory = (FileFactory)m_util.getFactory( "FILE" );
		PublishingManager pManager = m_util.getPublishingManager();
		String sIndex;
		String sEntry;
		String sFileID;
		// Root entries have no prefix; all other entries use "name." as their prefix.
		String sPrefix = ( sEntryName == null || sEntryName.length( ) == 0 ) ? "" : sEntryName + ".";
		String sNumFiles = null;
		if ( sEntryName == null || sEntryName.length( ) == 0 )
			sNumFiles = linksPrefs.getProperty( "numFiles" );
		else
			sNumFiles = linksPrefs.getProperty( sEntryName + ".numFiles" );

		if ( sNumFiles != null )
		{
			try
			{
				int iNumFiles = Integer.parseInt( sNumFiles );
				FileIfc file;
				// A non-numeric file count, caught by the outer handler, skips the whole file
				// section, while a bad single id only skips itself.
				for ( int j = 0; j < iNumFiles; j++ )
			  	{
					// A missing or non-numeric file id throws NumberFormatException and is logged
					// for that entry alone; the remaining ids are still processed.
					sFileID = linksPrefs.getProperty( sPrefix + "file" + j );
					try
					{
						long lFileID = Long.parseLong( sFileID );
						file = ( FileIfc )fileFactory.get( lFileID );
						if ( file != null )
						{
							// Each referenced file is published to this user with "rw", given
							// published date 1, and added to the folder with "rwp".
							pManager.publish( file, this, AccessRights.deSerialize( "rw" ) );
							pManager.setPublishedDate( file, this, 1 );
    						folder.add( file, "rwp" );
						}
					}
					catch( NumberFormatException ne )
					{
						ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
								APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_File_ID_in_invalid_format_colon" ) +
	 							" " + sEntryName +
								APUTResourceBundle.getString( ".file" ) + j +
								APUTResourceBundle.getString( "equals" ) +
								sFileID );
					}
				}
			}
			catch( NumberFormatException ne )
			{
				ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
						APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_Number_of_files_in_invalid_format_colon" ) +
						" " + sNumFiles); 
			}
		}

		String sNumLinks = null;
		if ( sEntryName == null || sEntryName.length() == 0 )
			sNumLinks = linksPrefs.getProperty( "numLinks" );
		else
			sNumLinks = linksPrefs.getProperty( sEntryName + ".numLinks" );

		if ( sNumLinks != null )
		{
			try
			{
				int iNumLinks = Integer.parseInt( sNumLinks );
				for ( int j = 0; j < iNumLinks; j++ )
				{
					sEntry = linksPrefs.getProperty( sPrefix + "link" + j );
					// Entries are parsed as "name;description;target". Entries with fewer than two
					// ';' are skipped silently, and any further ';' stay in the target. Example:
					// "Help;Guides;a;b" gives name "Help", description "Guides" and PATH "a;b".
					int index = ( sEntry == null ) ? -1 : sEntry.indexOf( ENTRY_DELIMITER );
					String sLnkName, sLnkDesc, sLnkUrl;
					if ( index != -1 )
					{
						sLnkName = sEntry.substring( 0, index );
						sEntry = sEntry.substring( index+1 );
						index = sEntry.indexOf( ENTRY_DELIMITER );
						if( index != -1 )
						{
							sLnkDesc = sEntry.substring( 0, index );
							sLnkUrl = sEntry.substring( index+1 );
							// The third value records the kind of link ("url" here, "jurl" and
							// "durl" in the next two sections), and the user's name is stored with
							// it.
							String[] sLinkValues_a = { sLnkName, sLnkDesc, "url",
								null, null, getName(), null, null,  };
							// Link files are created without a publish step, unlike the id-based
							// files above, and are added to the folder with "rwd".
							FileIfc file = ( FileIfc )fileFactory.create( sLinkValues_a, false );
							file.setProperty( "PATH", sLnkUrl );
							folder.add( file, "rwd" );
						}
					}
				}
			}
			catch( NumberFormatException ne )
			{
				ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
						 APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_Number_of_links_in_invalid_format_colon" ) +
    					" " + sNumLinks);

			}
		}

		String sNumJurls = null;
		if ( sEntryName == null || sEntryName.length() == 0 )
			sNumJurls = linksPrefs.getProperty( "numJURL" );
		else
			sNumJurls = linksPrefs.getProperty( sEntryName + ".numJURL" );

		if ( sNumJurls != null )
		{
			try
			{
				// Same parsing as the link section, reading "numJURL" and "jurl<j>" keys and
				// creating "jurl" entries.
				int iNumLinks = Integer.parseInt( sNumJurls );
				for ( int j = 0; j < iNumLinks; j++ )
				{
					sEntry = linksPrefs.getProperty( sPrefix + "jurl" + j );
					int index = ( sEntry == null ) ? -1 : sEntry.indexOf( ENTRY_DELIMITER );
					String sLnkName, sLnkDesc, sLnkUrl;
					if ( index != -1 )
					{
						sLnkName = sEntry.substring( 0, index );
						sEntry = sEntry.substring( index+1 );
						index = sEntry.indexOf( ENTRY_DELIMITER );
						if( index != -1 )
						{
							sLnkDesc = sEntry.substring( 0, index );
							sLnkUrl = sEntry.substring( index+1 );
							String[] sLinkValues_a = { sLnkName, sLnkDesc, "jurl",
								null, null, getName(), null, null,  };
							FileIfc file = ( FileIfc )fileFactory.create( sLinkValues_a, false );
							file.setProperty( "PATH", sLnkUrl );
							folder.add( file, "rwd" );
						}
					}
				}
			}
			catch( NumberFormatException ne )
			{
				ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
						 APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_Number_of_links_in_invalid_format_colon" ) +
    					" " + sNumJurls);

			}
		}

		String sNumDurls = null;
		if ( sEntryName == null || sEntryName.length() == 0 )
			sNumDurls = linksPrefs.getProperty( "numDURL" );
		else
			sNumDurls = linksPrefs.getProperty( sEntryName + ".numDURL" );

		if ( sNumDurls != null )
		{
			try
			{
				// Same parsing again for "numDURL" and "durl<j>" keys, creating "durl" entries.
				int iNumLinks = Integer.parseInt( sNumDurls );
				for ( int j = 0; j < iNumLinks; j++ )
				{
					sEntry = linksPrefs.getProperty( sPrefix + "durl" + j );
					int index = ( sEntry == null ) ? -1 : sEntry.indexOf( ENTRY_DELIMITER );
					String sLnkName, sLnkDesc, sLnkUrl;
					if ( index != -1 )
					{
						sLnkName = sEntry.substring( 0, index );
						sEntry = sEntry.substring( index+1 );
						index = sEntry.indexOf( ENTRY_DELIMITER );
						if( index != -1 )
						{
							sLnkDesc = sEntry.substring( 0, index );
							sLnkUrl = sEntry.substring( index+1 );
							String[] sLinkValues_a = { sLnkName, sLnkDesc, "durl",
								null, null, getName(), null, null, };
							FileIfc file = ( FileIfc )fileFactory.create( sLinkValues_a, false );
							file.setProperty( "PATH", sLnkUrl );
							folder.add( file, "rwd" );
						}
					}
				}
			}
			catch( NumberFormatException ne )
			{
			 	ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
 						 APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_Number_of_links_in_invalid_format_colon" ) +
    					" " + sNumDurls);
			}
		}

		// A missing or bad folder count leaves 0, so no sub-folders are made at this level.
		int iNumFolders = 0;
        String sNumFolders = null;
		if ( sEntryName == null || sEntryName.length( ) == 0 )
   			sNumFolders = linksPrefs.getProperty( "numFolders" );
		else
			sNumFolders = linksPrefs.getProperty( sEntryName + ".numFolders" );
		if ( sNumFolders != null )
  		{
  			try
   			{
  				iNumFolders = Integer.parseInt( sNumFolders );
   			}
  			catch( NumberFormatException ne )
   			{
  				ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
						 APUTResourceBundle.getString( "createSubFoldersAndFiles()_-_Number_of_folders_in_invalid_format_colon" ) +
      					" " + sNumFolders);
  			}
		}

		int iUser = this.getCacheID( );
		int TYPE_USER = Comm.getObjTypeID( this.getObjectTypeName( ) );
		int TYPE_FOLDER = Comm.getObjTypeID( Folder.getObjectTypeName() );
		String sFolderName;
		String.valueOf( folder.getID( ) );
		int iDelimiter, iFolder, iFolderCID = ( ( JalvofenObject )folder ).getCacheID( );
		String sFolderDesc;
		FolderIfc subFolder;
		for ( int i = 0; i < iNumFolders; i++ )
		{
			// The sub-folder's own key becomes its entry name. Example: under the root, "folder2"
			// holds "Reports;Monthly", and that folder's children are read from keys starting with
			// "folder2.".
			if ( sEntryName == null || sEntryName.length( ) == 0 )
				sIndex = "folder" + i;
  			else
				sIndex = sEntryName + ".folder" + i;
  			sEntry = linksPrefs.getProperty( sIndex );
            if ( sEntry != null )
   			{
  				iDelimiter = sEntry.indexOf( ENTRY_DELIMITER );
  				if ( iDelimiter != -1 )
  				{
	   				sFolderName = sEntry.substring( 0, iDelimiter );
	   				sFolderDesc = sEntry.substring( iDelimiter + 1 );
  				}
  				else
  				{
	   				sFolderName = sEntry;
	   				sFolderDesc = null;
  				}

   				// A child with this name that already exists is left alone: nothing is added to it
   				// and it is not recorded in folderHash.
   				subFolder = folder.getChild( sFolderName );
   				if ( subFolder == null )
  				{
					String sCreateDate = "0";
	   				String sParentID = "-1";
					String sAttr = "0";
					String sType = "f";
 	   				String[] sSubFolderValues_a = { null, sFolderName,
 		   												sFolderDesc, sCreateDate,
						 								sCreateDate, sCreateDate,
						 								sParentID, "-1", sAttr, sType };
	   				// The new folder is parented both to the user and to the current folder, and
	   				// slot 1 is stamped before the object is loaded.
	   				iFolder = Comm.createObject( TYPE_FOLDER, sSubFolderValues_a, true );
	   				Comm.setParent( TYPE_FOLDER, iFolder, TYPE_USER, iUser );
	   				Comm.setParent( TYPE_FOLDER, iFolder, TYPE_FOLDER, iFolderCID );
	   				Comm.setTime(TYPE_FOLDER, iFolder, 1, 0L);

					subFolder = ( FolderIfc )Comm.getObject( TYPE_FOLDER, iFolder );
	   				subFolder.setUtil( m_util );
  					// Recursion only descends into folders created in this call, so preferences
  					// cannot refill an existing branch.
  					createSubFoldersAndFiles( subFolder, sIndex, folderHash );
  				}
  			}
  		}
	}


	/**
	 * Creates or finds the root, fills the tree from the links preferences, commits, and then
	 * processes folder aliases. For each folder recorded in folderHash it reads "<entry>.numAlias"
	 * and "<entry>.alias<i>" and asks each alias source to create a link to that folder. A final
	 * commit stores the links.
	 */
	public void createDefaultFolders()
	{
		FolderIfc rootCat = createRoot();

		Hashtable folderHash = new Hashtable( 10 );
        createSubFoldersAndFiles(rootCat, "", folderHash);
		Properties linksPrefs = m_util.getLinksPrefs();

		// The first commit comes before the alias pass, so numeric aliases fetched through the
		// factory can refer to folders created above.
		m_util.commitAll();

		Enumeration e = folderHash.keys();
		while ( e.hasMoreElements() )
		{
			FolderIfc linkFromFolder;
		    String sEntryName = ( String )e.nextElement();
		    FolderIfc folder = ( FolderIfc )folderHash.get( sEntryName );

			// Root aliases use the key "Root.numAlias" because the root is recorded under "Root"
			// in folderHash.
			String sAliasNumEntryName = sEntryName + ".numAlias";
			String sAliasNum = ( String )linksPrefs.get( sAliasNumEntryName );
			if ( sAliasNum != null )
			{
				int iAliasNum = 0;
				try
				{
					iAliasNum = Integer.parseInt( sAliasNum );
				}
				catch ( NumberFormatException ne )
			  	{
				 	ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
							 APUTResourceBundle.getString( "createDefaultFolders()_-_Number_of_alias_in_invalid_format_colon" ) +
							 " " + sAliasNum);
				  	// A non-numeric alias count skips only this folder's aliases; the remaining
				  	// folders are still processed.
				  	continue;
				}

				for ( int i = 0; i < iAliasNum; i++ )
				{
					linkFromFolder = null;

					String sAliasEntryName = sEntryName + ".alias" + i;
					String sAliasEntry = ( String )linksPrefs.get( sAliasEntryName );
					if ( sAliasEntry != null )
					{
						// a numeric alias is a folder id, anything else names a folder created above
						try
						{
					  		// Example: "folder1.alias0=folder0" is not numeric, so the folder
					  		// recorded as "folder0" gets a link to folder1. "folder1.alias0=17"
					  		// instead loads the folder with id 17 through the FOLDER factory.
					  		int iFolder = Integer.parseInt( sAliasEntry );
				        	FolderFactory folderFactory = (FolderFactory)m_util.getFactory( "FOLDER" );
				    		linkFromFolder = (FolderIfc)folderFactory.get( iFolder );
						}
						catch( NumberFormatException ne )
						{
					  		linkFromFolder = ( FolderIfc )folderHash.get( sAliasEntry );
						}
					}
					// Unknown names and ids, and missing alias entries, are skipped without a log.
					if ( linkFromFolder != null )
					{
						linkFromFolder.createLink( folder );
					}
				}
			}
		}
		m_util.commitAll();
	}

	/**
	 * Returns the top-level folders named by the root-level "folder<i>" preferences, followed by
	 * the root folder itself, which is created if missing. Returns null when the folder count
	 * cannot be parsed.
	 */
	public FolderIfc[] getSpecialFolders()
	{
		Properties linksPrefs = m_util.getLinksPrefs();

		int TYPE_USER = Comm.getObjTypeID( this.getObjectTypeName( ) );
		int TYPE_FOLDER = Comm.getObjTypeID( Folder.getObjectTypeName() );
		FolderIfc rootCat = createRoot();
		int iRoot = ( ( Folder )rootCat ).getCacheID( );
		String sIDFolder = String.valueOf( Comm.getID( TYPE_FOLDER, iRoot ) );

    	String sNumFolders = linksPrefs.getProperty( "numFolders" );
    	int iNumFolders = 0;
    	if ( sNumFolders != null )
    	{
    		try
    	 	{
        		iNumFolders = Integer.parseInt( sNumFolders );
    	  	}
           	catch( NumberFormatException ne )
           	{
               ClntLog.LOG.infoLog( 0, "jalvofen.api.User",
						                        APUTResourceBundle.getString( "getSpecialFolders()_-_Number_of_folders_in_invalid_format_colon" ) +
							                    " " + sNumFolders );
            	return null;
    	  	}
		}

		boolean bNeedToTrim = false;
		// One extra slot holds the root at the end, so the array is one longer than the number of
		// configured folders.
		FolderIfc[] folders_a = new FolderIfc[ iNumFolders + 1 ];
		for ( int i = 0; i < iNumFolders; i++ )
		{
			String sIndex = "folder" + i;
			String sEntry = linksPrefs.getProperty( sIndex );
            if ( sEntry != null )
   			{
    			int iDelimiter = sEntry.indexOf( ENTRY_DELIMITER );
				String sFolderName, sFolderDesc;
    			if ( iDelimiter != -1 )
    			{
	   				sFolderName = sEntry.substring( 0, iDelimiter );
	   				sFolderDesc = sEntry.substring( iDelimiter + 1 );
    			}
    			else
    			{
	   				sFolderName = sEntry;
	   				sFolderDesc = null;
    			}

				// Folders are looked up by name among the existing top-level folders; a missing
				// entry or folder leaves its slot null and sets bNeedToTrim.
				Folder folder = this.getFolder( sFolderName );
				if ( folder == null )
				{
					bNeedToTrim = true;
				}
				else
				{
					folders_a[ i ] = folder;
				}
			}
			else
				bNeedToTrim = true;
		}
		folders_a[ iNumFolders ] = rootCat;
		if ( bNeedToTrim )
		{
			// The array goes through Util.trimArray only when a slot was left empty, and the
			// result is copied back into a FolderIfc array.
			JalvofenObjectIfc[] trimmed_a = Util.trimArray( folders_a );
			int iNum = ( trimmed_a == null ) ? 0 : trimmed_a.length;
			folders_a = new FolderIfc[ iNum ];
			for ( int i = 0; i < iNum; i++ )
			{
				folders_a[ i ] = ( FolderIfc )trimmed_a[ i ];
			}
		}
		return folders_a;
	}

    public void remove(JalvofenObjectIfc object )
	{
		Comm.deleteRelation( getObjectType(), this.getCacheID(),
			object.getObjectType(), ( ( JalvofenObject )object ).getCacheID( ) );
    }

    protected static String getObjectTypeName() { return "RPUSER";}

	String getVarObjectTypeName() { return getObjectTypeName( ); }

	protected String getImageName() { return "user"; }

	public boolean isDefaultGroup( GroupIfc group )
	{
		return isDefaultGroup( group, false );
	}

	public boolean isForcedDefaultGroup( GroupIfc group )
	{
		return isDefaultGroup( group, true );
	}

	/**
	 * Reads the user–group relation attribute: 'f' marks a forced default and 'd' a plain default.
	 * With bForced false, either letter counts; with bForced true, only 'f' does. Roles and null
	 * never qualify.
	 */
	private boolean isDefaultGroup( GroupIfc group, boolean bForced )
	{
		if ( group == null || group instanceof RoleIfc  )
			return false;

		int TYPE_USER = Comm.getObjTypeID( getObjectTypeName() );
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		String sAttr = Comm.getAttribute( TYPE_USER, this.getCacheID(), TYPE_GROUP,
			( ( JalvofenObject )group ).getCacheID() );
		if ( sAttr == null || sAttr.length() == 0 ) {
			return false;
		} else {
			// 'd' marks the default group, 'f' the forced default group
			return ( !bForced && ( sAttr.indexOf( 'd' ) != -1 ) ||
				( sAttr.indexOf( 'f' ) != -1) );
		}
	}


	 public void setDefaultGroup( GroupIfc group )
	 {
		setDefaultGroup(group, false );
	 }


	 /**
	  * Moves the default mark to the given group. The first 'd' on the old default group's
	  * attribute is removed, or if it has none, the first 'f'; then 'f' (bForce) or 'd' is
	  * appended to the new group's attribute. Example: old attribute "ghuvopd" becomes "ghuvop".
	  */
	 public void setDefaultGroup( GroupIfc group, boolean bForce )
	 {
		char chPrivilege = bForce ? 'f' : 'd';
		int TYPE_USER = Comm.getObjTypeID( getObjectTypeName() );
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );

		// The old mark is cleared before the new group is checked. A null group, or one the user
		// is not related to, therefore leaves the user with no default group.
		GroupIfc oldGroup = getDefaultGroup();
		if ( oldGroup != null )
		{
			int iOldDflt = ( ( JalvofenObject )oldGroup ).getCacheID( );
			if ( iOldDflt >= 0 )
			{
				String sOldAttr = Comm.getAttribute( TYPE_USER,
					this.getCacheID( ), TYPE_GROUP, iOldDflt );
				// getDefaultGroup only returns a group whose attribute holds 'd' or 'f', so one of
				// the two lookups finds a position here.
				int i = sOldAttr.indexOf( 'd' );
				if ( i == -1 )
					i = sOldAttr.indexOf( 'f' );

				String sAttr = sOldAttr.substring( 0, i );
				if ( ( i+1 ) < sOldAttr.length() )
					sAttr += sOldAttr.substring( i+1 );
				Comm.setAttribute( TYPE_USER, this.getCacheID(), TYPE_GROUP,
					iOldDflt, sAttr, false );
			}
		}
		if ( group != null )
		{
			int iGroup = ( ( JalvofenObject )group ).getCacheID();
			String sAttr = Comm.getAttribute( TYPE_USER, this.getCacheID(),
				TYPE_GROUP, iGroup );
			if ( !Comm.isRelated( TYPE_USER, this.getCacheID(), TYPE_GROUP, iGroup ) )
			{
				return;
		 	}
			// Setting the same group again first strips its mark and then appends the new one.
			// Example: "ghuvopd" with bForce becomes "ghuvopf".
			sAttr = ( sAttr == null ? "" : sAttr ) + chPrivilege;
			Comm.setAttribute( TYPE_USER, this.getCacheID(), TYPE_GROUP, iGroup,
				sAttr, false );
		}
	}


	public GroupIfc getDefaultGroup()
	{
		return getDefaultGroup( false );
	}

	/**
	 * Scans the user's ordinary groups in Comm's order and stops at the first whose attribute
	 * holds 'd' or 'f'. With bForcedOnly, that group is returned only when it has no 'd';
	 * otherwise the result is null, even if a later group is forced.
	 */
	public GroupIfc getDefaultGroup( boolean bForcedOnly )
	{
		int TYPE_USER = Comm.getObjTypeID( getObjectTypeName() );
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		int[] iGroups_a = Comm.listRelObjects( TYPE_USER, this.getCacheID(),
			TYPE_GROUP, "TYPE", "g" );
		int n = ( iGroups_a == null ) ? 0 : iGroups_a.length;
		int iGroup = -1;
		String sAttr = null;
		for ( int i = 0; i < n; i++ )
		{
			sAttr = Comm.getAttribute( TYPE_USER, this.getCacheID(), TYPE_GROUP,
				iGroups_a[ i ] );

			if ( sAttr != null && ( ( sAttr.indexOf( 'd' )
				>= 0 ) || ( sAttr.indexOf( 'f' ) >= 0 ) ) )
			{
		  		if ( !bForcedOnly || sAttr.indexOf( 'd' ) < 0 )
				{
				  	iGroup = iGroups_a[ i ];
				}
				break;
			}
		}

		GroupIfc grp = null;
		if ( iGroup != -1 )
		{
			int iGroupObjType = Comm.getObjTypeID( Group.getObjectTypeName() );
			grp = ( GroupIfc )Comm.getObject( iGroupObjType, iGroup );
			grp.setUtil( m_util );
		}
		return grp;
	}

	/**
	 * Rewrites the user's privileges on a group it belongs to. Admin gets "ghuvop", with "d"
	 * appended when this is the default group; non-admin keeps only "d" on the default group and
	 * otherwise passes null to deSerialize. Calls for groups the user is not in are ignored.
	 */
	public void setGroupAdmin( Group group, boolean bAdmin )
	{
		if ( group != null && isInGroup( group ) )
		{
			GroupIfc defaultGrp = getDefaultGroup();
			boolean bIsDefaultGroup = defaultGrp != null &&
				defaultGrp.equals( group );
			String sAttr = null;
			if ( bAdmin )
			{
				 sAttr = bIsDefaultGroup ? "ghuvopd" :
					"ghuvop";
			}
			else if ( bIsDefaultGroup )
			{
				sAttr =  "d";
			}
			AdminPrivileges adminPrivilege = AdminPrivileges.deSerialize( sAttr );
			AttributeManager arManager = m_util.getAttributeManager();
			arManager.setAttribute( this, group, adminPrivilege );
		}
	}

	public FolderIfc[] getFoldersContainingFile( FileIfc file )
	{
		if ( file == null )
		{
		  	return null;
		}
		FolderIfc root = getRoot();
		if ( root == null )
		{
			return null;
		}
		return ( ( Folder )root ).getSubFoldersContainingFile( file);
	}


	/**
	 * A group counts as administered when the serialized attribute contains any of the letters g,
	 * h, u, v, o or p, which are the letters setGroupAdmin grants.
	 */
	public boolean isGroupAdmin( GroupIfc group )
	{
		if ( group == null )
		{
			return false;
		}
		AttributeManager arManager = m_util.getAttributeManager();
		AttributeIfc rights = arManager.getAttribute( this, group );
		String sAttr = rights.serialize();

		return ( ( sAttr != null ) && ( sAttr.indexOf( "g" ) >=0 ||
			sAttr.indexOf( "h" ) >=0 ||
			sAttr.indexOf( "u" ) >=0 ||
			sAttr.indexOf( "v" ) >=0 ||
			sAttr.indexOf( "o" ) >=0 ||
			sAttr.indexOf( "p" ) >=0 ) );
	}


	public boolean isInGroup( GroupIfc group )
	{
		return isInGroup( group, false );
	}

	/**
	 * Returns true when the user is directly related to the group. With bResolveGroup it also
	 * checks, recursively, each group returned by group.getParentGroups(true), so membership of
	 * any of those groups also counts.
	 */
	public boolean isInGroup( GroupIfc group, boolean bResolveGroup )
	{
		if ( group == null )
		{
			return false;
		}

		int TYPE_USER = Comm.getObjTypeID( this.getObjectTypeName() );
		int TYPE_GROUP = Comm.getObjTypeID( Group.getObjectTypeName() );
		int iID = getCacheID();
		int iGroup = ( ( JalvofenObject )group ).getCacheID();
		boolean bDirectIn = Comm.isRelated( TYPE_USER, iID, TYPE_GROUP, iGroup );
		if ( bDirectIn )
		{
			return true;
		}

		if ( !bResolveGroup )
		{
			return false;
		}
		GroupIfc[] grps_a = group.getParentGroups( true );
		int iNum = ( grps_a == null ) ? 0 : grps_a.length;
		for ( int i = 0; i < iNum; i++ )
		{
			if ( isInGroup( grps_a[ i ], true ) )
			{
				return true;
			}
		}
		return false;
	}


	 /**
	  * Compares the role with equals against getRoles(bResolveGroup), so with the flag set roles
	  * inherited through groups count too.
	  */
	 public boolean isInRole( RoleIfc role, boolean bResolveGroup )
	 {
		if ( role == null )
        	return false;

		RoleIfc[] roles_a = this.getRoles( bResolveGroup );
		int iNum = ( roles_a == null )
				   ? 0
				   : roles_a.length;
		for ( int i = 0; i < iNum; i ++ )
		{
				 if ( role.equals( roles_a[ i ] ) )
						return true;
			}
		return false;
	}

	/**
	 * Example: for user "u1" this is Util.REPHOME + "u1" + the platform separator, and
	 * getPropFullName appends "u1.pref".
	 */
	public String getPropDir()
	{
		return new StringBuffer().append( Util.REPHOME ).append( getName() ).append( java.io.File.separator ).toString();
	}
	public String getPropFileName()
	{
		return new StringBuffer().append( getName() ).append( ".pref" ).toString();
	}

	public String getPropFullName()
	{
		return new StringBuffer().append( getPropDir() ).append( getPropFileName() ).toString();
	}

	/**
	 * Shared defaults file directly under Util.REPHOME, outside any user's directory.
	 */
	public String getDefaultPropFileName()
	{
		return new StringBuffer().append( Util.REPHOME ).append( "DefaultUser.pref" ).toString();
	}

	protected boolean hasPropFile() { return true;  }

}
