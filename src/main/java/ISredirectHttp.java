/*
 * Relays a page from this same server. The target URL comes from the path info or the query
 * string, and it is accepted only when its authority equals the request's Host header. The page is
 * then fetched again on the local address and port the request came in on, and its body is
 * streamed back with the fetched content type and length.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A ISredirectHttp servlet
 */

public class ISredirectHttp extends HttpServlet {

    public void service(HttpServletRequest request, 
    			HttpServletResponse response)
		throws ServletException,
		        IOException {
    	// send HTML page back
    	String query_str = null;
    	String pathInfo;
    	if ((pathInfo = request.getPathInfo()) != null) {
    	    String qs;
    	    if ((qs = request.getQueryString()) != null)
    		query_str = pathInfo.substring(1) + '?' + qs;
    	    else
    		query_str = pathInfo.substring(1);
    	} else {
    	    String qs;
    	    if ((qs = request.getQueryString()) != null)
    		query_str = decode(qs);
    	}
	if (query_str == null)
	{
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				   "Destination not set for redirect; please inform system admin");
	    return;
	}
    
	System.out.println(" remote HTML location : " + query_str);
	OutputStream out = response.getOutputStream();
	
	
	// open URL: pages of this server only, fetched on the address the request came in on
	URL url = new URL(null, query_str);
	// String.valueOf turns a missing Host header into the text null, which matches no authority,
	// so such requests get 403.
	if (!String.valueOf(request.getHeader("Host")).equalsIgnoreCase(url.getAuthority()))
	{
	    response.sendError(HttpServletResponse.SC_FORBIDDEN,
			       "Destination not on this server");
	    return;
	}
	// url.getFile keeps the path and query, while scheme, address and port come from the incoming
	// connection rather than the URL text.
	url = new URL(request.getScheme(), request.getLocalAddr(), request.getLocalPort(), url.getFile());
	URLConnection dest = null;
	int cntLength = 0;
	dest = url.openConnection();
	if (dest == null) {
	    System.out.println("open URL location : " + query_str + " failed");
	}
	dest.setDoInput( true );
	dest.setDoOutput( false );
	dest.setAllowUserInteraction(false);
	dest.setUseCaches(true);
	try {
	    dest.connect();
	} catch (IOException e) {
	    // catch the IOException when we try to read the URL contents

	    System.out.println("ISredirectHttp caught IOException when connect");

	     	throw new IOException
	     	    (" ISredirectHttp caught IOException when connect");
	}
	
	
	InputStream in = dest.getInputStream();
	if (in == null ) {
		System.out.println(" null input stream");
	}
	cntLength = dest.getContentLength();
	System.out.println(" HTML Content length = "+cntLength);
	int count = 0;
	response.setContentLength(cntLength);
	response.setContentType(dest.getContentType());
	// no length (-1): relay the stream to its end, a buffer at a time
	byte b[] = new byte[cntLength < 0 ? 4096 : cntLength];
	try {
	    // With a known length, the buffer holds the whole body and offset grows by each read until
	    // the buffer is full. With no length, offset stays 0, each read refills the buffer from
	    // the start, and the loop ends only when read returns -1. A length of 0 gives an empty
	    // buffer and no reads.
	    for (int offset = 0; offset < b.length; offset += cntLength < 0 ? 0 : count)
	    {
		count = in.read(b, offset, b.length-offset);
		if (count < 0)
		    break;
		out.write(b, offset, count);
	    }
	} finally {
	    in.close();
	}
	out.close();
	
    }


    public String getServletInfo() {
	return "ISredirectHttp servlet -- used to send redirects";
    }

    private String decode(String s) {
	// Each %XX is replaced by the character with hex value XX, so a%2Fb becomes a/b. All other
	// characters, including +, are copied unchanged.
	if (s.indexOf('%') == -1) {
	    return s;
	}

	StringBuffer sb = new StringBuffer(s.length());

	for (int i = 0 ; i < s.length() ; i++) {
	    if (s.charAt(i) == '%') {
		char c = (char) Integer.parseInt(s.substring(i+1, i+3), 16);
		sb.append(c);
		if (i+2 >= s.length()) {
		    i = s.length();
		} else {
		    i += 2;
		}
	    } else {
		sb.append(s.charAt(i)); 
	    }
	}
	return (sb.toString());
    }
}
