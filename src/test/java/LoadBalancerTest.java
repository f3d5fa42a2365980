/*
 * Runs InfoServletLB with a config file of two nodes, each checked against its own InfoServer
 * through srvport, while redirects name the httpport values 1111 and 2222. Requests are redirected
 * to the live nodes in turn; after a server stops and a round of pings passes, its node leaves the
 * rotation, and with both gone the servlet answers 503.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import infoserver.InfoServer;
import testsupport.WebApp;

/** InfoServlet in load-balancer mode over two nodes, each a stand-in server. */
public class LoadBalancerTest {
    static WebApp app;
    static InfoServer a, b;

    @BeforeClass
    public static void start() throws Exception {
        a = InfoServer.start(WebApp.freePort(), "stubs/infohome", 60);
        b = InfoServer.start(WebApp.freePort(), "stubs/infohome", 60);
        File cfg = new File("target/lb-test.cfg");
        FileOutputStream out = new FileOutputStream(cfg);
        // poll and wait are given on the first node only.
        out.write(("# two nodes, one instance each\n"
                + "1 httpsrv=127.0.0.1;httpport=1111;srvport=" + a.port + ";cluster=1;poll=1;wait=1\n"
                + "1 httpsrv=127.0.0.1;httpport=2222;srvport=" + b.port + ";cluster=1\n")
                .getBytes("UTF-8"));
        out.close();
        app = new WebApp("InfoServletLB", new String[] {"LB", cfg.getPath()});
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        a.stop();
        b.stop();
    }

    static HttpURLConnection ask(String query) throws Exception {
        return app.open("/servlet/InfoServletLB?" + query);
    }

    @Test
    public void redirectsToTheLiveNodesInTurnThenAnswers503() throws Exception {
        String first = ask("APPL=x&usr=ann").getHeaderField("Location");
        String second = ask("APPL=x&usr=ann").getHeaderField("Location");
        // The redirect keeps the query and adds the cartridge and REDIRECT parameters.
        assertEquals("http://127.0.0.1:1111/servlet/InfoServlet?APPL=x&usr=ann"
                + "&cartridge=jalvofen.portal.Portal&REDIRECT=true", first);
        assertEquals(first.replace("1111", "2222"), second);
        // The third request turns back to 1111, and PortalLogin goes to the login page naming the
        // servlet.
        assertEquals("http://127.0.0.1:1111/selrivik/index.html?servlet=/servlet/InfoServlet",
                ask("APPL=PortalLogin").getHeaderField("Location"));
        // The fourth request goes to 2222; with no query, the redirect has an empty query before
        // the added parameters.
        assertEquals(second.replace("APPL=x&usr=ann", ""), app.open("/servlet/InfoServletLB").getHeaderField("Location"));

        a.stop();
        Thread.sleep(2500); // a round of pings
        // With a down, both requests go to b.
        assertEquals(second, ask("APPL=x&usr=ann").getHeaderField("Location"));
        assertEquals(second, ask("APPL=x&usr=ann").getHeaderField("Location"));

        b.stop();
        Thread.sleep(2500);
        assertEquals(503, ask("APPL=x").getResponseCode());
    }
}
