/*
 * Stand-in for com.shafir.jct.JctButton (a commercial AWT toolkit that no
 * registry serves): a plain AWT button with a label.
 */
package com.shafir.jct;

import java.awt.Button;

public class JctButton extends Button {

    public JctButton (String label) {
        super(label);
    }
}
