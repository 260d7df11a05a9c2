/*
 * Shows the license agreement text from the parent LicenseWizard in a scrollable area, with an
 * accept check box below it, inside the content panel provided by WizardStepPanel. Toggling the
 * check box calls back into the wizard to refresh its buttons, and isAccepted reports the box's
 * state. When the wizard validates this step, the ThrowingTask passed to the constructor is run.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * Wizard page for accepting the end user licene agreement (EULA).
 */
class AcceptEulaStep extends WizardStepPanel implements ActionListener {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "AcceptEulaStep");
    private static final long serialVersionUID = -8437958725578217306L;
    private JCheckBox acceptCheckBox = new JCheckBox("I accept these terms");
    private ThrowingTask eulaHandler;

    public AcceptEulaStep(LicenseWizard parent, ThrowingTask acceptEula) {
        super(parent, "License Agreement...");
        eulaHandler = acceptEula;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        // Row 0 gets all spare width and height (weights 1.0, fill BOTH), so the scrolled
        // agreement grows with the dialog; the 8-pixel bottom inset separates it from the check
        // box.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0);

        HyperLinkTextArea eulaTextArea = new HyperLinkTextArea();
        eulaTextArea.setBackground(Color.white);
        eulaTextArea.setText(parent.getEulaText());
        // Caret at 0 makes the scroll pane open showing the start of the agreement.
        eulaTextArea.setCaretPosition(0);

        panel.add(new JScrollPane(eulaTextArea), c);

        acceptCheckBox.setOpaque(false);
        acceptCheckBox.setFont(boldFont);
        // The action command is not read: actionPerformed reacts the same way to any event from
        // the check box.
        acceptCheckBox.setActionCommand("accept");
        acceptCheckBox.addActionListener(this);
        acceptCheckBox.setName("acceptbox");

        // Row 1 has weighty 0 and fill NONE, so the check box keeps its natural size, centered
        // under the text.
        c.gridy++;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(acceptCheckBox, c);

        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        
        JTextArea text = AbstractTwoToneDialog.createJTextArea();
        text.setBorder(new EmptyBorder(5, 0, 10, 0));
        text.setFont(defaultFont);
        text.setText("Please read and accept the license agreement below to begin using you license.");
        contentPanel.add(text, BorderLayout.NORTH);

        contentPanel.add(panel, BorderLayout.CENTER);
    }

    public boolean isAccepted() {
        return acceptCheckBox.isSelected();
    }

    public boolean canGoBack() {
        return true;
    }

    public WizardStepPanel getNextStep() {
        // Null marks this as the final page, so there is no step after acceptance.
        return null;
    }

    public boolean canGoNext() {
        return true;
    }

    public void actionPerformed(ActionEvent evt) {
        wizard.updateButtons();
    }

    /**
     * Validates the accept page.
     */
    public boolean validateStep() {
        // Runs the EULA handler without checking isAccepted itself. Any exception is logged and
        // the wizard goes back one step, and false keeps it from finishing.
        try {
            eulaHandler.perform();
        } catch(Exception e) {
            logger.error("", e);
            wizard.goToPreviousStep();
            return false;
        }
        return true;
    }
}
