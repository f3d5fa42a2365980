/*
 * Exercises several servlets of one web app: a cookie counter, a relay that fetches a page of the
 * same server, a servlet that copies its SSLPortNumber init parameter into UrlUtil, a report
 * servlet that answers a page under the web root, and a mail notifier. Class setup starts a
 * GreenMail SMTP server on a free loopback port and sets the mail.smtp system properties to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalvofen.infra.util.UrlUtil;

import testsupport.WebApp;

public class StandaloneServletsTest {
    /**
     * Content of sample.html; answers built from it carry a newline after it.
     */
    static final String PAGE = "<html><body>Jalvofen sample page</body></html>";
    static WebApp app;
    static GreenMail smtp;

    @BeforeClass
    public static void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(WebApp.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
        app = new WebApp("JRunWorkaroundServlet", new String[] {"SSLPortNumber", "8443"});
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        smtp.stop();
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Sends the counter cookie only when a value is given.
     */
    HttpURLConnection counter(String cookie) throws Exception {
        HttpURLConnection c = app.open("/servlet/CounterServlet");
        if (cookie != null) {
            c.setRequestProperty("Cookie", "counter=" + cookie);
        }
        return c;
    }

    @Test
    public void counterSetsThenCountsItsCookie() throws Exception {
        HttpURLConnection c = counter(null);
        assertTrue(WebApp.body(c).contains("Counter cookie has been set!"));
        // A first visit sets the cookie to 1; later visits set it one above the value received.
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("counter=1"));
        c = counter("5");
        assertTrue(WebApp.body(c).contains("Counter cookie found with value '5'!"));
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("counter=6"));
        // a value that is not a number counts as 1
        c = counter("x");
        assertTrue(WebApp.body(c).contains("value '1'!"));
        assertTrue(c.getHeaderField("Set-Cookie").startsWith("counter=2"));
    }

    @Test
    public void redirectRelaysAFetchedPage() throws Exception {
        // The whole query string is the URL to fetch.
        HttpURLConnection c = app.open("/servlet/ISredirectHttp?" + app.url("/selrivik/sample.html"));
        assertEquals(PAGE + "\n", WebApp.body(c));
        // The length counts the page plus its trailing newline.
        assertEquals(PAGE.length() + 1, c.getContentLength());
        assertEquals("text/html", c.getContentType());
        c = app.open("/servlet/ISredirectHttp");
        assertEquals(500, c.getResponseCode());
        assertTrue(WebApp.body(c).contains("Destination not set for redirect"));
        // a page sent without a length (CustomerCallServlet flushes its answer)
        String call = app.url("/servlet/CustomerCallServlet?reportUrl=/selrivik/sample.html&customParam=x%26webroot%3D");
        // The call URL holds %26 and %3D and gets the web root appended after webroot=; turning
        // each % into %25 keeps them encoded once the relay decodes its query.
        assertTrue(app.get("/servlet/ISredirectHttp?" + (call + app.url("")).replace("%", "%25")).startsWith(PAGE));
    }

    @Test
    public void relaysOnlyPagesOfThisServer() throws Exception {
        // A second web app on another port gives an address that is not this server.
        WebApp other = new WebApp(null);
        try {
            // The relay answers 403 for the other server, and the report servlet does not return
            // its page when webroot names it.
            assertEquals(403, app.open("/servlet/ISredirectHttp?" + other.url("/selrivik/sample.html")).getResponseCode());
            assertFalse(app.get("/servlet/CustomerCallServlet?reportUrl=/selrivik/sample.html&customParam="
                    + enc("x&webroot=" + other.url(""))).contains(PAGE));
        } finally {
            other.stop();
        }
    }

    @Test
    public void workaroundSetsTheSslPortOnlyWhenNumeric() throws Exception {
        // SSLPORTNUMBER is static, so it is reset before each request to see what the request
        // changes.
        UrlUtil.SSLPORTNUMBER = "443";
        app.get("/servlet/selrivik.servlets.JRunWorkaroundServlet");
        assertEquals("8443", UrlUtil.SSLPORTNUMBER);
        UrlUtil.SSLPORTNUMBER = "443";
        // A non-numeric port leaves the field at 443 while the request still succeeds.
        WebApp bad = new WebApp("JRunWorkaroundServlet", new String[] {"SSLPortNumber", "44x"});
        try {
            assertEquals(200, bad.open("/servlet/selrivik.servlets.JRunWorkaroundServlet").getResponseCode());
            assertEquals("443", UrlUtil.SSLPORTNUMBER);
        } finally {
            bad.stop();
        }
    }

    @Test
    public void customerCallAnswersAFileOrAPageUnderTheWebRoot() throws Exception {
        File f = File.createTempFile("report", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("line 1\nline 2\n");
        w.close();
        // a file outside the web app's folder is not read
        assertFalse(app.get("/servlet/CustomerCallServlet?reportUrl=" + enc(f.getPath())).contains("line 1"));
        HttpURLConnection c = app.open("/servlet/CustomerCallServlet?reportUrl=/selrivik/sample.html");
        // Carriage returns are dropped so the comparison holds whatever line ends the servlet
        // writes.
        assertEquals(PAGE + "\n", WebApp.body(c).replace("\r", ""));
        assertEquals("text/plain", c.getContentType().split(";")[0]);
        String url = "http://reports.example/selrivik/sample.html";
        // webroot is this server, so the page is read from the sample path while the lines after
        // it echo currUser, the missing session id as null, the custom parameter and the report
        // URL, each ending in <BR>.
        String custom = "a=1&webroot=" + app.url("") + "&b=2";
        assertEquals(PAGE + "currUser =ann<BR>\nsSessionID =null<BR>\nsCustParam =" + custom
                + "<BR>\nReport URL =" + url + "<BR>\n\n",
                app.get("/servlet/CustomerCallServlet?currUser=ann&customParam=" + enc(custom)
                        + "&reportUrl=" + enc(url)));
    }

    @Test
    public void bugNotifySendsTheMail() throws Exception {
        // In the query %40 is @ and + is a space.
        String body = app.get("/servlet/bugNotify?To=dev%40example.com&From=bugdb%40example.com"
                + "&Subject=Bug+42&Msg=Status+closed");
        assertTrue(body.contains("Bug Bug 42") && body.contains("has been sent to dev@example.com"));
        MimeMessage[] got = smtp.getReceivedMessages();
        // GreenMail keeps each message it receives; the count is one because no other test sends
        // mail.
        assertEquals(1, got.length);
        assertEquals("Bug 42", got[0].getSubject());
        assertEquals("bugdb@example.com", got[0].getFrom()[0].toString());
        assertEquals("dev@example.com", got[0].getAllRecipients()[0].toString());
        assertEquals("Status closed", GreenMailUtil.getBody(got[0]).trim());
        // markup in the subject is shown as text
        assertTrue(app.get("/servlet/bugNotify?To=dev%40example.com&From=bugdb%40example.com"
                + "&Subject=Bug+%3Ci%3E42&Msg=x").contains("Bug Bug &lt;i&gt;42"));
    }
}
