/*
 * Shows a borderless modal Yes/No prompt with two centred lines of text and reports which button
 * closed it. Each constructor stores the parent and calls init, which builds the message panel and
 * the button row. showConfirmation then makes the dialog visible. Because the dialog is modal,
 * that call blocks until actionPerformed hides it, and then it returns the flag that
 * actionPerformed set.
 */
package com.zalvevio.framework.license.dialogs;

import com.zalvevio.api.base.tools.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Undecorated modal Yes/No dialog asking the user to confirm a license action.
 */
public class LicenseConfirmationDialog extends JDialog
    implements ActionListener
{
    private static final long serialVersionUID = -6144386144576727228L;

    /**
     * Starts false and only the Yes button sets it to true. It is never reset, so after one Yes
     * every later showConfirmation call on this instance also returns true.
     */
    private boolean confirmed = false;
    private final Component parent;

    public LicenseConfirmationDialog(JDialog parent, String msg1, String msg2) {
        super(parent);
        this.parent = parent;
        init(msg1, msg2);
    }

    public LicenseConfirmationDialog(JFrame parent, String msg1, String msg2) {
        super(parent);
        this.parent = parent;
        init(msg1, msg2);
    }

    private void init(String msg1, String msg2) {
        JPanel mainArea = new JPanel();
        mainArea.setLayout(new BorderLayout());
        mainArea.setBorder(new LineBorder(Color.BLACK));

        getContentPane().add(mainArea);

        JPanel messagePanel = new JPanel(new GridLayout(2, 1));
        messagePanel.setBackground(Color.WHITE);

        JLabel message = new JLabel(msg1, SwingConstants.CENTER);
        message.setBackground(Color.WHITE);

        JLabel desc = new JLabel(msg2, SwingConstants.CENTER);
        desc.setBackground(Color.WHITE);
        // The second line is drawn at 11 points, so it reads as a smaller note under the main
        // message.
        desc.setFont(desc.getFont().deriveFont(11f));

        messagePanel.add(message);
        messagePanel.add(desc);

        mainArea.add(messagePanel, BorderLayout.CENTER);

        JButton okButton = new JButton("Yes");
        okButton.setBackground(Color.WHITE);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        JButton cancelButton = new JButton("No");
        cancelButton.setBackground(Color.WHITE);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // Pressing Enter triggers Yes.
        getRootPane().setDefaultButton(okButton);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(Color.WHITE);
        // On macOS No is placed to the left of Yes; on other platforms Yes comes first.
        if( com.zalvevio.api.base.tools.Platform.getCurrentPlatform() == com.zalvevio.api.base.tools.Platform.MAC ) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }
        mainArea.add(buttonPanel, BorderLayout.SOUTH);
        mainArea.setBackground(Color.WHITE);
        setUndecorated(true);
        setTitle("Cancel");
        setSize(300, 100);
        setLocationRelativeTo(parent);
        // Modality is set before showConfirmation makes the dialog visible, so setVisible(true)
        // blocks until a button hides the dialog.
        setModal(true);
    }

    public boolean showConfirmation(){
        setVisible(true);
        return confirmed;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Both branches hide the dialog rather than dispose it, so the same instance can be shown
        // again.
        if( "ok".equals(e.getActionCommand()) ) {
            confirmed = true;
            setVisible(false);
        } else if( "cancel".equals(e.getActionCommand()) ) {
            setVisible(false);
        }
    }
}
