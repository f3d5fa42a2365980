package jalvofen.portalapi;

import java.util.Hashtable;

import jalvofen.api.JalvofenObjectIfc;

/**
* A portlet as a portal loads it: init once, events, its URL for an object,
* and handleService for each request (the query table maps a name to its String[] values).
*/
public interface PortletIfc
{
	public void init(PortalIfc portal);

	public void notifyEvent(PortalIfc portal, int iEvent);

	public String getURL(JalvofenObjectIfc vobj);

	public byte[] handleService(PortalIfc portal, Hashtable htQuery);
}
