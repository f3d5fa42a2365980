/*
 * Tests the HTTP tunnelling servlet against an echo peer on a loopback ServerSocket, whose port
 * the web app gets as infoport, with a timeout of 1. Each request posts one command line (connect,
 * data or close) and the tests check the reply text. A semaphore counts the sockets the peer
 * accepts, so a test can see that connect reached it, and reflection on the servlet's conns table
 * shows when a closed key is dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import selrivik.HttpTunneling.IShttpProxySrv;
import testsupport.WebApp;

public class IShttpProxyTest {
    /**
     * The body the servlet answers when a key's connection is gone.
     */
    static final String ERROR = "ERROR: connection failed or socket closed";
    static WebApp app;
    static ServerSocket peer;
    /**
     * Released once per accepted socket; connect tests wait on it.
     */
    static Semaphore accepted = new Semaphore(0);

    @BeforeClass
    public static void start() throws Exception {
        peer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop ends through the swallowed exception when stop closes peer.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = peer.accept();
                    accepted.release();
                    new Thread(() -> echo(s)).start();
                }
            } catch (Exception e) {
            }
        }).start();
        app = new WebApp("IShttpProxy", new String[] {"infoport", "" + peer.getLocalPort(), "timeout", "1"});
    }

    /**
     * Writes back each chunk it reads until the client closes or fails, so data sent through the
     * tunnel returns unchanged.
     */
    static void echo(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
        } catch (Exception e) {
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        peer.close();
    }

    /**
     * ISO-8859-1 maps each character to one byte, so the lengths in data commands match the body
     * bytes.
     */
    static String post(String body) throws Exception {
        HttpURLConnection c = app.open("/servlet/IShttpProxy");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("ISO-8859-1"));
        return WebApp.body(c);
    }

    /** host and port 0 give way to infohost and infoport */
    static String connect() throws Exception {
        // The answer names a new key, e.g. "connect ab12 0 \n" yields ab12, which later commands
        // begin with.
        String answer = post("k1 connect nohost.invalid 0\n");
        assertTrue(answer, answer.matches("connect \\w+ 0 \n"));
        return answer.split(" ")[1];
    }

    @Test
    public void connectOpensTheSocketToTheInfoServer() throws Exception {
        // Drops permits left by earlier tests, so the acquire below counts only this connect.
        accepted.drainPermits();
        connect();
        assertTrue(accepted.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void dataIsForwardedAndThePeersAnswerReturned() throws Exception {
        String skey = connect();
        // A data command gives the body length then a second number; the reply swaps them and
        // carries the echoed bytes, e.g. 5 7 with hello returns data 7 5 and hello.
        assertEquals("data 7 5 \nhello", post(skey + " data 5 7\n\nhello"));
        // A zero-length body still gets a reply, here data 8 0 and a blank line.
        assertEquals("data 8 0 \n\n", post(skey + " data 0 8\n\n"));
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        String skey = connect();
        assertEquals("closed " + skey + " 0\n", post(skey + " close\n"));
        assertEquals(ERROR, post(skey + " data 2 1\n\nok"));
        // unused for three timeouts, the closed key leaves the table
        java.lang.reflect.Field f = IShttpProxySrv.class.getDeclaredField("conns");
        f.setAccessible(true);
        Hashtable conns = (Hashtable) f.get(null);
        for (int i = 0; i < 50 && conns.containsKey(skey); i++)
            Thread.sleep(100);
        assertFalse(conns.containsKey(skey));
    }

    @Test
    public void anIdleConnectionIsDropped() throws Exception {
        String skey = connect();
        // 2.5 seconds covers more than two one-second timeouts, after which the idle connection is
        // dropped.
        Thread.sleep(2500);
        assertEquals(ERROR, post(skey + " data 2 1\n\nok"));
    }
}
