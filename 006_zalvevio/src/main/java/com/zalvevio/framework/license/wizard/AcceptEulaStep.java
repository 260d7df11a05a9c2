/*
 * Shows the license agreement text from the wizard and blocks moving on until the user ticks the
 * accept checkbox, whose clicks call wizard.update. As the last step it has no next step; on
 * finishing, performTaskBeforeNext runs the task given to the constructor, and if that throws, the
 * error is logged, the wizard is sent back one step and false is returned.
 */
package com.zalvevio.framework.license.wizard;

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

class AcceptEulaStep extends LicenseWizardStep implements ActionListener {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AcceptEulaStep");
	
	private static final long serialVersionUID = -8437958725578217306L;

	private JCheckBox acceptBox = new JCheckBox("I accept these terms");
	private LicenseWizardTask task;

	public AcceptEulaStep(LicenseWizard wizard, LicenseWizardTask finishTask) {
		super(wizard, "License Agreement...");

		task = finishTask;

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new GridBagLayout());
		// Weights of 1 and BOTH fill make the agreement scroll pane take all spare room; the
		// checkbox row then drops weighty to 0 so it keeps its preferred height.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0);

		HyperLinkTextArea agreement = new HyperLinkTextArea();
		agreement.setBackground(Color.white);
		agreement.setText(wizard.getEula());
		// Moving the caret to the start makes the scroll pane open at the top of the agreement.
		agreement.setCaretPosition(0);

		contentPanel.add(new JScrollPane(agreement), c);

		acceptBox.setOpaque(false);
		acceptBox.setFont(boldFont);
		acceptBox.setActionCommand("accept");
		acceptBox.addActionListener(this);
		acceptBox.setName("acceptbox");

		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(acceptBox, c);

		JPanel mainPanel = getStepPanel();
		mainPanel.setLayout(new BorderLayout());

		JTextArea descr = AbstractTwoToneDialog.createJTextArea();
		descr.setBorder(new EmptyBorder(5, 0, 10, 0));
		descr.setFont(baseFont);
		descr.setText("Please read and accept the license agreement below to begin using you license.");

		mainPanel.add(descr, BorderLayout.NORTH);
		mainPanel.add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean canGoToNext() {
		return acceptBox.isSelected();
	}

	@Override
	public boolean canGoToPrevious() {
		return true;
	}

	@Override
	public LicenseWizardStep getNextStep() {
		return null;
	}

	@Override
	public boolean isLastStep() {
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		wizard.update();
	}

	@Override
	public boolean performTaskBeforeNext() {
		try {
			// Any exception from the task, checked or unchecked, is caught here.
			task.run();
		} catch (Exception e) {
			LOGGER.error("", e);
			wizard.showPreviousStep();
			return false;
		}
		return true;
	}
}
