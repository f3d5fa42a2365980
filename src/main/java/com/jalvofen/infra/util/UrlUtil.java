package com.jalvofen.infra.util;

/**
 * <code>UrlUtil</code> holds the settings the web tier builds its URLs from:
 * the SSL port, set by JRunWorkaroundServlet from its init-param.
 */
public class UrlUtil {
    public static String SSLPORTNUMBER = "443";
}
