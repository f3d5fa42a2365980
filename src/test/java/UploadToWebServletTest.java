/*
 * Drives UploadToWebServlet with hand-built multipart posts and follows its answer into
 * InfoServlet. The class setup starts an InfoServer over the stubs home, then a WebApp whose
 * upload servlet saves under a temporary jsp folder and whose InfoServlet points at that server.
 * It logs in and reads the session id from the ISSessionID element of the login page. upload puts
 * that id into every form. The servlet answers with a self-submitting form, which the test replays
 * to InfoServlet as a browser would, so both servlets are checked along one path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import infoserver.InfoServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

public class UploadToWebServletTest {
    static WebApp app;
    static File root;
    static InfoServer server;
    static String sid;

    @BeforeClass
    public static void start() throws Exception {
        // The jsp folder inside a new temporary directory is only named here, not created.
        root = new File(Files.createTempDirectory("upload").toFile(), "jsp");
        server = InfoServer.start(WebApp.freePort(), "stubs/infohome", 60);
        Map params = new HashMap();
        params.put("UploadToWebServlet", Collections.singletonMap("JSPRoot", root.getPath()));
        params.put("InfoServlet", Collections.singletonMap("infoport", "" + server.port));
        app = new WebApp(params);
        // Captures the word characters between the ISSessionID element's opening tag and the next
        // <.
        Matcher m = Pattern.compile("id=\"ISSessionID\">(\\w+)<").matcher(app.get("/servlet/InfoServlet?usr=ann&pwd=x"));
        assertTrue(m.find());
        sid = m.group(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        server.stop();
    }

    static String post(String path, String contentType, String body) throws Exception {
        // Sends the body as UTF-8 with the given content type and returns the response body,
        // whatever the status.
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(app.url(path)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return WebApp.body(c);
    }

    static String upload(String name, String channel) throws Exception {
        // Every upload has the same fields except the JSP name and channel. channelHierarchy holds
        // two levels joined by |, and the session id is sent as ISSESSIONID.
        String[][] fields = { { "jspNameH", name }, { "jspDescH", "d" }, { "jspKeyWordsH", "k" }, { "overWriteH", "true" },
                { "currentChannel", channel }, { "channelHierarchy", "a|b" }, { "ISSESSIONID", sid }, { "ActionURL", "/servlet/InfoServlet" } };
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
            b.append("--XX\r\nContent-Disposition: form-data; name=\"" + fields[i][0] + "\"\r\n\r\n" + fields[i][1] + "\r\n");
        // The file part carries a Windows-style client path as its filename. Its content <%= 1 %>
        // is 8 bytes, which is the fileLength expected later.
        b.append("--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"C:\\dir\\hello.jsp\"\r\n\r\n<%= 1 %>\r\n--XX--\r\n");
        return post("/servlet/UploadToWebServlet", "multipart/form-data; boundary=XX", b.toString());
    }

    @Test
    public void savesTheFileAndSubmitsTheUploadToTheCartridge() throws Exception {
        // Only the last segment of the Windows path is kept, so the file is saved as hello.jsp
        // under root with its bytes unchanged.
        String page = upload("C:\\dir\\hello.jsp", "c1");
        assertEquals("<%= 1 %>", new String(Files.readAllBytes(new File(root, "hello.jsp").toPath()), "UTF-8"));
        assertTrue(page, page.contains("onload='document.sendToCart.submit()'") && page.contains("action=\"/servlet/InfoServlet\""));
        assertTrue(page.contains("value=\"jalvofen.express.ExpUploadJSP\"") && page.contains("name=\"Action\" value=\"upload\""));
        assertTrue(page.contains("name=\"fileStatus\" value=\"1\"") && page.contains("name=\"fileLength\" value=\"8\""));
        // The hierarchy a|b comes back split into one hidden channelHierarchy field per level.
        assertTrue(page.contains("name=\"channelHierarchy\" value=\"a\"") && page.contains("name=\"channelHierarchy\" value=\"b\""));
        // the browser posts the form to InfoServlet: the session is found by ISSESSIONID, the upload cartridge answers
        StringBuffer form = new StringBuffer();
        // Collects every name and value pair of the answer's hidden fields and URL-encodes the
        // values. This rebuilds the body a browser would post when the onload script submits the
        // form.
        Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find())
            form.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8")).append('&');
        String answer = post("/servlet/InfoServlet", "application/x-www-form-urlencoded", form.toString());
        assertTrue(answer, answer.contains("hello.jsp (a JSP, 8 bytes) in " + root.getPath() + ", channel c1 (hierarchy a,b)"));
        // A name holding quotes and angle brackets must come back HTML-escaped inside the value
        // attribute, or it would break the generated form.
        page = upload("say \"hi\" <b>.jsp", "c1");
        assertTrue(page, page.contains("name=\"jspNameH\" value=\"say &quot;hi&quot; &lt;b&gt;.jsp\">"));
    }

    @Test
    public void missingFieldsGiveTheErrorFormAndNonMultipartNothing() throws Exception {
        // An empty current channel produces the error form with Action def instead of the upload
        // form.
        String page = upload("hello.jsp", "");
        assertTrue(page, page.contains("name=\"Action\" value=\"def\"") && page.contains("An Error has occurred"));
        // A post that is not multipart gets an empty body back.
        assertEquals("", post("/servlet/UploadToWebServlet", "application/x-www-form-urlencoded", "jspNameH=x"));
    }
}
