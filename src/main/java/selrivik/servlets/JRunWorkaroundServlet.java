/*
 * On each request, copies the SSLPortNumber init parameter into the shared static
 * UrlUtil.SSLPORTNUMBER if it parses as an integer; nothing is written to the response.
 */
package selrivik.servlets;

import com.jalvofen.infra.util.UrlUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunWorkaroundServlet extends HttpServlet
{
	
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		String sslPortNumber =  getInitParameter("SSLPortNumber");
		
		//read the port number if exists
		try {
			// The parse only validates. A missing (null) or non-numeric value throws
			// NumberFormatException, which skips the assignment and leaves the static unchanged.
			Integer.parseInt(sslPortNumber);
			UrlUtil.SSLPORTNUMBER = sslPortNumber;
		}
		catch (NumberFormatException nfe)
		{
			System.err.println("NumberFormatException in reading parameter SSLPortNumber in JRunWorkaroundServlet. Setting port number to 443");
			nfe.printStackTrace();	
		}
	}
}
