/*
 * Base for demo servlets that frames each page in shared HTML. Subclasses call
 * generateDemoPageStart, write their body, then call generateDemoPageEnd on the same writer.
 */
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public abstract class JRunDemoServlet extends HttpServlet {
    static final String TITLE_COLOR="#8FBC8F";
    static final String ROW_COLOR="#FAFAD2";
    static final String ROW_ALT_COLOR="#FFFFFF";

    protected void generateDemoPageStart(PrintWriter out)
    {
        out.println("<HTML>");
        // The title and the heading both use getServletInfo, so an override changes both.
        out.println("<HEAD><TITLE>" + getServletInfo() + "</TITLE></HEAD>");
        out.println("<BODY BGCOLOR=\""+ROW_ALT_COLOR+"\">");
        out.println("<CENTER>");
        // The outer padded TITLE_COLOR table wraps the inner ROW_COLOR table and shows as a
        // coloured border.
        out.println("<TABLE BORDER=0 CELLPADDING=2><TR BGCOLOR=\"" + TITLE_COLOR + "\"><TD>");
        out.println("<TABLE BORDER=0><TR BGCOLOR=\"" + ROW_COLOR + "\"><TD>");
        out.println("<FONT SIZE=+1 FACE=\"arial\">" + getServletInfo() + "</FONT>");
        out.println("</TD></TR></TABLE>");
        out.println("</TD></TR></TABLE>");
        out.println("</CENTER><P>");
    }
   
    protected void generateDemoPageEnd(HttpServletRequest req, PrintWriter out)
    {
        // The link is built from the context path, so context "/demo" gives "/demo/servlets/".
        out.println("<A HREF=\""+req.getContextPath()+"/servlets/\">Back to Servlet Examples.</A>");
        out.println("</BODY>");
        out.println("</HTML>");
    }

    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
    }

    public void destroy()
    {
        super.destroy();
    }

    public String getServletInfo()
    {
        // This uses the runtime class, so each subclass reports its own name.
        return this.getClass().getName();
    }
}
