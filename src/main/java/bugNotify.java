/*
 * Sends a bug notification e-mail built from the query parameters To, From, Subject and Msg. It
 * does so only when the caller's address equals the server's local address, then answers with a
 * short HTML page naming the subject and recipient. If any parameter is missing, the reply is 400
 * and no mail is sent.
 */
import selrivik.SpaceManager.MailAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * Servlet to process bug tracking db's notification 
 * of bugs/change status
 */

public class bugNotify extends HttpServlet
{

    public void service (HttpServletRequest req, HttpServletResponse res) 
							throws ServletException, IOException
    {
	// mail goes out only for callers on this machine (the bug tracking db)
	if (!req.getRemoteAddr().equals(req.getLocalAddr()))
	{
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}
	String qs = req.getQueryString();
	// parseQueryString maps each name to an array of all its values; only the first value of each
	// is used below.
	Hashtable parms = HttpUtils.parseQueryString(qs == null ? "" : qs);
	
	System.out.println("bugNotify : " + qs);

	String [] to = (String [])parms.get("To");
	String [] from = (String [])parms.get("From");
	String [] subj = (String [])parms.get("Subject");
	String [] msg = (String [])parms.get("Msg");
	if (to == null || from == null || subj == null || msg == null)
	{
	    res.sendError(HttpServletResponse.SC_BAD_REQUEST, "To, From, Subject and Msg are needed");
	    return;
	}

	System.out.println("bugNotify To        : " + to[0]);
	System.out.println("          Sender    : " + from[0]);
	System.out.println("          Subject   : " + subj[0]);
	System.out.println("          Message   : " + msg[0]);

	MailAgent mailAgent = new MailAgent();
	// The argument order is recipient, message, subject, sender.
	mailAgent.sendMail(to[0], msg[0], subj[0], from[0]);

        res.setContentType("text/html");
        OutputStream out = res.getOutputStream();
        ServletOutputStream o2 = (ServletOutputStream) out;
	o2.println("<html>");
	o2.println("<head><title>Jalvofen BugDB Notification</title></head>");
	o2.println("<body>");
	o2.println("<h1> Bug " + html(subj[0]) + "\n");

	o2.println("       has been sent to " + html(to[0]) + "\n");
	o2.println("</h1>");
	o2.println("</body></html>");
	out.close();
    } 

    public String getServletInfo()
    {
            return "bugNotify servlet -- bug notification";
    }

    private static String html(String s)
    {
	// & is replaced first so that the ampersands in the entities added by the later replacements
	// are not escaped again. For example, a<b&c becomes a&lt;b&amp;c.
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
