package jalvofen.olapportlet;

import selrivik.RepLogin.RLLoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * OLAPRunner: the thin client of the information server's OLAP presentations.
 * It asks the server (verb OLAP, see the stand-in's header) for the
 * descriptor of a presentation or bookmark (DOCTYPE=<n> line, then the layout with
 * its "PAGEDIM=<name>=<default>" lines) and for the credentials a request runs under,
 * builds the java viewer launch page, applies page dimension selections to a layout,
 * and gives the URL under which a session serves a printed output.
 * Each call answers false on failure; getError() then tells why.
 */
public class OLAPRunner {

    String host = null;
    int port = -1;
    /**
     * "" means no error; fail and failNull set it.
     */
    String error = "";

    public OLAPRunner() {
    }

    /**
     * infohome is only checked for presence. port stays -1 until a successful call, and ask
     * refuses to run while it is negative.
     */
    public boolean initEnvironment(String infohome, String host, String port) {
        if (infohome == null || infohome.length() == 0) return fail("no information server home given");
        // Empty or null host means the local machine.
        this.host = (host == null || host.length() == 0) ? "127.0.0.1" : host;
        try {
            this.port = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return fail("bad information server port " + port);
        }
        return true;
    }

    public boolean makeJavaPage(StringBuffer sb, String appletHTML, String sessionID, String codeBase, String imageBase,
                                String owner, String userName, String encPwd, String presName, String presID,
                                String bookmarkName, String bookmarkID, String servletURL, Boolean useJar) {
        // Either the name or the id is enough; the title prefers the name.
        if (presName == null && presID == null) return fail("no presentation given");
        sb.append("<html><head><title>" + attr(presName != null ? presName : presID) + "</title></head><body>\n");
        // Given applet HTML replaces only the opening tag; the params and closing tags are still
        // appended.
        if (appletHTML != null && appletHTML.length() > 0) sb.append(appletHTML);
        else sb.append("<applet code=\"selrivik.OLAPViewer.OVApplet.class\" codebase=\"" + attr(codeBase) + "\""
                       + (useJar.booleanValue() ? " archive=\"olapviewer.jar\"" : "") + " width=\"100%\" height=\"100%\">");
        String[][] params = { { "imageBase", imageBase }, { "sessionID", sessionID }, { "servletURL", servletURL },
                              { "owner", owner }, { "userName", userName }, { "encodedPassword", encPwd },
                              { "presentationName", presName }, { "presentationID", presID },
                              { "bookmarkName", bookmarkName }, { "bookmarkID", bookmarkID } };
        for (int i = 0; i < params.length; i++) {
            // Null values are left out, so a presentation may be given by name or by id alone.
            if (params[i][1] != null) sb.append("\n<param name=\"" + params[i][0] + "\" value=\"" + attr(params[i][1]) + "\">");
        }
        sb.append("\n</applet>\n</body></html>\n");
        return true;
    }

    /** The layout of the presentation (or of the bookmark, when its id is not -1) into sb, its document type into info. */
    public boolean getDescriptor(StringBuffer sb, Vector info, long presID, long bookmarkID) {
        // A bookmarkID of -1 asks for the presentation's own layout.
        String d = ask("op=descriptor&pres=" + presID + "&bm=" + bookmarkID);
        if (d == null) return false;
        int nl = d.indexOf('\n');
        // The first answer line is "DOCTYPE=<n>"; the rest is the layout.
        info.addElement(Integer.valueOf(d.substring("DOCTYPE=".length(), nl)));
        sb.append(d.substring(nl + 1));
        return true;
    }

    /** The layout's lines, each "PAGEDIM=<name>=<default>" line set to the selection given in defSel, if any. */
    public boolean applyPageDimSels(StringBuffer out, String docLayout, Hashtable defSel) {
        Hashtable known = new Hashtable();
        StringTokenizer st = new StringTokenizer(docLayout, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (line.startsWith("PAGEDIM=")) {
                // The name runs up to the next '='. For example, "PAGEDIM=Year=2001" with Year
                // mapped to "2003" becomes "PAGEDIM=Year=2003".
                String name = line.substring("PAGEDIM=".length(), line.indexOf('=', "PAGEDIM=".length()));
                String sel = (String) defSel.get(name);
                if (sel != null) line = "PAGEDIM=" + name + "=" + sel;
                known.put(name, name);
            }
            // StringTokenizer skips empty lines, so they are dropped; every kept line ends with
            // "\n".
            out.append(line + "\n");
        }
        // A selection with no matching dimension fails after out is already written.
        for (Enumeration e = defSel.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            if (!known.containsKey(name)) return fail("no page dimension " + name + " in the layout");
        }
        return true;
    }

    /** The database user and password a request of userName runs under, into out2[0], out2[1]. */
    public boolean getUserPass(String[] out2, String userName, String pageDimSels) {
        // A null user is sent as empty.
        String a = ask("op=userpass&user=" + enc(userName == null ? "" : userName));
        if (a == null) return false;
        // The answer is "user\npassword"; everything after the first newline is the password.
        out2[0] = a.substring(0, a.indexOf('\n'));
        out2[1] = a.substring(a.indexOf('\n') + 1);
        return true;
    }

    /** The URL under which the session serves the printed output prtFile.fmt (a cartridge of the server); the file name travels encoded. */
    public String getEncryptURLString(String prtFile, String fmt, String servlet, String sessionID) {
        // The session id is URL-encoded; the file name is encoded by RLLoginInfo.encode.
        return servlet + "?ISSessionID=" + enc(sessionID) + "&cartridge=jalvofen.olapportlet.OLAPOutput&OLAPOutput="
               + RLLoginInfo.encode(prtFile + "." + fmt);
    }

    public String getError() {
        return error;
    }

    public void finalize() {
        host = null;
        error = "";
    }

    boolean fail(String why) {
        error = why;
        return false;
    }

    /**
     * Null becomes "". UTF-8 is always supported, so the catch does not run in practice.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * '&' is replaced first; otherwise the "&quot;" and "&lt;" just made would be escaped again.
     */
    static String attr(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;");
    }

    /** One OLAP exchange with the information server: the body of an OK answer, or null (error set). */
    String ask(String payload) {
        if (port < 0) return failNull("environment not initialized");
        try {
            // One connection per exchange, closed in every case.
            Socket s = new Socket(host, port);
            try {
                OutputStream os = s.getOutputStream();
                // Request line: "OLAP - <payload>" and a newline.
                os.write(("OLAP - " + payload + "\n").getBytes("UTF-8"));
                os.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Read byte by byte, so no body bytes are taken before the length is known.
                for (int c; (c = in.read()) != -1 && c != '\n';) buf.write(c);
                // Status line "<code> <word> <length>"; the middle token is ignored, and length
                // counts body bytes.
                StringTokenizer status = new StringTokenizer(buf.toString("UTF-8"));
                String code = status.nextToken();
                status.nextToken();
                int len = Integer.parseInt(status.nextToken());
                buf.reset();
                byte[] b = new byte[4096];
                // Reads until len bytes are in or the stream ends; a len of 0 reads nothing.
                for (int n; len > buf.size() && (n = in.read(b)) > 0;) buf.write(b, 0, n);
                String body = buf.toString("UTF-8");
                // For a non-OK code, the body becomes the error text.
                return code.equals("OK") ? body : failNull(body);
            } finally {
                s.close();
            }
        } catch (Exception e) {
            // Any failure, including a malformed status line, gives null with the exception's
            // text.
            return failNull(e.toString());
        }
    }

    String failNull(String why) {
        error = why;
        return null;
    }
}
