/*
 * Modal, undecorated yes/no dialog: the constructor builds the UI, and showAndGetConfirmation
 * blocks in setVisible until a button hides the dialog, then returns the flag the listener set.
 * Only the Yes button sets the flag, so No or any other way of closing returns false. The button
 * order depends on the platform, with Yes placed last on Mac.
 */
package com.zalvevio.framework;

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

public class ConfirmDialog extends JDialog implements ActionListener {

  private static final long serialVersionUID = -6144386144576727228L;
  /**
   * Stays false unless Yes is pressed and is never reset, so showing the same dialog again after a
   * Yes still returns true.
   */
  private boolean confirmed = false;
  /**
   * Parent window, used only to centre the dialog over it.
   */
  private final Component owner;
  


	public ConfirmDialog(JDialog parent, String question, String title) {
        super(parent);
        this.owner = parent;
        buildUi(question, title);
    }
    
	public ConfirmDialog(JFrame parent, String question, String title) {
        super(parent);
        this.owner = parent;
        buildUi(question, title);
    }

    private void buildUi(String question, String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new LineBorder(Color.BLACK));
        getContentPane().add(panel);
        
        JPanel textPanel = new JPanel(new GridLayout(2, 1));
        textPanel.setBackground(Color.WHITE);
        JLabel topLabel = new JLabel(question, SwingConstants.CENTER);
        topLabel.setBackground(Color.WHITE);
        JLabel bottomLabel = new JLabel(title, SwingConstants.CENTER);
        bottomLabel.setBackground(Color.WHITE);
        // The second line uses a smaller 11-point version of the label font.
        bottomLabel.setFont(bottomLabel.getFont().deriveFont(11f));
        textPanel.add(topLabel);
        textPanel.add(bottomLabel);

        panel.add(textPanel, BorderLayout.CENTER);
        JButton yesButton = new JButton("Yes");
        yesButton.setBackground(Color.WHITE);
        yesButton.setActionCommand("ok");
        yesButton.addActionListener(this);
        JButton noButton = new JButton("No");
        noButton.setBackground(Color.WHITE);
        noButton.setActionCommand("cancel");
        noButton.addActionListener(this);
        
        // Pressing Enter fires Yes, so Enter confirms.
        getRootPane().setDefaultButton(yesButton);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(Color.WHITE);
        if(Platform.getCurrentPlatform() == Platform.MAC) {
        	buttonPanel.add(noButton);
            buttonPanel.add(yesButton);
        } else {
        	buttonPanel.add(yesButton);
            buttonPanel.add(noButton);
        }
        panel.add(buttonPanel, BorderLayout.SOUTH);
        panel.setBackground(Color.WHITE);
        setUndecorated(true);
        setTitle("Cancel");
        setSize(300, 100);
        setLocationRelativeTo(owner);
        // Modality makes setVisible(true) in showAndGetConfirmation block until actionPerformed
        // hides the dialog.
        setModal(true);
    }

    public boolean showAndGetConfirmation() {
        // Blocks here because the dialog is modal and returns once a button has hidden it.
        setVisible(true);
        return confirmed;
    }

    @Override
	public void actionPerformed(ActionEvent ae) {
        // The two commands come from the Yes and No buttons, and any other command is ignored.
        if ("ok".equals(ae.getActionCommand())) {
            confirmed = true;
            setVisible(false);
        } else if ("cancel".equals(ae.getActionCommand())) {
            setVisible(false);
        }
    }
}
