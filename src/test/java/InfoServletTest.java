/*
 * Tests InfoServlet through a web app per test, built by app() with infoport first and any extra
 * init parameters, against an InfoServer started once on a free port over stubs/infohome. A login
 * answers a page whose ISSessionID element gives the session id that later requests present by
 * query, cookie or servlet session. Other tests cover redirects for unknown or refused sessions, a
 * timed-out session, a forbidden client, getTime and PDF export, matching GET and POST with the
 * password masked in the trace log, basic-auth users, and failure when no server listens.
 * thenGetTime pipelines two requests to show a request ends without dropping the connection.
 */
import static org.junit.Assert.*;

import infoserver.InfoServer;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.*;
import java.util.regex.*;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

import testsupport.WebApp;

/** InfoServlet through the web app and the information server stand-in. */
public class InfoServletTest {
    static InfoServer server;
    static int infoport;
    /**
     * Set by app() and stopped after each test, so each test builds its own web app.
     */
    WebApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = InfoServer.start(infoport = WebApp.freePort(), "stubs/infohome", 60);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void stopApp() throws Exception {
        if (app != null) app.stop();
    }

    /**
     * Puts infoport and its port ahead of the name and value pairs, so params must come in pairs.
     */
    WebApp app(int port, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "infoport";
        all[1] = "" + port;
        System.arraycopy(params, 0, all, 2, params.length);
        return app = new WebApp("InfoServlet", all);
    }

    HttpURLConnection get(String query, String cookie) throws IOException {
        HttpURLConnection c = app.open("/servlet/InfoServlet?" + query);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    static String sid(String page) {
        // Takes the word characters inside the element with id ISSessionID and fails the test if
        // the page has none.
        Matcher m = Pattern.compile("id=\"ISSessionID\">(\\w+)<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    static String login = "APPL=Sage&usr=ann&pwd=secret";

    @Test
    public void loginKeepsSessionUsableById() throws Exception {
        app(infoport);
        String page = app.get("/servlet/InfoServlet?" + login);
        assertTrue(page, page.contains("<h1>Sage</h1>") && page.contains(">ann<"));
        String next = app.get("/servlet/InfoServlet?q=x&ISSessionID=" + sid(page));
        assertTrue(next, next.contains("<li>q = x</li>") && next.contains(">ann<")
                && next.contains("request 1"));
    }

    @Test
    public void laterRequestsInHttpSessionOrByCookie() throws Exception {
        // useCookie makes the servlet set an ISSessionID cookie next to the container's
        // JSESSIONID.
        app(infoport, "useCookie", "true");
        HttpURLConnection c = get(login, null);
        String sid = sid(WebApp.body(c));
        String cookies = "";
        // Keeps the name=value part of each Set-Cookie header, each followed by a semicolon.
        for (String h : c.getHeaderFields().get("Set-Cookie")) cookies += h.split(";")[0] + ";";
        assertTrue(cookies, cookies.contains("ISSessionID=" + sid));
        // Only the container session cookie is sent first, so that request is matched through the
        // servlet session; the next sends only the ISSessionID cookie.
        String jsession = cookies.replaceAll(".*(JSESSIONID=[^;]*).*", "$1");
        assertTrue(WebApp.body(get("q=1", jsession)).contains("<li>q = 1</li>"));
        String byCookie = WebApp.body(get("q=2", "ISSessionID=" + sid));
        assertTrue(byCookie, byCookie.contains("<li>q = 2</li>") && byCookie.contains("request 2"));
    }

    @Test
    public void unknownTimedOutAndMissingSessions() throws Exception {
        // A second server started with 1 where the shared one has 60, so the session below times
        // out during the sleep.
        InfoServer shortIdle = InfoServer.start(WebApp.freePort(), "stubs/infohome", 1);
        try {
            app(shortIdle.port);
            assertRedirect(get("ISSessionID=nosuch", null), "/selrivik/invalidsessionpage.html");
            // A login without usr is sent to the index page.
            assertRedirect(get("APPL=Sage&pwd=x", null), "/selrivik/index.html");
            String sid = sid(app.get("/servlet/InfoServlet?" + login));
            Thread.sleep(3500);
            // the page telling so ends the request: the next one on the connection is answered too
            String msg = thenGetTime("ISSessionID=" + sid);
            // A 200 OK after the timed-out text shows the pipelined getTime was still answered.
            assertTrue(msg, msg.contains("timed out") && msg.contains(sid) && msg.lastIndexOf(" 200 OK") > msg.indexOf("timed out"));
            assertRedirect(get("ISSessionID=" + sid, null), "/selrivik/invalidsessionpage.html");
        } finally {
            shortIdle.stop();
        }
    }

    /** The answers to a request and to a getTime sent after it on the same connection. */
    String thenGetTime(String query) throws IOException {
        // Two HTTP/1.1 requests in one write; the second carries Connection: close so the server
        // ends the connection after answering it.
        return app.raw("GET /servlet/InfoServlet?" + query + " HTTP/1.1\r\nHost: h\r\n\r\n"
                + "GET /servlet/InfoServlet?Action=getTime HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
    }

    static void assertRedirect(HttpURLConnection c, String path) throws IOException {
        assertEquals(302, c.getResponseCode());
        // Only the ending of Location is compared, since the host part may vary.
        assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith(path));
    }

    @Test
    public void otherClientPortIsForbidden() throws Exception {
        app(infoport, "host", "127.0.0.2"); // the server host is not this client
        String sid = sid(app.get("/servlet/InfoServlet?" + login));
        Socket s = new Socket("127.0.0.1", app.port);
        // A raw HTTP/1.0 request whose Host header names port 1; only the status line is read.
        s.getOutputStream().write(("GET /servlet/InfoServlet?ISSessionID=" + sid
                + " HTTP/1.0\r\nHost: 127.0.0.1:1\r\n\r\n").getBytes());
        String status = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        s.close();
        assertTrue(status, status.contains(" 403 "));
    }

    @Test
    public void getTimeAndExportToPdf() throws Exception {
        app(infoport);
        long before = System.currentTimeMillis();
        // getTime answers milliseconds, so the value must lie between the clock readings taken
        // around the call.
        long t = Long.parseLong(app.get("/servlet/InfoServlet?Action=getTime"));
        assertTrue(before <= t && t <= System.currentTimeMillis());
        File dir = new File("src/main/webapp/selrivik/packages/printing");
        dir.mkdirs();
        // Named after the time so runs do not clash; outside has the same name one folder up.
        File pdf = new File(dir, "t" + t + ".pdf");
        File outside = new File(dir.getParentFile(), pdf.getName());
        FileOutputStream out = new FileOutputStream(pdf);
        out.write("%PDF-1.4 test".getBytes());
        out.close();
        java.nio.file.Files.write(outside.toPath(), "outside".getBytes());
        try {
            // ax names the file without its .pdf suffix.
            HttpURLConnection c = get("Action=exporttopdf&ax=t" + t, null);
            assertEquals("%PDF-1.4 test", WebApp.body(c));
            assertEquals("application/pdf", c.getContentType());
            // the export ends the request; its name is one of the printing folder
            String both = thenGetTime("Action=exporttopdf&ax=t" + t);
            assertTrue(both, both.lastIndexOf(" 200 OK") > both.indexOf("%PDF-1.4 test"));
            // A ../ prefix still gets the file inside printing, not the one outside.
            assertEquals("%PDF-1.4 test", WebApp.body(get("Action=exporttopdf&ax=../t" + t, null)));
        } finally {
            outside.delete();
            pdf.delete();
            // These deletes succeed only on empty folders, so folders holding other files are left
            // in place.
            dir.delete();
            dir.getParentFile().delete();
        }
    }

    static List items(String page) {
        List l = new ArrayList();
        // Each match runs to the last </li> on its line; the list is sorted so pages compare
        // regardless of order.
        Matcher m = Pattern.compile("<li>.*</li>").matcher(page);
        while (m.find()) l.add(m.group());
        Collections.sort(l);
        return l;
    }

    @Test
    public void getAndPostSendTheSameQueryPasswordMasked() throws Exception {
        File trace = File.createTempFile("trace", ".log");
        app(infoport, "traceLog", trace.getPath(), "tracelevel", "2");
        // x encodes a space, an ampersand and é in UTF-8, which decode to a b&cé, shown with the
        // ampersand escaped as &amp;.
        String query = login + "&x=a+b%26c%C3%A9";
        String byGet = app.get("/servlet/InfoServlet?" + query);
        HttpURLConnection c = app.open("/servlet/InfoServlet");
        c.setDoOutput(true);
        // The same query is posted as the body, with no query string.
        c.getOutputStream().write(query.getBytes());
        List posted = items(WebApp.body(c));
        assertEquals(items(byGet), posted);
        assertTrue(posted.toString(), posted.contains("<li>x = a b&amp;c\u00e9</li>"));
        String log = new String(java.nio.file.Files.readAllBytes(trace.toPath()), "UTF-8");
        // At trace level 2 the log records the query with the password value replaced by ****.
        assertTrue(log, log.contains("usr=ann") && log.contains("pwd=****") && !log.contains("secret"));
    }

    @Test
    public void httpAuthUserIsLoginUser() throws Exception {
        app(infoport, "HTTPAuthSupported", "true");
        // The context is stopped to install a login service with user bob and a basic
        // authenticator, then restarted.
        WebAppContext ctx = (WebAppContext) app.server.getHandler();
        ctx.stop();
        UserStore users = new UserStore();
        users.addUser("bob", Credential.getCredential("pw"), new String[] { "user" });
        HashLoginService ls = new HashLoginService("jalvofen");
        ls.setUserStore(users);
        ConstraintSecurityHandler sh = (ConstraintSecurityHandler) ctx.getSecurityHandler();
        // The login service uses the security handler's identity service so the two agree on the
        // user's identity.
        ls.setIdentityService(sh.getIdentityService());
        sh.setLoginService(ls);
        sh.setAuthenticator(new BasicAuthenticator());
        ctx.start();
        HttpURLConnection c = get("APPL=Reporter", null);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes()));
        String page = WebApp.body(c);
        // The user shown comes from the Authorization header; pwd appears masked although the
        // query sent none.
        assertTrue(page, page.contains(">bob<") && page.contains("<li>pwd = ****</li>"));
    }

    @Test
    public void deniedOrNotAllowedAddressGetsNoSession() throws Exception {
        String[][] rules = { { "deny", "127.0.0.1" }, { "allow", "10.0.0.*" } };
        for (int i = 0; i < rules.length; i++) {
            app(infoport, rules[i]);
            assertRedirect(get(login, null), "/selrivik/invalidsessionpage.html");
            app.stop();
        }
        // Cleared so stopApp does not stop the last app a second time.
        app = null;
    }

    @Test
    public void initFailsWithServerDown() throws Exception {
        // Nothing listens on a fresh free port, so the servlet cannot reach a session server.
        app(WebApp.freePort());
        HttpURLConnection c = get(login, null);
        assertTrue(c.getResponseCode() >= 500);
        assertTrue(WebApp.body(c).contains("ISSessionProxy initialization failed, Session server may be down"));
    }
}
