/*
 * Checks what the user info panel shows, enables and refuses for objects in a temporary
 * repository, with the server configuration in a file under a temporary info home. setUp has to
 * run first: it points the repository at a temp folder just for the Util.getInstance call, stores
 * INFOHOME, creates the users, group, role, application and file type, and writes the default
 * configuration. updateUser rewrites that file with conf before building each later panel. Error
 * dialogs are caught by the dialog helper, which runs a watcher thread alongside the action that
 * opens them.
 */
package selrivik.SpaceSqlAdmin;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import jalvofen.api.*;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of the user info panel over a repository and server configuration in temporary folders.
// AWT text fields need a display: .ci/run runs the tests under xvfb-run.
public class SMUIPanelUserInfoTest {

    static Util util;
    static Path infoHome;
    /**
     * The nano-clock suffix keeps this run's names apart from any objects already in the
     * repository.
     */
    static String id = "-" + System.nanoTime();
    static String ann = "ann" + id, bob = "bob" + id;

    @BeforeClass
    public static void setUp () throws Exception {
        // Assume skips every test, rather than failing it, when there is no display.
        Assume.assumeFalse("AWT needs a display", GraphicsEnvironment.isHeadless());
        System.setProperty("jalvofen.REPHOME", Files.createTempDirectory("rep") + "/");
        util = Util.getInstance();
        System.clearProperty("jalvofen.REPHOME");
        infoHome = Files.createTempDirectory("infohome");
        // The server folder must exist before conf writes infosrv.properties into it.
        Files.createDirectories(infoHome.resolve("server"));
        util.getUniversalPrefs().setProperty("INFOHOME", infoHome.toString());
        User a = (User)make("RPUSER", ann, "an analyst", "secret", "Ann Lee");
        // Ann gets an IPv6 address and bob a wildcard IPv4 one, so updateUser sees both address
        // forms.
        a.setIP("fc00:0:0:0:217:31ff:fe06:e04f");
        // Ann is locked and bob's password is set afterwards; updateUser expects the account and
        // must-change flags set for ann and clear for bob.
        a.lockAccount();
        User b = (User)make("RPUSER", bob, "a boss", "x", "Bob Ray");
        b.setIP("10.0.*.12");
        b.setPassword("pw");
        make("RPGROUP", "sales" + id, "Sales team", "g");
        make("ROLE", "audit" + id, "Auditors", "r");
        Application app = (Application)make("APPLICATION", "links" + id, "Create, Edit, Run links");
        // The last value is the application's cache id as text; the panel shows it back as the
        // application's name in its portlet field.
        make("FILETYPE", "pdf" + id, "PDF", null, null, "application/pdf", "jalvofen.Pdf", "" + app.getCacheID());
        conf("internal,3,30,IP_POLICY_HYBRID");
    }

    static Object make (String type, String... values) {
        return ((JalvofenObjectFactory)util.getFactory(type)).create(values, true);
    }

    static void conf (String auth) throws Exception {
        // The whole file is rewritten on each call, so every setting a test needs must be in the
        // auth list.
        Files.write(infoHome.resolve("server/infosrv.properties"), ("PASSWORD=90\nAUTHENTICATION=" + auth + "\n").getBytes());
    }

    static SMUIPanelUserInfo panel (int type, String name) {
        // The type codes the tests pass are 2 for users, 3 groups, 8 roles, 9 applications and 11
        // file types, matching the objects each one opens.
        return new SMUIPanelUserInfo(1, type, name, new SMSession());
    }

    static Frame show (SMUIPanelUserInfo p) {
        Frame f = new Frame();
        f.add(p);
        f.pack();
        // The frame has to be showing before focus can reach a field.
        f.setVisible(true);
        return f;
    }

    static void waitFor (java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 100 ms for about five seconds and returns quietly on timeout, leaving the
        // caller's own assertion to report the failure.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    // runs r and gives the message of the error dialog it opens (closing it), or null
    static String dialog (Runnable r) throws Exception {
        String[] msg = new String[1];
        // For about five seconds the watcher looks for a showing error dialog, takes the text of
        // its first component, read as a Label, and disposes it so r can return if it waits on the
        // dialog.
        Thread closer = new Thread(() -> {
            for (int i = 0; i < 50 && msg[0] == null; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof SMDialogErr1 && w.isShowing()) {
                        msg[0] = ((Label)((Container)w).getComponent(0)).getText();
                        w.dispose();
                    }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        closer.start();
        r.run();
        // The join returns once a dialog was found or the watcher timed out, so null means no
        // dialog appeared in that time.
        closer.join();
        return msg[0];
    }

    @Test
    public void addMode () throws Exception {
        SMUIPanelUserInfo p = new SMUIPanelUserInfo(new SMSession());
        Frame f = show(p);
        // Focus arrives asynchronously after the frame shows, so the test waits for it.
        waitFor(() -> p.tfUsername.isFocusOwner());
        assertTrue(p.tfUsername.isFocusOwner());
        assertEquals("", p.getUsername() + p.getPassword() + p.getFullname() + p.getDescription());
        // In add mode the four empty IPv4 fields are joined by dots, giving three dots.
        assertEquals("...", p.getIPaddress());
        assertTrue(p.ipv4Checkbox.getState() && p.ipv6Checkbox.getParent() != null);
        assertSame(p, p.jctbox_acc.getParent());
        assertTrue(p.getMustchangepwdinfo());
        f.dispose();
    }

    @Test
    public void updateUser () throws Exception {
        conf("ldap,3,30,IP_POLICY_NONE,RPUSER.DESCRIPTION,RPUSER.CONTENT");
        SMUIPanelUserInfo p = panel(2, ann);
        assertEquals(ann, p.getUsername());
        assertEquals("secret", p.getPassword());
        assertTrue(p.passwordConfirmed());
        assertEquals("Ann Lee/an analyst", p.getFullname() + "/" + p.getDescription());
        assertEquals("fc00:0:0:0:217:31ff:fe06:e04f", p.getIPaddress());
        // fe06 is the seventh group of ann's address, so it lands in the seventh field.
        assertEquals("fe06", p.tfipadd7.getText());
        assertTrue(p.ipv6Checkbox.getState() && p.getAccountinfo() && p.getMustchangepwdinfo());
        assertFalse(p.tfPassword.isEnabled() || p.tfDescription.isEnabled() || p.tfFullname.isEnabled());
        assertFalse(p.tfipadd1.isEditable() || p.tfipadd11.isEditable());

        conf("internal,3,30,IP_POLICY_HYBRID");
        p = panel(2, bob);
        assertEquals("10.0.*.12", p.getIPaddress());
        // The third octet of bob's 10.0.*.12 is the wildcard.
        assertEquals("*", p.tfipadd33.getText());
        assertTrue(p.ipv4Checkbox.getState() && p.tfipadd11.isEditable() && p.tfDescription.isEnabled());
        assertFalse(p.tfipadd1.isEditable() || p.getAccountinfo() || p.getMustchangepwdinfo());

        // a user without a stored password (signed in by a directory)
        make("RPUSER", "carl" + id, "external", null, "Carl Day");
        p = panel(2, "carl" + id);
        // A user created with a null password reads back an empty password.
        assertEquals("/Carl Day", p.getPassword() + "/" + p.getFullname());
    }

    @Test
    public void updateGroupRoleApplicationFileType () {
        assertEquals("Sales team", panel(3, "sales" + id).getDescription());
        assertEquals("Auditors", panel(8, "audit" + id).getDescription());
        assertEquals("Create, edit, run links", panel(9, "links" + id).getDescription());
        SMUIPanelUserInfo p = panel(11, "pdf" + id);
        // The portlet field shows the application's name found from the cache id stored at
        // creation, and is disabled.
        assertEquals("PDF application/pdf links" + id + " jalvofen.Pdf",
            p.getDescription() + " " + p.getMimeType() + " " + p.getPortlet() + " " + p.getFileClass());
        assertFalse(p.tfPortlet.isEnabled());
        assertEquals("pdf" + id, p.lbUsername.getText());
    }

    @Test
    public void checks () throws Exception {
        SMUIPanelUserInfo p = panel(2, bob);
        Frame f = show(p);
        // The focus event is dispatched directly, without waiting for the window system to give
        // focus.
        p.tfipadd11.dispatchEvent(new FocusEvent(p.tfipadd11, FocusEvent.FOCUS_GAINED));
        // After the dialog the field goes back to bob's first octet, 10.
        assertEquals(SUErrMsg.getErrMsg(1343), dialog(() -> p.tfipadd11.setText("1000")));
        waitFor(() -> p.tfipadd11.getText().equals("10"));
        assertEquals("10", p.tfipadd11.getText());

        p.tfipadd44.setText("");
        // A one-element array carries validate_user_info's result out of the lambda.
        boolean[] ok = new boolean[1];
        assertEquals(SUErrMsg.getErrMsg(1300), dialog(() -> ok[0] = p.validate_user_info()));
        p.tfipadd44.setText("256");
        // An empty octet and one above 255 raise different messages; 255 passes with no dialog and
        // validation returns true.
        assertEquals(SUErrMsg.getErrMsg(1293), dialog(() -> ok[0] = p.validate_user_info()));
        assertFalse(ok[0]);
        p.tfipadd44.setText("255");
        assertNull(dialog(() -> ok[0] = p.validate_user_info()));
        assertTrue(ok[0]);

        // Switching the same panel to ann brings in her IPv6 address: a five-digit group is
        // refused, and an empty last group fails with the same message as an empty octet.
        p.setUser(2, ann);
        p.tfipadd1.dispatchEvent(new FocusEvent(p.tfipadd1, FocusEvent.FOCUS_GAINED));
        assertEquals(SUErrMsg.getErrMsg(13431), dialog(() -> p.tfipadd1.setText("fc000")));
        p.tfipadd8.setText("");
        assertEquals(SUErrMsg.getErrMsg(1300), dialog(() -> ok[0] = p.validate_user_info()));
        f.dispose();
    }
}
