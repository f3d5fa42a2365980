package jalvofen.portalapi;

/**
* What a portal offers the portlets it loads: the information server session of
* the user it serves, the Jalvofen path (the information server's home, which holds
* server/infosrv.properties) and the stream its answer to the user is written to.
*/
public interface PortalIfc
{
	public String getSession();

	public String getJalvofenPath();

	public java.io.OutputStream getOutputStream();
}
