package selrivik.servlets.custintgrfwk;

import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import selrivik.SessionMgr.ISSession;

/**
 * Where a request's Jalvofen session is kept: in the HttpSession
 * ("VIADSESSION"), and its id in the parameter ISSessionID (any case) or, when cookie
 * support is on, in the cookie ISSessionID.
 */
public class JalvofenSessionUtils {

    public static final String SESSION_ATTRIBUTE = "VIADSESSION";
    public static final String SESSION_ID_NAME = "ISSessionID";
    static boolean cookieSupportOn = false;

    public static void setCookieSupportOn(boolean on) {
        cookieSupportOn = on;
    }

    public static ISSession getJalvofenSession(HttpSession httpSession) {
        Object se = httpSession.getAttribute(SESSION_ATTRIBUTE);
        return se instanceof ISSession ? (ISSession) se : null;
    }

    public static String getJalvofenSessionId(HttpServletRequest req) {
        String id = null;
        for (Enumeration e = req.getParameterNames(); id == null && e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.equalsIgnoreCase(SESSION_ID_NAME)) {
                id = req.getParameter(name);
            }
        }
        Cookie[] cookies = req.getCookies();
        for (int i = 0; id == null && cookieSupportOn && cookies != null
                && i < cookies.length; i++) {
            if (cookies[i].getName().equals(SESSION_ID_NAME)) {
                id = cookies[i].getValue();
            }
        }
        return id;
    }

    /** Keeps a logged-in session in the HttpSession (and its id in a cookie). */
    public static void keepJalvofenSession(HttpSession httpSession,
            HttpServletResponse res, ISSession se) {
        httpSession.putValue(SESSION_ATTRIBUTE, se);
        if (cookieSupportOn) {
            Cookie c = new Cookie(SESSION_ID_NAME, se.getId());
            c.setPath("/");
            res.addCookie(c);
        }
    }
}
