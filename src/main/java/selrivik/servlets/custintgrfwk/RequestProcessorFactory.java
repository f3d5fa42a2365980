/*
 * Builds a fresh login or request processor for each call from two classes fixed when create runs,
 * taken from the given class names or from the defaults when a name is null. create stores one
 * shared factory and replaces any earlier one, so getInstance returns null until create has run.
 * make builds each processor by reflection on its servlet constructor.
 */
package selrivik.servlets.custintgrfwk;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Makes the login and request processors of the servlet: the classes named by
 * its init-params, or the default ones. A processor serves one request.
 */
public class RequestProcessorFactory {

    static RequestProcessorFactory instance = null;

    HttpServlet servlet;
    Class loginClass;
    Class requestClass;

    RequestProcessorFactory(HttpServlet servlet, Class loginClass,
            Class requestClass) {
        this.servlet = servlet;
        this.loginClass = loginClass;
        this.requestClass = requestClass;
    }

    public static synchronized void create(HttpServlet servlet,
            String loginProcessorClass, String requestProcessorClass)
            throws ServletException {
        try {
            // Class.forName resolves both names here, so an unknown class fails at create as a
            // ServletException rather than on the first request.
            instance = new RequestProcessorFactory(servlet,
                    loginProcessorClass == null ? DefaultLoginRequestProcessor.class
                            : Class.forName(loginProcessorClass),
                    requestProcessorClass == null ? DefaultRequestProcessor.class
                            : Class.forName(requestProcessorClass));
        } catch (ClassNotFoundException e) {
            throw new ServletException("request processor class not found: "
                    + e.getMessage());
        }
    }

    public static RequestProcessorFactory getInstance() {
        return instance;
    }

    RequestProcessorIfc make(Class c) {
        try {
            // Needs a public constructor taking exactly HttpServlet; a missing or failing
            // constructor, or a class that is not a RequestProcessorIfc, ends in the
            // RuntimeException below.
            return (RequestProcessorIfc) c.getConstructor(
                    new Class[] { HttpServlet.class }).newInstance(
                    new Object[] { servlet });
        } catch (Exception e) {
            throw new RuntimeException("cannot make " + c.getName() + ": " + e);
        }
    }

    public RequestProcessorIfc getLoginRequestProcessor() {
        return make(loginClass);
    }

    public RequestProcessorIfc getRequestProcessor() {
        return make(requestClass);
    }

    // processors are made per request: nothing to keep
    public void returnLoginRequestProcessor(LoginRequestProcessorIfc p) {
    }

    public void returnRequestProcessor(RequestProcessorIfc p) {
    }
}
