/*
 * SMDialogErr1: the modal error dialog of SpaceSqlAdmin; it shows one message
 * and an OK button, and goes away on OK or when closed.
 */
package selrivik.SpaceSqlAdmin;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SMDialogErr1 extends Dialog {

    public SMDialogErr1 (String msg) {
        super((Frame)null, "Error", true);
        add(new Label(msg, Label.CENTER), "Center");
        Panel buttons = new Panel(new FlowLayout());
        Button ok = new Button("OK");
        buttons.add(ok);
        add(buttons, "South");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                dispose();
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing (WindowEvent e) {
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(null);
    }
}
