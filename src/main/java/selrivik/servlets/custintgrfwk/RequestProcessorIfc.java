package selrivik.servlets.custintgrfwk;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Turns an HTTP request into the query string sent to the information server.
 * Implementations have a public constructor taking the servlet
 * (javax.servlet.http.HttpServlet).
 */
public interface RequestProcessorIfc {

    void process(HttpServletRequest req) throws IOException, ServletException;

    /** The query string, or null when the request has none to send. */
    String getQueryString();
}
