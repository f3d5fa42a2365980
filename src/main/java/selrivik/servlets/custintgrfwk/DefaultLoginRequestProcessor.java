package selrivik.servlets.custintgrfwk;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The login processor used when no "loginRequestProcessor" init-param is
 * given: the servlet's query string when it holds a user (usr=), else null.
 */
public class DefaultLoginRequestProcessor extends DefaultRequestProcessor
        implements LoginRequestProcessorIfc {

    public DefaultLoginRequestProcessor(HttpServlet servlet) {
        super(servlet);
    }

    public void process(HttpServletRequest req) throws IOException,
            ServletException {
        queryString = null;
        if (!req.getParameterNames().hasMoreElements()) {
            return;
        }
        String qs = getQS(req);
        for (StringTokenizer st = new StringTokenizer(qs == null ? "" : qs, "&"); st
                .hasMoreTokens();) {
            if (st.nextToken().startsWith("usr=")) {
                queryString = qs;
            }
        }
    }
}
