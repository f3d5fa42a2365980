/*
 * Counts a browser's visits with a cookie named "counter": each request prints a message that
 * either the cookie was just set or shows its stored value, then sends back a cookie one higher.
 * The output sits between generateDemoPageStart and generateDemoPageEnd and ends with a link to
 * the same URI, so reloading advances the count.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CounterServlet extends JRunDemoServlet
{
    public void service(HttpServletRequest req, HttpServletResponse rsp) 
    throws IOException
    {
        rsp.setContentType("text/html");
        PrintWriter out = rsp.getWriter();
        generateDemoPageStart(out);
        
        // iterate over the cookies, looking for ours
        Cookie rc[];
        Cookie ourCookie = null;
        rc = req.getCookies();
        // getCookies returns null when the request carries no cookies.
        if (rc!=null) {
            for (int i=0; i<rc.length; ++i) {
                if (rc[i].getName().equals("counter")) {
                    ourCookie = rc[i];
                    // With duplicate "counter" cookies, the first one wins.
                    break;
                }
            }
        }

        if (ourCookie==null) {
            out.println("<CENTER>");
            out.println("<FONT SIZE=+1 FACE=\"arial\">");
            out.println("Counter cookie has been set!<P>");
            out.println("</CENTER>");
            // A first visit stores "1", so the next request shows 1 and sends 2.
            ourCookie = new Cookie("counter", "1");
            rsp.addCookie(ourCookie);
        } else {
            int value = 1;
            // A non-numeric value leaves value at 1, so the reply stores "2"; a stored "3" shows 3
            // and stores "4".
            try { value = Integer.parseInt(ourCookie.getValue()); }
            catch (Exception e) { /* swallow errors */ }
            out.println("<CENTER>");
            out.println("<FONT SIZE=+1 FACE=\"arial\">");
            out.println("Counter cookie found with value '"+value+"'!<P>");
            out.println("</CENTER>");
            ourCookie = new Cookie("counter", ""+(++value));
            rsp.addCookie(ourCookie);
        }

        out.println("<P>");
        out.println("<CENTER>");
        out.println("<A HREF=\""+req.getRequestURI()+"\">Reload this page.</A>");
        out.println("</CENTER>");

        generateDemoPageEnd(req, out);
    }
}
