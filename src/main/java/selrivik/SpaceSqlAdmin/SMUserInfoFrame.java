/*
 * SMUserInfoFrame: opens the user info panel in a Frame.
 * Arguments: user|group|role|application|filetype [name]; without a name the
 * panel is in add mode, with one it shows that object of the repository.
 */
package selrivik.SpaceSqlAdmin;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

public class SMUserInfoFrame {

    static final String[] KINDS = {"user", "group", "role", "application", "filetype"};
    static final int[] TYPES = {2, 3, 8, 9, 11};

    public static void main (String[] args) {
        int i = args.length == 0 ? -1 : Arrays.asList(KINDS).indexOf(args[0]);
        if (i < 0) {
            System.err.println("usage: SMUserInfoFrame user|group|role|application|filetype [name]");
            System.exit(2);
        }
        String name = args.length > 1 ? args[1] : null;
        Frame frame = new Frame(args[0] + (name == null ? "" : " " + name));
        frame.add(new SMUIPanelUserInfo(name == null ? 0 : 1, TYPES[i], name, new SMSession()));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing (WindowEvent e) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
    }
}
