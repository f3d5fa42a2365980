package com.jalvofen.infra.webclient.client;

import com.jalvofen.infra.shared.vjobj.VJExceptionMessage;
import com.jalvofen.infra.shared.vjobj.VJObj;
import com.jalvofen.infra.shared.vjobj.VJSession;
import com.jalvofen.infra.util.UrlUtil;

import selrivik.SessionMgr.ISSession;
import selrivik.servlets.custintgrfwk.JalvofenSessionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Runs a cartridge of the information server in the page's Jalvofen session:
 * a request to the web app's own InfoServlet with cartridge=&lt;class&gt;, whose
 * answer is the serialized VJObj the cartridge made. getUrl() is the same
 * request for a browser to follow (the cartridge then answers the file itself).
 */
public class ExecClient
{
	/** Asks the cartridge for its result as a serialized VJObj. */
	public static final String VJOBJ_PARAM = "VJOBJ";

	/**
	 * May be null; getSession then takes the session id from the request alone.
	 */
	HttpSession hSession;
	HttpServletRequest req;
	String className;
	/**
	 * Insertion order is kept, so getUrl writes parameters in the order they were first set;
	 * setting a name again replaces its value in place.
	 */
	Map params = new LinkedHashMap();

	public ExecClient()
	{
	}

	public void setHttpSession(HttpSession hSession)
	{
		this.hSession = hSession;
	}

	public void setHttpServletRequest(HttpServletRequest req)
	{
		this.req = req;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * Same field as setClassName; either name may be used.
	 */
	public void setCartridge(String className)
	{
		this.className = className;
	}

	/** Sets a parameter of the cartridge; a null value is left out. */
	public void setParameter(String name, String value)
	{
		if (value != null)
			params.put(name, value);
	}

	/** The page's Jalvofen session: the one in the HttpSession, else the request's ISSessionID. */
	public VJSession getSession()
	{
		// With no HttpSession, or no Jalvofen session in it, the request's ISSessionID is used
		// instead.
		ISSession se = hSession == null ? null : JalvofenSessionUtils.getJalvofenSession(hSession);
		return new VJSession(se != null ? se.getId() : JalvofenSessionUtils.getJalvofenSessionId(req));
	}

	/** The request that runs the cartridge, as a URL a browser can follow. */
	public String getUrl() throws IOException
	{
		StringBuffer url = new StringBuffer(req.getContextPath() + UrlUtil.getRootServletUrl());
		url.append("?cartridge=").append(URLEncoder.encode(className, "UTF-8"));
		for (Iterator it = params.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry p = (Map.Entry) it.next();
			// An ISSessionID parameter is dropped in any letter case, so the URL carries only the
			// session's own id, added once at the end.
			if (!"ISSessionID".equalsIgnoreCase((String) p.getKey()))
				url.append('&').append(URLEncoder.encode((String) p.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode((String) p.getValue(), "UTF-8"));
		}
		String sid = getSession().getId();
		if (sid != null)
			url.append("&ISSessionID=").append(URLEncoder.encode(sid, "UTF-8"));
		return url.toString();
	}

	/**
	 * Runs the cartridge; an answer that is not a VJObj (a time-out or error
	 * page of InfoServlet) comes back as a VJExceptionMessage holding its text.
	 */
	public VJObj exec(Object unused) throws IOException
	{
		// Goes to this server's own local address and port with the request's scheme, not to the
		// host name the browser used.
		URL url = new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(),
				getUrl() + "&" + VJOBJ_PARAM + "=true");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Codes of 400 and up are read from the error stream, which may be null; the body is then
		// empty.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] buf = new byte[4096];
			try
			{
				for (int n; (n = in.read(buf)) > 0;)
					bytes.write(buf, 0, n);
			}
			finally
			{
				in.close();
			}
		}
		byte[] body = bytes.toByteArray();
		// 0xAC 0xED are the first two bytes of every Java serialization stream; anything else,
		// including an empty body, is taken as text.
		if (body.length < 2 || (body[0] & 0xff) != 0xac || (body[1] & 0xff) != 0xed)
			return new VJExceptionMessage(new String(body, "UTF-8"));
		ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(body));
		try
		{
			return (VJObj) oin.readObject();
		}
		catch (ClassNotFoundException e)
		{
			// Wrapped so callers handle only IOException.
			throw new IOException(e.toString());
		}
	}

}
