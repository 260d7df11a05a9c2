/*
 * Acts as a task monitor that stays hidden unless a subtask ends with an error. Start, step,
 * success and completion calls are ignored, and confirm always answers true, so a running task
 * never waits for the user. endSubTaskWithError fills the header and description labels, disables
 * the progress bar, enables OK and then shows the modal dialog. OK disposes the dialog, and the
 * cancel command also marks the monitor as cancelled for isCancelled to report.
 */
package com.zalvevio.plugins;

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

/**
 * A TaskMonitor implementation that only presents error messages and does not
 * confirm success and cancellation.
 */
public class ErrorOnlyTaskMonitor extends AbstractTwoToneDialog implements TaskMonitor {

	/**
	 * Every reported error description is written to this logger before it is shown.
	 */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ErrorOnlyMonitor");

	private static final long serialVersionUID = -8786016186956231777L;

	private String title;

	/**
	 * Set only by the cancel command in actionPerformed; nothing resets it.
	 */
	private boolean cancelled = false;

	private JLabel headerLabel;

	/**
	 * Created together with the object, while localInit creates the other components.
	 */
	private JLabel descriptionLabel = new JLabel();

	private JProgressBar progressBar;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Create new ErrorOnlyTaskMonitor
	 *
	 * @param parent
	 *            Parent dialog.
	 * @param title
	 *            Dialog title.
	 */
	public ErrorOnlyTaskMonitor(Dialog parent, String title) {
		super(parent);
		this.title = title;
		init();
	}

	protected String getTitleString() {
		return title;
	}

	/**
	 * Builds the dialog: an icon in the top panel, an OK button in the bottom panel that starts
	 * disabled, and a grid with the header in row 0, the description in row 2 and the progress bar
	 * in row 3, all starting at column 1 and spanning four columns.
	 */
	protected void localInit() {

		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(440, 220);
		setModal(true);

		JLabel topIconLabel = new JLabel(IconLoader.loadIcon("plugin_top.png"), JLabel.LEFT);
		getTopPanel().add(topIconLabel);

		progressBar = new JProgressBar();

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setEnabled(false);
		addRightComponent(okButton);

		headerLabel = new JLabel();
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));

		JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 3, 20), 0, 0);

		constraints.weightx = .1;
		mainPanel.add(headerLabel, constraints);

		constraints.gridy = 2;
		mainPanel.add(descriptionLabel, constraints);

		// Larger side insets indent the progress bar relative to the labels above it.
		constraints.insets = new Insets(15, 30, 0, 30);

		constraints.gridy = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(progressBar, constraints);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
	 * )
	 */
	public void actionPerformed(ActionEvent ae) {
		// Both commands dispose the dialog; only cancel also records the cancellation.
		if (ae.getActionCommand().equals("ok")) {
			dispose();
		} else if (ae.getActionCommand().equals("cancel")) {
			this.cancelled = true;
			dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zalvevio.api.base.misc.TaskMonitor#endSubTaskWithError(java.lang.String
	 * , java.lang.String)
	 */
	public void endSubTaskWithError(String title, String description) {
		// The labels and buttons are updated on the calling thread; only making the dialog visible
		// is posted to the event dispatch thread. Because the dialog is modal, that setVisible
		// call does not return until OK or cancel disposes it.
		logger.error(description);
		headerLabel.setText(title);
		descriptionLabel.setText(description);
		progressBar.setEnabled(false);
		okButton.setEnabled(true);
		cancelButton.setEnabled(false);
		// always display...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ErrorOnlyTaskMonitor.this.setVisible(true);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zalvevio.api.base.misc.TaskMonitor#endSubTaskWithSuccess(java.lang
	 * .String, java.lang.String)
	 */
	public void endSubTaskWithSuccess(String title, String description) {
		// do nothing for success
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalvevio.api.base.misc.TaskMonitor#isCancelled()
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zalvevio.api.base.misc.TaskMonitor#startSubTask(java.lang.String,
	 * int)
	 */
	public void startSubTask(String title, int nrOfSteps) {
		// do nothing for this one
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalvevio.api.base.misc.TaskMonitor#step(java.lang.String)
	 */
	public void step(String description) {
		// do nothing for step
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalvevio.api.base.misc.TaskMonitor#step(java.lang.String,
	 * int)
	 */
	public void step(String description, int stepNr) {
		// do nothing for step
	}

	public boolean confirm(String confirmStartTitle, String confirmStartDescription) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zalvevio.api.base.misc.TaskMonitor#completeTask()
	 */
	public void completeTask() {
		// do nothing
	}

	/**
	 * Returns false in every case, including when no error was ever reported.
	 */
	public boolean isSuccessful() {
		return false;
	}

}
