/*
 * Checks CustomCallHandler through the calls the job service makes. runJob builds a DrillTarget to
 * a customer call servlet that carries URL_METHOD and a parameter full of characters needing
 * escapes. It wraps that target in CustomMeta with a context holding the root URL, stamps start
 * and finish, then calls jobDone with the result. For GET the handler sets the file reference's
 * URI to the target plus a query. For POST it writes a self-submitting HTML page into websqlbr/tmp
 * under the document home and points the file's path and URI at that page. Tests choose the home
 * through the jalvofen.documentHome system property, which clear removes after each test.
 */
package com.jalvofen.report.shared.process;

import static org.junit.Assert.*;

import com.jalvofen.report.shared.FileReference;
import com.jalvofen.report.shared.link.CustomCallURLBuilder;
import com.jalvofen.report.shared.meta.CustomMeta;
import com.jalvofen.report.shared.meta.DrillTarget;
import com.jalvofen.services.job.JobEvent;
import com.jalvofen.services.job.JobResult;

import java.io.File;
import java.nio.file.Files;

import org.apache.avalon.framework.context.DefaultContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The custom call handler as the job service joins it (see README). */
public class CustomCallHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After public void clear() { System.clearProperty("jalvofen.documentHome"); }

    // Plays the job service: stamp start, run, stamp finish, report the result.
    static CustomCallHandler runJob(String method, JobResult result) {
        // Port 1 on the loopback address is never contacted. The handler only builds a URL or a
        // page from the target.
        DrillTarget target = new DrillTarget("http://127.0.0.1:1/servlet/CustomerCallServlet");
        target.addParameter("URL_METHOD", method);
        // The value mixes =, quotes, <, > and &, so a missing escape shows both in the query and
        // in the HTML form.
        target.addParameter("customParam", "a=\"<b>\" & c");
        DefaultContext ctx = new DefaultContext();
        ctx.put("JALVOFEN_ROOT_URL", "http://127.0.0.1:1/");
        CustomCallHandler h = new CustomCallHandler(ctx, new CustomMeta(target));
        h.setReportStart();
        h.setReportFinish();
        h.jobDone(new JobEvent(result));
        return h;
    }

    @Test public void getSetsTheCustomCallUrlWithStampsInTheShippedPattern() {
        // The home under src/main/webapp gives the shipped configuration, whose stamps are 14
        // digits each.
        System.setProperty("jalvofen.documentHome", "src/main/webapp");
        FileReference f = new FileReference("7", "sales", "ann", "/rep/sales.html");
        runJob("GET", new FileResult(f, true));
        // URL_METHOD is not passed on. customParam is form-encoded: = becomes %3D, " becomes %22,
        // < becomes %3C, a space becomes + and & becomes %26. reportUrl is the file's path, since
        // no URI was set, and the stamps follow in start then finish order.
        assertTrue(f.getURI(), f.getURI().matches("http://127\\.0\\.0\\.1:1/servlet/CustomerCallServlet"
            + "\\?customParam=a%3D%22%3Cb%3E%22\\+%26\\+c&reportUrl=%2Frep%2Fsales\\.html"
            + "&reportStart=\\d{14}&reportFinish=\\d{14}"));
        // For GET the handler changes the URI only; the file path stays the report's own.
        assertEquals("/rep/sales.html", f.getPath());
    }

    File javaTimeHome() throws Exception {
        // Builds a home whose CustomCallConfig.xml selects JavaTimeStamp and returns the
        // websqlbr/tmp folder where POST pages are written. With that option the stamps are
        // milliseconds, as postWrites... checks.
        File home = tmp.getRoot();
        new File(home, "websqlbr/admin").mkdirs();
        new File(home, "websqlbr/tmp").mkdirs();
        Files.write(new File(home, "websqlbr/admin/CustomCallConfig.xml").toPath(),
            ("<config><option name=\"CustomcallTimestamp\"><value>JavaTimeStamp</value>"
            + "</option></config>").getBytes());
        System.setProperty("jalvofen.documentHome", home.getPath());
        return new File(home, "websqlbr/tmp");
    }

    @Test public void postWritesAnEscapedAutoSubmitFormAndPointsTheFileAtIt() throws Exception {
        File dir = javaTimeHome();
        long before = System.currentTimeMillis();
        FileReference f = new FileReference("7", "sales", "ann", "/rep/sales.html");
        // With a URI already set, reportUrl in the form is that URI rather than the path.
        f.setURI("http://127.0.0.1:1/rep/sales.html");
        runJob("POST", new FileResult(f, true));
        File[] pages = dir.listFiles();
        assertEquals(1, pages.length);
        assertTrue(pages[0].getName().matches("\\d+_customcall\\.html"));
        // The file now refers to the generated page: the path is the page on disk, and the URI is
        // the root URL plus websqlbr/tmp plus its name.
        assertEquals(pages[0].getPath(), f.getPath());
        assertEquals("http://127.0.0.1:1/websqlbr/tmp/" + pages[0].getName(), f.getURI());
        String html = new String(Files.readAllBytes(pages[0].toPath()));
        assertTrue(html.contains("onload=\"document.customcallForm.submit()\""));
        assertTrue(html.contains("method=\"post\" action=\"http://127.0.0.1:1/servlet/CustomerCallServlet\""));
        // Inside the HTML attribute the same value is entity-escaped instead of URL-encoded.
        assertTrue(html.contains("name=\"customParam\" value=\"a=&quot;&lt;b&gt;&quot; &amp; c\""));
        assertTrue(html.contains("name=\"reportUrl\" value=\"http://127.0.0.1:1/rep/sales.html\""));
        assertFalse(html.contains("URL_METHOD"));
        // Pulls out the reportStart value, which must fall between the time taken before the job
        // and now, i.e. a plain millisecond count.
        String start = html.replaceAll("(?s).*name=\"reportStart\" value=\"(\\d+)\".*", "$1");
        assertTrue(start, Long.parseLong(start) >= before && Long.parseLong(start) <= System.currentTimeMillis());
    }

    @Test public void postJobsInTheSameMinuteGetAPageEach() throws Exception {
        File dir = javaTimeHome();
        // Two POST jobs run back to back must write two separate pages, not one over the other.
        FileReference a = new FileReference("7", "a", "ann", "/rep/a.html"), b = new FileReference("8", "b", "ann", "/rep/b.html");
        runJob("POST", new FileResult(a, true));
        runJob("POST", new FileResult(b, true));
        assertEquals(2, dir.listFiles().length);
        // Without a URI, a's page carries its own report path as reportUrl.
        assertTrue(new String(Files.readAllBytes(new File(a.getPath()).toPath())).contains("/rep/a.html"));
    }

    @Test public void aHandlerMadeFromABuilderStampsAndSetsTheUrl() {
        System.setProperty("jalvofen.documentHome", "src/main/webapp");
        DrillTarget target = new DrillTarget("http://127.0.0.1:1/c");
        target.addParameter("URL_METHOD", "GET");
        // The builder constructor with a null context still stamps and rewrites the URL.
        CustomCallHandler h = new CustomCallHandler(new CustomCallURLBuilder(null, new CustomMeta(target)));
        h.setReportStart();
        FileReference f = new FileReference("7", "sales", "ann", "/rep/sales.html");
        h.jobDone(new JobEvent(new FileResult(f, true)));
        // Only setReportStart was called, so the query ends with reportStart and has no
        // reportFinish. A target without customParam yields only reportUrl before it.
        assertTrue(f.getURI(), f.getURI().matches("http://127\\.0\\.0\\.1:1/c\\?reportUrl=%2Frep%2Fsales\\.html&reportStart=\\d{14}"));
    }

    @Test public void failedJobOrNonFileResultChangesNothing() throws Exception {
        File dir = javaTimeHome();
        FileReference f = new FileReference("7", "sales", "ann", "/rep/sales.html");
        // An unsuccessful FileResult changes nothing for GET or POST. Neither does a successful
        // result that is not a FileResult.
        runJob("GET", new FileResult(f, false));
        runJob("POST", new FileResult(f, false));
        runJob("POST", new JobResult() { public boolean isSuccessful() { return true; } });
        assertNull(f.getURI());
        assertEquals("/rep/sales.html", f.getPath());
        // The URI stays null, the path is unchanged and no page is written.
        assertEquals(0, dir.listFiles().length);
    }
}
