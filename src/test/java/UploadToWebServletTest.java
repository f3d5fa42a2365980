import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

public class UploadToWebServletTest {
    static WebApp app;
    static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = new File(Files.createTempDirectory("upload").toFile(), "jsp");
        app = new WebApp("UploadToWebServlet", new String[] {"JSPRoot", root.getPath()});
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    static String post(String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(app.url("/servlet/UploadToWebServlet")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return WebApp.body(c);
    }

    static String upload(String name, String channel) throws Exception {
        String[][] fields = { { "jspNameH", name }, { "jspDescH", "d" }, { "jspKeyWordsH", "k" }, { "overWriteH", "true" },
                { "currentChannel", channel }, { "channelHierarchy", "a|b" }, { "ISSESSIONID", "S1" }, { "ActionURL", "/servlet/InfoServlet" } };
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
            b.append("--XX\r\nContent-Disposition: form-data; name=\"" + fields[i][0] + "\"\r\n\r\n" + fields[i][1] + "\r\n");
        b.append("--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"C:\\dir\\hello.jsp\"\r\n\r\n<%= 1 %>\r\n--XX--\r\n");
        return post("multipart/form-data; boundary=XX", b.toString());
    }

    @Test
    public void savesTheFileAndSubmitsTheUploadToTheCartridge() throws Exception {
        String page = upload("C:\\dir\\hello.jsp", "c1");
        assertEquals("<%= 1 %>", new String(Files.readAllBytes(new File(root, "hello.jsp").toPath()), "UTF-8"));
        assertTrue(page, page.contains("onload='document.sendToCart.submit()'") && page.contains("action=\"/servlet/InfoServlet\""));
        assertTrue(page.contains("value=\"jalvofen.express.ExpUploadJSP\"") && page.contains("name=\"Action\" value=\"upload\""));
        assertTrue(page.contains("name=\"fileStatus\" value=\"1\"") && page.contains("name=\"fileLength\" value=\"8\""));
        assertTrue(page.contains("name=\"channelHierarchy\" value=\"a\"") && page.contains("name=\"channelHierarchy\" value=\"b\""));
    }

    @Test
    public void missingFieldsGiveTheErrorFormAndNonMultipartNothing() throws Exception {
        String page = upload("hello.jsp", "");
        assertTrue(page, page.contains("name=\"Action\" value=\"def\"") && page.contains("An Error has occurred"));
        assertEquals("", post("application/x-www-form-urlencoded", "jspNameH=x"));
    }
}
