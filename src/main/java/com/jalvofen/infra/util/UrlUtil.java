package com.jalvofen.infra.util;

/**
 * <code>UrlUtil</code> holds the settings the web tier builds its URLs from:
 * the SSL port, set by JRunWorkaroundServlet from its init-param, and the
 * roots of the servlet and JSP URLs (relative to the web app root).
 */
public class UrlUtil {
    public static String SSLPORTNUMBER = "443";

    /**
     * The servlet that runs cartridges (InfoServlet), relative to the web app root.
     */
    public static String getRootServletUrl() {
        return "/servlet/InfoServlet";
    }

    /**
     * The root of the JSP pages, relative to the web app root.
     */
    public static String getRootJspUrl() {
        return "/";
    }
}
