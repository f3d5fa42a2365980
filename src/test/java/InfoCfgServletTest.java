/*
 * Runs the configuration servlet over an infohome built under target. The two server scripts are
 * copied from stubs/infohome and made executable, and its properties file is copied with infoport
 * set to a free port. Each query word is sent as the whole query string and the trimmed answer
 * compared. Start and stop are confirmed by polling for a socket on that port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.WebApp;

public class InfoCfgServletTest {
    static WebApp app;
    /**
     * Absolute, so the path the servlet reports can be compared to it.
     */
    static File home = new File("target/ih-cfg").getAbsoluteFile();
    static int infoport;

    @BeforeClass
    public static void start() throws Exception {
        // an infohome two levels below the project, like stubs/infohome, with its own port
        new File(home, "server").mkdirs();
        for (String s : new String[] { "infosrv", "infoshutdown" }) {
            File to = new File(home, "server/" + s);
            Files.copy(new File("stubs/infohome/server/" + s).toPath(), to.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // The start and stop requests run these copies, which need execute permission.
            to.setExecutable(true);
        }
        infoport = WebApp.freePort();
        String props = new String(Files.readAllBytes(new File("stubs/infohome/server/infosrv.properties").toPath()), "UTF-8");
        FileOutputStream out = new FileOutputStream(new File(home, "server/infosrv.properties"));
        // replaceAll swaps each infoport=<digits> entry for the free port, so this server's port
        // is chosen by the test.
        out.write(props.replaceAll("infoport=\\d+", "infoport=" + infoport).getBytes("UTF-8"));
        out.close();
        app = new WebApp("InfoCfgServlet", new String[] {"infohome", home.getPath()});
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    static String ask(String query) throws Exception {
        // A null query sends the bare servlet path with no question mark.
        return app.get("/servlet/InfoCfgServlet" + (query == null ? "" : "?" + query)).trim();
    }

    @Test
    public void answersTheSettingsRead() throws Exception {
        assertEquals("" + infoport, ask("infoport"));
        // The home is answered with a trailing slash.
        assertEquals(home.getPath() + "/", ask("infohome"));
        assertEquals("1 1 1 0 1 0", ask("getroles"));
        assertEquals("1 0 1 0 0 1", ask("getSQLDrivers"));
        assertEquals("1 1 0 0", ask("getOLAPDrivers"));
    }

    @Test
    public void startsAndStopsTheServer() throws Exception {
        assertEquals("Jalvofen Infomation Center started.", ask("startserver"));
        assertTrue(waitFor(true));
        assertEquals("Jalvofen Infomation Center stopped.", ask("stopserver"));
        assertTrue(waitFor(false));
    }

    /**
     * Tries up to 100 times, 100 ms apart (about ten seconds), until a connection succeeds when up
     * is true or is refused when it is false.
     */
    static boolean waitFor(boolean up) throws Exception {
        for (int i = 0; i < 100; i++) {
            boolean answers;
            try {
                new Socket("127.0.0.1", infoport).close();
                answers = true;
            } catch (Exception e) {
                answers = false;
            }
            if (answers == up) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void servicesNeedTheNetCommand() throws Exception {
        // no "net" command on this machine: the Couldn't line
        assertEquals("Couldn't start Jalvofen Information Center. (service)", ask("startservice+jalvofen"));
        assertEquals("Couldn't stop Jalvofen Information Center. (service)", ask("stopservice+jalvofen"));
    }

    @Test
    public void otherQueriesAreInvalid() throws Exception {
        assertEquals("Invalid request.", ask(null));
        assertEquals("Invalid request.", ask("bogus"));
        // Guards the check above: a known word must not get the invalid answer.
        assertFalse(ask("infoport").equals("Invalid request."));
    }
}
