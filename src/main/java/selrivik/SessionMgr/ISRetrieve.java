/*
 * Turns a portal query table into a target URL and query suffix, then hands them to an ISSQLAgent.
 * handleService checks keys in a fixed order ("callback" with "Original_Query", then "fileInfo",
 * then "url", then "a" with "o"). It takes the CGI name from the resulting URL. One agent per
 * instance is created on the first request and then reused, with only its CGI type changed. The
 * static InfoHome is read once from the portal path and shared by every instance.
 */
package selrivik.SessionMgr;

import selrivik.CommonUtil.Utility;

import java.io.BufferedInputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Hashtable;

import jalvofen.api.Util;
import jalvofen.api.JalvofenObjectIfc;
import jalvofen.portalapi.PortalIfc;
import jalvofen.portalapi.PortletIfc;

public class ISRetrieve implements PortletIfc
{
	static final int BUFFERSIZE = 16384;
	/**
	 * Output from log is dropped while this is null.
	 */
	static java.io.PrintWriter PW = null;
	/**
	 * Static, so the first handleService call on any instance fixes it for all.
	 */
	static String InfoHome = null;
	static String Cartridge = null;
	String PSID = "";
	String pdfURL = null;
	PortalIfc Portal = null;
	ISSQLAgent Agent = null;

	public void log(String msg)
	{
		if (PW != null)
		{
			PW.println(msg);
			PW.flush();
		}
	}

	public void init(PortalIfc portal)
	{

	}

	public void notifyEvent(PortalIfc portal, int iEvent)
	{

	}

	public String getURL(JalvofenObjectIfc vobj)
	{

		// The same fixed address is returned whatever object is passed.
		return "http://localhost/server/InfoServlet";
	}

	/**
	* get the cgi name such as / url / TT / upfile etc. from the full url name in case
	* we have to handle it differently.
	*/
	public String getCGIName(String url)
	{
		int queryIndex, slashIndex;
		if ((queryIndex = url.indexOf('?')) < 0)
			return null;
		if ((slashIndex = url.lastIndexOf('/', queryIndex)) < 0)
			return null;
		return url.substring(slashIndex + 1, queryIndex);
	}

	public byte[] handleService(PortalIfc portal, Hashtable htQuery)
	{
		String suffix = null;
		java.io.BufferedInputStream bis = null;
		String url;
		PSID = portal.getSession();
		if (InfoHome == null)
			InfoHome = portal.getJalvofenPath().trim();
		try
		{
			// Key precedence: callback, then fileInfo, then url, then a/o.
			String[] values = (String[]) htQuery.get("callback");
			if (values != null)
			{
				values = (String[]) htQuery.get("Original_Query");
				url = URLDecoder.decode(values[0]);
				// Adding 9 skips "callback" plus one separator. For "a=1&callback=/x/TT?b=2" with
				// the leading part kept, the url becomes "/x/TT?b=2&a=1&".
				int index = url.indexOf("callback");
				if (Util.getInstance().isWindowUTF8())
				{
					if (index > 0)
						url = url.substring(index + 9) + "&" + url.substring(0, index);
					else
						url = url.substring(index + 9);
				}
				else
				{
					// Outside UTF-8 mode, the leading part is moved to the end only for URLs
					// starting with "$axis2" or "$numvaxes"; otherwise it is discarded.
					if ((index > 0) && (url.startsWith("$axis2") || url.startsWith("$numvaxes")))
					{
						url = url.substring(index + 9) + "&" + url.substring(0, index);
					}
					else
					{
						url = url.substring(index + 9);
					}
				}

				// With no '?', indexOf gives -1, so the suffix is the whole url.
				index = url.indexOf('?');
				suffix = url.substring(index + 1);
			}
			else
			{
				values = (String[]) htQuery.get("fileInfo");
				if (values != null)
				{
					// The fixed "/fileinfo?" makes getCGIName return "fileinfo", and the raw value
					// becomes the suffix.
					url = "/fileinfo?";
					suffix = values[0];
				}
				else
				{
					values = (String[]) htQuery.get("url");
					if (values == null)
					{
						values = (String[]) htQuery.get("a");
						int index;
						String prefix;
						// Only the last path segment of "a" is used, and only when its slash is
						// past the first character.
						if ( (index = values[0].lastIndexOf('/')) > 0)
							prefix = values[0].substring(index + 1);
						else
							prefix = values[0];
						values = (String[]) htQuery.get("o");
						suffix = values[0];
						url = Utility.debugStr(prefix) + "?" + suffix;
					}
					else
					{
						url = values[0];

						int index;
						// the full URL may consist of dynamic tag part as $xxxxx
						// such as extract URL, we handle it differently
						if ( (index = url.indexOf('$')) > 0)
						{
							suffix = url.substring(index + 1);
							url = url.substring(0, index);
							url = Utility.debugStr(url);
						}
						else
						{
							// The first ".csv" and everything after it are cut off.
							if ( (index = url.indexOf(".csv")) > 0)
							{
								url = url.substring(0, index);
							}
							url = Utility.debugStr(url);
							// Decoding happens only when a '%' appears past the first character.
							if (url.indexOf("%") > 0)
								url = java.net.URLDecoder.decode(url);
							index = url.indexOf('?');
							suffix = url.substring(index + 1);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, such as a missing key giving a null array, ends here without touching
			// the agent.
			return "Portal Error: Unable to retrieve URL".getBytes();
		}

		String cgiName = getCGIName(url);

		if (Agent == null)
			Agent = new ISSQLAgent(portal, InfoHome, cgiName);
		else
			Agent.setCGIType(cgiName);
		// An empty array signals success; on failure the caller gets the agent's error bytes.
		if (Agent.process(suffix) == true)
			return new byte[0];
		else
			return Agent.getEmsg();
	}
}
