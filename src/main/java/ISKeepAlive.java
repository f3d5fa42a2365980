import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keep-alive endpoint: logs the call and answers with an empty HTML response.
 */
public class ISKeepAlive extends HttpServlet{
    public void service(HttpServletRequest req, HttpServletResponse rsp)
    throws ServletException, IOException{
        System.out.println("ISKeepAlive service()");
        rsp.setContentType("text/html");
    }
    
    public String getServletInfo(){
        return "ISKeepAlive servlet";
    }
}
