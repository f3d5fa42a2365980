import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

public class TagsTest {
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
    public void data() throws Exception {
        String page = app.get("/jsp/data.jsp"); app.get("/jsp/data.jsp"); page = app.get("/jsp/data.jsp");
        System.out.println(page);
        assertTrue(page, page.contains("All: d"));
    }
}
