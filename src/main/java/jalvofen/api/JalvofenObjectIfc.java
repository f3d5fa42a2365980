package jalvofen.api;

// An object of the repository (user, group, role, folder, file, channel, ...).
public interface JalvofenObjectIfc
{
	int getObjectType();

	long getID();

	String getName();

	String getDescription();

	String getProperty( String sName );

	void setProperty( String sName, String sValue );

	void setUtil( Util util );
}
