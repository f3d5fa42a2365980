/*
 * Gives a user's password, full name, IP, password times and expiry.
 */
package jalvofen.api;

// A portal user.
public interface UserIfc extends AgentIfc
{
	String getPassword();

	String getFullName();

	String getIP();

	long getPasswdCreatedTime();

	long getPasswdLifeTime();

	boolean passwordExpired();
}
