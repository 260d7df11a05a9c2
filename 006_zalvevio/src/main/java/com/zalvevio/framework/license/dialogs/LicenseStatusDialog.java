/*
 * Shows a borderless window, centred over its owner, with a message and a smaller description, for
 * status notices that need no user input. init stacks a blank row, the two labels and another
 * blank row in a four-row grid at a fixed 250 by 100 size. forcePaint redraws that content at once
 * instead of waiting for the normal repaint queue.
 */
package com.zalvevio.framework.license.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class LicenseStatusDialog extends JWindow {

    private static final long serialVersionUID = 5547517092960591245L;
    private JPanel content;
    private JLabel msg;
    private JLabel desc;

    public LicenseStatusDialog(Window owner, String message, String description) {
        super(owner);
        init(message, description);
        setLocationRelativeTo(owner);
    }

    private void init(String message, String description){
        content = new JPanel();
        content.setLayout(new GridLayout(4, 1));
        content.setBorder(new LineBorder(Color.BLACK));
        Container contentPane = getContentPane();

        contentPane.setLayout(new BorderLayout());

        msg = new JLabel(message, SwingConstants.CENTER);
        msg.setBackground(Color.WHITE);

        desc = new JLabel(description, SwingConstants.CENTER);
        desc.setBackground(Color.WHITE);
        // The description is drawn at 11 points, so it sits visually under the main message.
        desc.setFont(desc.getFont().deriveFont(11f));

        content.add(new JLabel(""));
        content.add(msg);
        content.add(desc);
        content.add(new JLabel(""));
        content.setBackground(Color.WHITE);
        contentPane.add(content);
        setSize(250,100);
    }

    public void forcePaint() {
        // The rectangle matches the 250 by 100 size set in init, so the whole content is redrawn.
        content.paintImmediately(0, 0, 250, 100);
    }

}
