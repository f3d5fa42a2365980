/*
 * Stand-in for com.shafir.jct.JctGroupBox (a commercial AWT toolkit that no
 * registry serves): a panel drawn as a box with its title in the top line.
 * The five leading int style arguments of the original are accepted and not used.
 */
package com.shafir.jct;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class JctGroupBox extends Panel {

    String title;

    public JctGroupBox (int a, int b, int c, int d, int e, String title) {
        this.title = title == null ? "" : title;
    }

    public Insets getInsets () {
        int h = getFontMetrics(getFont()).getHeight();
        return new Insets(h + 4, 8, 8, 8);
    }

    public void paint (Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int top = fm.getHeight() / 2 + 2;
        g.setColor(Color.gray);
        g.drawRect(2, top, getWidth() - 5, getHeight() - top - 3);
        g.setColor(getBackground());
        g.fillRect(8, 0, fm.stringWidth(title) + 6, fm.getHeight() + 2);
        g.setColor(getForeground());
        g.drawString(title, 11, fm.getAscent() + 1);
        super.paint(g);
    }
}
