/*
 * Stand-in for pv.awt.PVEdit (commercial AWT widgets that no registry serves):
 * a text field that takes only its include characters when typed in, keeps the
 * preferred size it is given, and has a settable background colour.
 */
package pv.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class PVEdit extends TextField {

    String include;
    Dimension size;

    public PVEdit () {
        addKeyListener(new KeyAdapter() {
            public void keyTyped (KeyEvent e) {
                char c = e.getKeyChar();
                if (include != null && !Character.isISOControl(c) && include.indexOf(c) < 0)
                    e.consume();
            }
        });
    }

    public void setIncludeCharacters (String chars) {
        include = chars;
    }

    public void setBackColor (Color c) {
        setBackground(c);
    }

    public void setPreferredSize (Dimension d) {
        size = d;
        super.setPreferredSize(d);
    }

    public Dimension getPreferredSize () {
        return size != null ? new Dimension(size) : super.getPreferredSize();
    }
}
