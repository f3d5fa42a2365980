/*
 * Runs the getFile, data, runReport and link JSP pages end to end over HTTP. The class setup
 * copies the stubs home into a temporary folder, starts an InfoServer on a free port over it, and
 * starts a WebApp whose InfoServlet talks to that port with JSP tag pooling on. It logs in once
 * and keeps the session cookie in a static field, which open attaches to every later request, so
 * every test shares that one session. Tests that switch the global useTomcat preference set it
 * back to true in a finally block, because dataIsReplaced... expects true in its first assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import infoserver.InfoServer;
import jalvofen.api.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

/**
 * The JSP tags (getFile, data, runReport, link) from their pages in the web
 * app, logged in through InfoServlet against the information server stand-in.
 */
public class TagsTest {
    static WebApp app;
    static InfoServer server;
    /**
     * The repository folder inside the copied home; tests read report output from it and build
     * file paths for the link tag under it.
     */
    static File repository;
    /**
     * Only the name=value part of the login's Set-Cookie header: from "k=v; Path=/" just "k=v" is
     * kept and sent back as the Cookie header.
     */
    static String cookie;

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("infohome");
        Path from = Paths.get("stubs/infohome");
        // Files.walk is depth first and yields each folder before its contents, so every parent is
        // copied before its children. The source root itself is skipped because the temporary home
        // already exists and Files.copy would fail on it.
        for (Iterator it = Files.walk(from).iterator(); it.hasNext();) {
            Path p = (Path) it.next();
            if (!p.equals(from))
                Files.copy(p, home.resolve(from.relativize(p).toString()));
        }
        repository = home.resolve("repository").toFile();
        server = InfoServer.start(WebApp.freePort(), home.toString(), 600);
        Map params = new HashMap(); // tag handlers pooled, as the JSP servlet's default
        // Maps a servlet name to its init parameters, so InfoServlet reaches the server just
        // started rather than a fixed port.
        params.put("InfoServlet", Collections.singletonMap("infoport", String.valueOf(server.port)));
        params.put("jsp", Collections.singletonMap("enablePooling", "true"));
        app = new WebApp(params);
        // The login request carries the credentials in its query. The page must name the user;
        // otherwise there is no session and every test would fail for that reason alone.
        HttpURLConnection login = app.open("/servlet/InfoServlet?usr=admin&pwd=secret");
        String first = WebApp.body(login);
        assertTrue(first, first.contains("admin"));
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        server.stop();
    }

    static HttpURLConnection open(String url) throws Exception {
        // Resolving against the app's root URL accepts both a path like /jsp/x.jsp and the
        // absolute Location of a redirect. Redirects are not followed, so a test can check the 302
        // and its target itself.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(app.url("/")), url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookie);
        return c;
    }

    static String page(String path) throws Exception {
        return WebApp.body(open(path));
    }

    static void useTomcat(String value) {
        // Writes into the universal preferences of the Util singleton. The pages requested next
        // see the new value, as the tests that flip it assert.
        Util.getInstance().getUniversalPrefs().setProperty("useTomcat", value);
    }

    @Test
    public void getFilePutsTheFileInThePage() throws Exception {
        // a failing cartridge (an owner's folder is no file) and an unknown one leave the session usable
        page("/jsp/getFile.jsp?id=admin");
        assertTrue(page("/servlet/InfoServlet?cartridge=nosuch").contains("Unknown cartridge"));
        String page = page("/jsp/getFile.jsp?id=admin/sales.csv");
        assertTrue(page, page.contains("File: sales.csv, owner admin, 66 bytes"));
    }

    @Test
    public void dataIsReplacedUnderTomcatElseAddedAndShapesMustMatch() throws Exception {
        // With useTomcat true, data replaces earlier values: the List line keeps a; b and All ends
        // with only d.
        String page = page("/jsp/data.jsp");
        assertTrue(page, page.contains("List: a; b") && page.contains("All: d"));
        useTomcat("false");
        try {
            // With useTomcat false, values are added instead, so All collects a; b; c; d.
            assertTrue(page("/jsp/data.jsp").contains("All: a; b; c; d"));
            // wide=1 supplies data of a different shape. Adding it fails with vrtl_tag001, and the
            // All line is never written.
            page = page("/jsp/data.jsp?wide=1");
            assertTrue(page, page.contains("vrtl_tag001: The data can't be added"));
            assertFalse(page.contains("All:"));
        } finally {
            useTomcat("true");
        }
    }

    @Test
    public void runReportWritesTheFilteredTableAndNeedsASnapshotNameWhenRunaway() throws Exception {
        // The report definition is named by owner and name. The region=West filter keeps the Plums
        // row and drops Pears, and the output lands as admin/sales.html in the repository.
        String page = page("/jsp/runReport.jsp?defName=sales.csv&defOwner=admin&region=West");
        assertTrue(page, page.contains("Report output: sales.html (admin/sales.html)"));
        String out = new String(Files.readAllBytes(new File(repository, "admin/sales.html").toPath()), "UTF-8");
        assertTrue(out, out.contains("<TD>Plums</TD>") && !out.contains("Pears"));

        // In runaway mode the snapshot name sets the output file, so q1 gives admin/q1.html.
        // Without snapName the tag stops with vrtl_tag105.
        page = page("/jsp/runReport.jsp?defId=admin/sales.csv&runMode=runaway&snapName=q1");
        assertTrue(page, page.contains("(admin/q1.html)"));
        page = page("/jsp/runReport.jsp?defId=admin/sales.csv&runMode=runaway");
        assertTrue(page, page.contains("vrtl_tag105: The attribute snapName is needed when runMode is runaway."));
        assertTrue(page("/jsp/runReport.jsp?defId=admin/empty.csv").contains("Report contains no data."));
    }

    @Test
    public void linkRedirectsForwardsLinksAndShows() throws Exception {
        // The default method answers with a 302 to the OpenFile cartridge. Following that Location
        // returns the raw image, which begins with the GIF89a header.
        HttpURLConnection c = open("/jsp/link.jsp?fileId=admin/logo.gif");
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.contains("/servlet/InfoServlet?cartridge=com.jalvofen.report.server.cartridge.OpenFile"));
        assertTrue(page(location).startsWith("GIF89a"));

        File notes = new File(repository, "admin/notes.html");
        // method=forward takes a file system path and sends the file's own content as the page.
        String page = page("/jsp/link.jsp?method=forward&filePath=" + notes.getPath());
        assertTrue(page, page.startsWith("<HTML><HEAD><TITLE>Notes"));

        // method=link writes an anchor to InfoServlet with the fileId URL-encoded, so the slash in
        // admin/notes.html becomes %2F.
        page = page("/jsp/link.jsp?method=link&fileId=admin/notes.html");
        assertTrue(page, page.matches("(?s).*<A href=\"/servlet/InfoServlet\\?cartridge=[^\"]*fileId=admin%2Fnotes.html[^\"]*\" >admin/notes.html</A>.*"));
        page = page("/jsp/link.jsp?method=image&fileName=logo.gif&fileOwner=admin");
        assertTrue(page, page.contains("<img src=\"/servlet/InfoServlet?cartridge=") && page.contains("alt=\"logo.gif\""));

        // show embeds the snapshot: the default range drops the file's head, range=page keeps the
        // whole document with the header div inserted after BODY, and range=table keeps only the
        // table from a report. After that the page goes on past the tag.
        page = page("/jsp/link.jsp?method=show&fileName=notes.html&fileOwner=admin");
        assertTrue(page, page.contains("Report snapshot") && page.contains("Quarterly notes") && !page.contains("<TITLE>"));
        page = page("/jsp/link.jsp?method=show&range=page&fileName=notes.html&fileOwner=admin");
        assertTrue(page, page.matches("(?s).*<TITLE>Notes</TITLE></HEAD>\\s*<BODY>\\s*<div class=\"reportSnapHeader\">.*Quarterly notes.*"));
        page = page("/jsp/link.jsp?method=show&range=table&report=admin/sales.csv");
        assertTrue(page, page.contains("<TD>Pears</TD>") && !page.contains("<H3>") && page.contains("After the link."));
    }

    @Test
    public void tagsRunTheirCartridgeOnThisServerWhateverHostTheRequestNames() throws Exception {
        // The Host header names port 1, where nothing listens. The page can only be right if the
        // tag calls the cartridge on the server it runs on and ignores that host.
        String page = app.raw("GET /jsp/getFile.jsp?id=admin/sales.csv HTTP/1.0\r\nHost: 127.0.0.1:1\r\nCookie: "
                + cookie + "\r\n\r\n");
        assertTrue(page, page.contains("File: sales.csv, owner admin, 66 bytes"));
    }

    @Test
    public void reusedTagsTakeTheFileOfEachUse() throws Exception {
        // Tag handlers are pooled, so one instance serves several uses. After a use with id, a use
        // with ownerName and folderName must show notes.html and not the earlier file.
        page("/jsp/getFile.jsp?id=admin/sales.csv");
        String page = page("/jsp/getFile.jsp?ownerName=admin&folderName=notes.html");
        assertTrue(page, page.contains("File: notes.html"));
        try {
            for (String tomcat : new String[] {"false", "true"}) {
                useTomcat(tomcat);
                // A link built from a report and then one from a fileId, tried under both
                // useTomcat values: the second link must carry only its own fileId, with no
                // filePath_en left from the first.
                page("/jsp/link.jsp?method=link&report=admin/sales.csv");
                page = page("/jsp/link.jsp?method=link&fileId=admin/notes.html");
                assertTrue(page, page.contains("&amp;fileId=admin%2Fnotes.html&amp;") && !page.contains("filePath_en"));
            }
        } finally {
            useTomcat("true");
        }
    }

    @Test
    public void linkErrors() throws Exception {
        // With no file attribute the link tag fails with vrtl_tag305. The text before the tag is
        // written, but the page stops there.
        String page = page("/jsp/link.jsp");
        assertTrue(page, page.contains("Before the link.") && page.contains("vrtl_tag305: There is no file to link to."));
        assertFalse(page.contains("After the link."));
        // An empty report also leaves nothing to link to (vrtl_tag305), and an unknown method
        // gives vrtl_tag306.
        assertTrue(page("/jsp/link.jsp?report=admin/empty.csv").contains("vrtl_tag305"));
        assertTrue(page("/jsp/link.jsp?method=open&fileId=admin/notes.html").contains("vrtl_tag306"));
    }
}
