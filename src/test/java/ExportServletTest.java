/*
 * Drives ExportServlet end to end over HTTP. start() builds a temporary infohome holding the OLAP
 * settings and an empty packages/printing folder, then starts an InfoServer on a free port and a
 * WebApp whose InfoServlet and ExportServlet point at that port and folder. The tests share the
 * static server, app, home and base fields that start() sets. export() requests a page, checks the
 * query control block written under packages/printing, then follows the page's refresh URL to get
 * the rendered output. The tests cover the viewer launch page, HTML and PDF output in a logged-in
 * session, error reports, and how request values are escaped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import infoserver.InfoServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import selrivik.RepLogin.RLLoginInfo;
import testsupport.WebApp;

/** ExportServlet through the web app, the information server stand-in and the report engine stand-in. */
public class ExportServletTest {
    static InfoServer server;
    static WebApp app;
    static File home;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("infohome").toFile();
        Files.copy(new File("stubs/infohome/olap.properties").toPath(), new File(home, "olap.properties").toPath());
        // export() reads the query control block from this folder, so it must exist before any
        // test runs.
        new File(home, "packages/printing").mkdirs();
        int infoport = WebApp.freePort();
        server = InfoServer.start(infoport, home.getPath(), 60);
        Map params = new HashMap();
        params.put("InfoServlet", Collections.singletonMap("infoport", "" + infoport));
        params.put("ExportServlet", Collections.singletonMap("infohome", home.getPath()));
        app = new WebApp(params);
        // The prefix ends with '&', so each test appends its own parameters directly after it.
        base = "/servlet/ExportServlet?SOPort=" + infoport + "&SOCodeBase=/cb&SOImageBase=/img"
                + "&servletURL=/servlet/InfoServlet&SOUserName=alice&";
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        server.stop();
    }

    /**
     * Returns capture group 1 of the first match. When nothing matches, the assertion fails and
     * shows the whole page s as its message.
     */
    static String group(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        assertTrue(s, m.find());
        return m.group(1);
    }

    @Test
    public void javaGivesTheViewerLaunchPage() throws Exception {
        // The name is sent twice-encoded: the first decode leaves %20, and the test expects the
        // servlet to decode it again to the spaces checked below.
        String page = app.get(base + "SOOutputFormat=java&sUseJar=true&SOPresentationName=Sales%2520by%2520Region&SOPresentationID=101&sessionID=S1");
        assertTrue(page, page.contains("codebase=\"/cb/\" archive=\"olapviewer.jar\"") && !page.contains("Error"));
        assertTrue(page.contains("<param name=\"presentationName\" value=\"Sales by Region\">")
                && page.contains("<param name=\"presentationID\" value=\"101\">") && page.contains("<param name=\"sessionID\" value=\"S1\">"));
    }

    /** The output's page, checking the query control block; the output is fetched through the refresh URL. */
    static String export(String query, String qcbLine) throws Exception {
        String page = app.get(base + query);
        // The link names the control block file, X followed by seven digits, under the code base's
        // printing folder.
        String file = group("href=\"/cb/printing/(X\\d{7})\\.", page);
        String qcb = new String(Files.readAllBytes(new File(home, "packages/printing/" + file).toPath()), "UTF-8");
        // The expected password is built with RLLoginInfo.encode, so the check does not hard-code
        // the encoded form.
        assertTrue(qcb, qcb.contains("DBUSER=sales_ro\nDBENCODEDPASSWORD=" + RLLoginInfo.encode("s3cret") + "\n") && qcb.contains(qcbLine));
        return app.get(group("URL=([^\"]+)\"", page));
    }

    @Test
    public void htmlAndPdfAreRenderedAndServedInTheSession() throws Exception {
        // Logs in through InfoServlet and takes the session id from the element whose id is
        // ISSessionID.
        String sid = group("id=\"ISSessionID\">(\\w+)<", app.get("/servlet/InfoServlet?usr=alice&pwd=x"));
        String html = export("sessionID=" + sid + "&SOBookmarkID=7&SOPageDim_Product%2520Line=Bikes",
                "EXT=html\n##~~\nNAME=Sales by Region\nBOOKMARK=West 2002\nLAYOUT=ROWS Region; COLUMNS Quarter; MEASURE Revenue\n");
        assertTrue(html, html.contains("<li>PAGEDIM=Year=2002</li>") && html.contains("<li>PAGEDIM=Product Line=Bikes</li>"));
        String pdf = export("sessionID=" + sid + "&SOOutputFormat=pdf&SOPresentationID=102&SOProp_pdf=on", "PRINT_STYLE=CHART2D\nUSE_PDF=true");
        assertTrue(pdf, pdf.startsWith("%PDF-1.4") && pdf.contains("/OpenAction") && pdf.contains("(  PAGEDIM=Region=All Regions) Tj"));
        assertTrue(pdf, pdf.contains("(  NAME=Revenue Trend) Tj") && pdf.contains("(  LAYOUT=ROWS Quarter; MEASURE Revenue) Tj"));
        // the same page dimensions in another presentation: its own name and layout are printed
        String other = export("sessionID=" + sid + "&SOOutputFormat=pdf&SOPresentationID=103&SOProp_pdf=on", "##~~\nNAME=Units by Quarter\n");
        assertTrue(other, other.contains("(  LAYOUT=ROWS Quarter; MEASURE Units) Tj") && !other.contains("Revenue"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // No presentation has id 999, so the descriptor lookup must report it.
        String bad = app.get(base + "SOPresentationID=999");
        assertTrue(bad, bad.contains("Error from OLAPRunner.getDescriptor() -- [no presentation 999]"));
        bad = app.get(base + "SOPresentationID=101&SOPageDim_Color=red");
        assertTrue(bad, bad.contains("Error from OLAPRunner.applyPageDimSels() -- [no page dimension Color in the layout]"));
        // A non-numeric port: the page must carry both the error text and a stack trace inside
        // pre.
        bad = app.get("/servlet/ExportServlet?SOPort=x");
        assertTrue(bad, bad.contains("Exception from OLAPRunner -- [bad information server port x]")
                && bad.contains("<pre>java.lang.NullPointerException"));
    }

    @Test
    public void requestNamesNoFolderValuesStayOneLineMarkupIsText() throws Exception {
        File other = Files.createTempDirectory("other").toFile();
        new File(other, "packages/printing").mkdirs();
        // The infohome named in the request must not be used, and the %0A in the value must not
        // start a new line, so EXT=pdf stays inside PFILE.
        export("SOInfohome=" + other + "&SOPresentationID=101&SOProp_html=p%0AEXT=pdf", "EXT=html\nPFILE=pEXT=pdf\n##~~");
        // Nothing may be written in the folder named by SOInfohome.
        assertEquals(0, new File(other, "packages/printing").list().length);
        export("SOPresentationID=101&SOPageDim_Year=2001%0AYear=1999", "\nPAGEDIM=Year=2001Year=1999\n");
        // A code base containing <b> must appear in the link escaped as text, not as markup.
        String page = app.get(base.replace("/cb", "/%3Cb%3E") + "SOPresentationID=101");
        assertTrue(page, page.contains("<a href=\"/&lt;b&gt;/printing/X"));
    }
}
