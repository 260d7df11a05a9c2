/*
 * Shows a small borderless window with a centred title and message, placed over a parent window,
 * and can force its content to repaint at once.
 */
package com.zalvevio.framework;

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

public class MessageWindow extends JWindow {

    private static final long serialVersionUID = 5547517092960591245L;
    private JPanel panel;
    private JLabel titleLabel;
    private JLabel messageLabel;
    public MessageWindow(Window parent, String title, String message) {
        super(parent);
        buildContent(title, message);
        this.setLocationRelativeTo(parent);
    }

    private void buildContent(String title, String message) {

        panel = new JPanel();
        // Four equal rows: the empty labels above and below centre the title and message
        // vertically.
        panel.setLayout(new GridLayout(4, 1));
        panel.setBorder(new LineBorder(Color.BLACK));

        Container container = this.getContentPane();        
        container.setLayout(new BorderLayout());
        
        titleLabel = new JLabel(title, SwingConstants.CENTER);
        titleLabel.setBackground(Color.WHITE);
        messageLabel = new JLabel(message, SwingConstants.CENTER);
        messageLabel.setBackground(Color.WHITE);
        // The message uses the label's own font at 11 points.
        messageLabel.setFont(messageLabel.getFont().deriveFont(11f));
        
        panel.add(new JLabel(""));
        panel.add(titleLabel);
        panel.add(messageLabel);
        panel.add(new JLabel(""));
        
        panel.setBackground(Color.WHITE);

        container.add(panel);
        // The fixed 250 by 100 size matches the area repainted in repaintNow; the constructor
        // centres the window after this size is set.
        this.setSize(250, 100);
    }

    public void repaintNow() {
        // paintImmediately paints at once instead of queuing a repaint, so the text can appear
        // even while the calling thread stays busy.
        panel.paintImmediately(0,0,250,100);
    }
}
