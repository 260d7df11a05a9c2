/*
 * A JDialog owned by the given frame that serves as the floating window for side panels and adds
 * no behaviour of its own.
 */
package com.zalvevio.api.free.editors.framework.sidepanel;

import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JDialog;

/**
 * A dialog window for floating side panels.
 *
 */
public class SidePanelWindow extends JDialog {

    private static final long serialVersionUID = 7086543786035319902L;

    public SidePanelWindow(Frame owner) throws HeadlessException {
        super(owner);
    }

}
