/*
 * Drives ISRetrieve the way a portal does: a PortalIfc implementation hands it the session id, the
 * home folder and a byte buffer, and each call passes a parameter table whose values are
 * one-element string arrays. Class setup writes a properties file naming a free port, starts an
 * InfoServer on that port over the temporary home, and logs in once to get the session id that
 * every test shares. A served query writes its page into the buffer and returns an empty array,
 * while refusals and unparsable queries return their message as bytes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import infoserver.InfoServer;
import jalvofen.api.Util;
import jalvofen.portalapi.PortalIfc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import selrivik.SessionMgr.ISRetrieve;
import selrivik.SessionMgr.ISSessionProxy;
import selrivik.SpaceManager.SMLMFileReader;
import testsupport.WebApp;

// ISRetrieve as a portal drives it (README example), against the information server stand-in.
public class ISRetrieveTest {
    static InfoServer server;
    static String home, sid;

    /**
     * sid is copied from the class field when each Portal is built, so a Portal must be made after
     * start has logged in; tests overwrite it to present another session.
     */
    static class Portal implements PortalIfc {
        String sid = ISRetrieveTest.sid;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        public String getSession() { return sid; }
        public String getJalvofenPath() { return home; }
        public OutputStream getOutputStream() { return out; }
    }

    @BeforeClass
    public static void start() throws Exception {
        int port = WebApp.freePort();
        File dir = Files.createTempDirectory("infohome").toFile();
        File props = new File(dir, SMLMFileReader.FILE_NAME);
        // mkdirs creates any folders that FILE_NAME puts between the temporary directory and the
        // file.
        props.getParentFile().mkdirs();
        FileWriter w = new FileWriter(props);
        w.write("infoport=" + port + "\n");
        w.close();
        home = dir.getPath();
        server = InfoServer.start(port, home, 60);
        // Logs in through the session proxy; the returned id is what each Portal hands to
        // ISRetrieve.
        sid = ISSessionProxy.exchange("127.0.0.1", port, "LOGIN", null, "usr=ann&pwd=x").getSessionId();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds the table from alternating key and value arguments, wrapping each value in a
     * one-element array; an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    static Hashtable query(String... kv) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < kv.length; i += 2)
            t.put(kv[i], new String[] {kv[i + 1]});
        return t;
    }

    /**
     * Original_Query values arrive URL-encoded, so "callback=/cgi/TT?x=1" becomes
     * "callback%3D%2Fcgi%2FTT%3Fx%3D1".
     */
    static String callback(String original) throws Exception {
        return URLEncoder.encode(original, "UTF-8");
    }

    // the page the cgi answered, checked to be reached through the portal with an empty result
    static String page(ISRetrieve r, Portal p, Hashtable q) {
        // The buffer is shared across calls on one Portal, so it is cleared to leave only this
        // call's page.
        p.out.reset();
        assertEquals(0, r.handleService(p, q).length);
        return p.out.toString();
    }

    @Test
    public void answersEachQueryFormThroughThePortal() throws Exception {
        ISRetrieve r = new ISRetrieve();
        Portal p = new Portal();
        String cb = "callback=/cgi/TT?x=1";
        String s = page(r, p, query("callback", "", "Original_Query", callback(cb)));
        assertTrue(s, s.contains("<h1>TT</h1>") && s.contains("<li>x = 1</li>") && s.contains(sid));
        // While isWindowUTF8 is not true, a plain parameter ahead of the callback is dropped, but
        // a $-prefixed one is kept.
        s = page(r, p, query("callback", "", "Original_Query", callback("p=2&" + cb)));
        assertFalse(s, s.contains("<li>p = 2</li>"));
        s = page(r, p, query("callback", "", "Original_Query", callback("$numvaxes=3&" + cb)));
        assertTrue(s, s.contains("<li>x = 1</li>") && s.contains("<li>$numvaxes = 3</li>"));
        // isWindowUTF8 is a process-wide preference, so the old value is put back in finally for
        // the tests that follow.
        Properties prefs = Util.getInstance().getUniversalPrefs();
        String utf8 = prefs.getProperty("isWindowUTF8");
        prefs.setProperty("isWindowUTF8", "true");
        try {
            // With isWindowUTF8 set to true, the plain parameter p=2 now reaches the cgi.
            s = page(r, p, query("callback", "", "Original_Query", callback("p=2&" + cb)));
            assertTrue(s, s.contains("<li>x = 1</li>") && s.contains("<li>p = 2</li>"));
            s = page(r, p, query("callback", "", "Original_Query", callback(cb)));
            assertTrue(s, s.contains("<h1>TT</h1>") && s.contains("<li>x = 1</li>"));
        } finally {
            prefs.setProperty("isWindowUTF8", utf8);
        }
        // fileInfo's value is passed through to the fileinfo cgi as its query.
        s = page(r, p, query("fileInfo", "name=a.txt"));
        assertTrue(s, s.contains("<h1>fileinfo</h1>") && s.contains("<li>name = a.txt</li>"));
        // url holds an encrypted cgi path; appended text is added to its query, so $col=1 arrives
        // as col = 1, while a .csv suffix keeps the encrypted query's col=2.
        s = page(r, p, query("url", Util.encrypt("/cgi/extract?") + "$col=1"));
        assertTrue(s, s.contains("<h1>extract</h1>") && s.contains("<li>col = 1</li>"));
        s = page(r, p, query("url", Util.encrypt("/cgi/extract?col=2") + ".csv"));
        assertTrue(s, s.contains("<h1>extract</h1>") && s.contains("<li>col = 2</li>"));
        s = page(r, p, query("url", Util.encrypt("/cgi/url?u%3Dhttp%3A%2F%2Fa")));
        assertTrue(s, s.contains("<h1>url</h1>") && s.contains("<li>u = http://a</li>"));
        // Here the encrypted cgi path follows a leading folder in a, and o supplies the query.
        s = page(r, p, query("a", "/x/" + Util.encrypt("/cgi/upfile"), "o", "y=5"));
        assertTrue(s, s.contains("<h1>upfile</h1>") && s.contains("<li>y = 5</li>"));
    }

    @Test
    public void refusalsAndUnparsableQueriesComeBackAsBytes() throws Exception {
        ISRetrieve r = new ISRetrieve();
        Portal p = new Portal();
        Hashtable tt = query("fileInfo", "n=1");
        // An id the server does not know comes back as an Unknown session message.
        p.sid = "nosuch";
        assertTrue(new String(r.handleService(p, tt)).contains("Unknown session"));
        p.sid = sid;
        String s = new String(r.handleService(p, query("a", Util.encrypt("/cgi/nope"), "o", "")));
        assertTrue(s, s.contains("Unknown cgi"));
        assertEquals(0, p.out.size());
        // o without a, and a url value of zz?, both give the same fixed error text.
        assertEquals("Portal Error: Unable to retrieve URL", new String(r.handleService(p, query("o", "y=5"))));
        assertEquals("Portal Error: Unable to retrieve URL", new String(r.handleService(p, query("url", "zz?"))));
    }
}
