/*
 * Task monitor that stays out of sight while a task runs and appears only when an error is
 * reported. The step, success and completion callbacks do nothing, and confirm always answers yes.
 * The only visible path is endSubTaskWithError: it logs the description, puts the error title and
 * text into the two labels, greys out the progress bar and enables OK, then shows the modal
 * dialog. Pressing OK disposes the dialog.
 */
package com.zalvevio.plugins.manager.monitors;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class ErrorOnlyMonitor extends AbstractTwoToneDialog implements
		TaskMonitor {
	private static final Logger LOGGER = ClcLogger.getLogger(
			ClcLogger.Core, "ErrorOnlyMonitor");
	private static final long serialVersionUID = -8786016186956231777L;
	private String title;
	private boolean isCancelled = false;
	private JLabel taskLabel;
	private JLabel stepLabel = new JLabel();
	private JProgressBar progress;
	private JButton okButton;
	private JButton cancelButton;

	public ErrorOnlyMonitor(Dialog owner, String title) {
		super(owner);
		this.title = title;
		init();
	}

	protected String getTitleString() {
		return title;
	}

	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(440, 220);
		setModal(true);

		JLabel pic = new JLabel(IconLoader.loadIcon("plugin_top.png"),
				JLabel.LEFT);
		getTopPanel().add(pic);

		progress = new JProgressBar();

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setEnabled(false);

		addRightComponent(okButton);

		taskLabel = new JLabel();
		taskLabel.setFont(taskLabel.getFont().deriveFont(Font.BOLD));

		JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		// Column 1, spanning four columns, anchored top-left without stretching, with 20-pixel
		// side margins and 3 below; later rows reuse this object and change only gridy, insets and
		// fill.
		GridBagConstraints c = new GridBagConstraints(1, 0, 4, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 20, 3, 20), 0, 0);
		c.weightx = 0.1;
		mainPanel.add(taskLabel, c);
		c.gridy = 2;
		mainPanel.add(stepLabel, c);

		// The progress row gets a 15-pixel gap above and stretches across its cells.
		c.insets = new Insets(15, 30, 0, 30);
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(progress, c);
	}

	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().equals("ok")) {
			dispose();
		} else if (e.getActionCommand().equals("cancel")) {
			isCancelled = true;
			dispose();
		}
	}

	public void endSubTaskWithError(final String errorTitle,
			final String errorDescription) {
		LOGGER.error(errorDescription);
		taskLabel.setText(errorTitle);
		stepLabel.setText(errorDescription);
		progress.setEnabled(false);
		okButton.setEnabled(true);
		cancelButton.setEnabled(false);
		// The dialog is modal, so calling setVisible directly would block the caller until OK is
		// pressed; deferring it to the event thread lets endSubTaskWithError return at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
			}
		});
	}

	public void endSubTaskWithSuccess(final String successTitle, final String successDescription) {
		// do nothing
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void startSubTask(final String taskTitle, final int nrOfSteps) {
		// do nothing
	}

	public void step(final String title) {
		// do nothing
	}

	public void step(final String title, final int jumpToStepNr) {
		// do nothing
	}

	public boolean confirm(String question, String description) {
		return true;
	}

	public void completeTask() {
		// do nothing
	}

	/**
	 * Always false, whatever happened, because this monitor does not track a successful outcome.
	 */
	public boolean isSuccessful() {
		return false;
	}
}
