/*
 * WGGridBagLayout: a GridBagLayout with a one-call helper that places a
 * component in a container with all its grid constraints.
 */
package selrivik.Widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class WGGridBagLayout extends GridBagLayout {

    /* a shared layout for containers that need no layout of their own */
    public static WGGridBagLayout manager = new WGGridBagLayout();

    public WGGridBagLayout () {
        super();
    }

/*
 *  Adds component to container (laid out by a GridBagLayout) at cell x, y,
 *  spanning w by h cells, with the given fill, anchor, weights and insets.
 */

    public static void constrain (Container container, Component component,
            int x, int y, int w, int h, int fill, int anchor,
            double weightx, double weighty, int top, int left, int bottom, int right) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.fill = fill;
        c.anchor = anchor;
        c.weightx = weightx;
        c.weighty = weighty;
        c.insets = new Insets(top, left, bottom, right);
        container.add(component, c);
    }
}
