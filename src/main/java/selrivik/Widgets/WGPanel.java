/*
 * WGPanel: the plain AWT panel the SpaceSqlAdmin panels are built on.
 */
package selrivik.Widgets;

import java.awt.Panel;

public class WGPanel extends Panel {
}
