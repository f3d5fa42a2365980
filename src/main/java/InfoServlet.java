/**
 * Servlet for JavaScript to talk with ISserver
 * through HTTP
 */

public class InfoServlet extends ISgenericServlet
{

    public String getServletName()
    {
        return "InfoServlet";
    }

    public String getDefAppl()
    {
        return "JalvofenSage";
    }



    public String getServletInfo()
    {
            return "InfoServlet servlet ";
    }


    String getContentType()
    {
    	return "text/html";	
    }

}
