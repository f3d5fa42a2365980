/*
 * Checks that the keep-alive servlet, reached through a web app shared by the class, answers
 * status 200 with an HTML content type and an empty body.
 */
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

public class ISKeepAliveTest {
    static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = new WebApp(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void answersAnEmptyHtmlPage() throws Exception {
        HttpURLConnection c = app.open("/servlet/ISKeepAlive?x=1");
        assertEquals(200, c.getResponseCode());
        // A charset parameter may follow the type, so only the part before the first semicolon is
        // compared.
        assertEquals("text/html", c.getContentType().split(";")[0]);
        assertEquals("", WebApp.body(c));
    }
}
