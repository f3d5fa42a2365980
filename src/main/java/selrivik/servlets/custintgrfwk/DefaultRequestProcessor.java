package selrivik.servlets.custintgrfwk;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The request processor used when no "requestProcessor" init-param is given:
 * the servlet's own query string (its getQS), "" for a request without
 * parameters.
 */
public class DefaultRequestProcessor implements RequestProcessorIfc {

    HttpServlet servlet;
    String queryString = null;

    public DefaultRequestProcessor(HttpServlet servlet) {
        this.servlet = servlet;
    }

    public void process(HttpServletRequest req) throws IOException,
            ServletException {
        queryString = req.getParameterNames().hasMoreElements() ? getQS(req)
                : "";
    }

    // ISgenericServlet is in the default package: call its getQS by name
    String getQS(HttpServletRequest req) throws ServletException {
        try {
            return (String) servlet.getClass()
                    .getMethod("getQS", new Class[] { HttpServletRequest.class })
                    .invoke(servlet, new Object[] { req });
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public String getQueryString() {
        return queryString;
    }
}
