/*
 * Modal dialog that shows a task's progress. Each TaskMonitor update is handed to the Swing event
 * thread through invokeLater, so a background worker can call it. startSubTask resets the bold
 * title, the wrapped step text and the bar; step advances the bar or jumps it; the two endSubTask
 * methods write the outcome text and raise the dialog; completeTask removes the bar and moves the
 * enabled state from Cancel to OK. The buttons, the key_enter and key_escape commands and the
 * window's close box all go through doOK and doCancel, and each of those acts only while its own
 * button is enabled.
 */
package com.zalvevio.plugins.manager.monitors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class ProgressTaskMonitor extends AbstractTwoToneDialog implements TaskMonitor, WindowListener {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ProgressTaskMonitor");
	private static final long serialVersionUID = 8840440465288241664L;
	private final String title;
	private boolean isCancelled = false;
	private JLabel taskLabel;
	private JTextArea stepArea;
	private JProgressBar progress;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Starts true and is only cleared by endSubTaskWithError; nothing sets it back.
	 */
	private boolean successful = true;

	public ProgressTaskMonitor(Dialog owner, String title) {
		super(owner);
		this.title = title;
		init();
	}

	public ProgressTaskMonitor(JFrame owner, String title) {
		super(owner);
		this.title = title;
		init();
	}

	protected String getTitleString() {
		return title;
	}

	protected void localInit() {
		setTopPanelEnabled(false);
		setBottomPanelEnabled(true);
		setSize(440, 170);
		setModal(true);
		addWindowListener(this);

		// main panel widgets - taskLabel, stepArea & progress
		stepArea = new JTextArea();
		stepArea.setEditable(false);
		stepArea.setLineWrap(true);
		stepArea.setWrapStyleWord(true);
		stepArea.setFont((new JLabel()).getFont());
		
		progress = new JProgressBar();

		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		okButton.setEnabled(false);

		// The two buttons are added in opposite order on macOS from the order used elsewhere.
		if (Platform.isMacOSX()) {
			addRightComponent(cancelButton);
			addRightComponent(okButton);
		} else {
			addRightComponent(okButton);
			addRightComponent(cancelButton);
		}

		taskLabel = new JLabel();
		taskLabel.setFont(taskLabel.getFont().deriveFont(Font.BOLD));

		JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(1, 0, 4, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 3, 20), 0, 0);
		c.weightx = 0.1;
		mainPanel.add(taskLabel, c);

		c.gridy = 2;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(stepArea, c);

		c.insets = new Insets(15, 30, 0, 30);
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(progress, c);
	}

	public void endSubTaskWithError(final String errorTitle, final String errorDescription) {
		final String title = errorTitle;
		final String description = errorDescription;
		// Set on the calling thread rather than inside the deferred block, so isSuccessful returns
		// false as soon as this method returns.
		successful = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LOGGER.error("Error: " + description);
				taskLabel.setText(title);
				stepArea.setText(description);
				toFront();
			}
		});
	}

	public void endSubTaskWithSuccess(final String successTitle, final String successDescription) {
		final String description = successDescription;
		final String title = successTitle;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LOGGER.info("Success: " + description);
				taskLabel.setText(title);
				stepArea.setText(description);
				toFront();
			}
		});
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void startSubTask(final String taskTitle, final int nrOfSteps) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Example: nrOfSteps 5 gives a range of 0 to 5 starting at 0, and five step calls
				// fill it. A count of 0 or below switches to an indeterminate bar, which step then
				// leaves untouched.
				if (nrOfSteps > 0) {
					progress.setIndeterminate(false);
					progress.setMinimum(0);
					progress.setValue(0);
					progress.setMaximum(nrOfSteps);
				} else {
					progress.setIndeterminate(true);
				}
				taskLabel.setText(taskTitle);
				stepArea.setText("");
				updateUI();
			}
		});
	}

	public void step(final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				stepArea.setText(title);
				if (!progress.isIndeterminate()) {
					progress.setValue(progress.getValue() + 1);
				}
			}
		});
	}

	public void step(final String title, final int jumpToStepNr) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Sets the value directly, even on an indeterminate bar; JProgressBar clamps it
				// into its minimum and maximum.
				progress.setValue(jumpToStepNr);
				stepArea.setText(title);
			}
		});
	}

	public void completeTask() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Removing the bar and revalidating lets the layout reflow without an empty
				// progress row.
				getMainPanel().remove(progress);
				// From here Cancel is off and OK is on, which changes what Escape and closing the
				// window do.
				okButton.setEnabled(true);
				cancelButton.setEnabled(false);
				getMainPanel().revalidate();
				repaint();
			}
		});
	}

	public boolean isSuccessful() {
		return successful;
	}

	private void updateUI() {
		progress.repaint();
		taskLabel.repaint();
		stepArea.repaint();
	}

	public boolean confirm(String question, String description) {
		return true;
	}
	public void actionPerformed(ActionEvent e) {
		// Enter acts like OK, so it has no effect until completeTask has enabled OK.
		if (e.getActionCommand().equals("ok") || e.getActionCommand().equals("key_enter")) {
			doOK();
		} else if (e.getActionCommand().equals("cancel")) {
			doCancel();
		} else if (e.getActionCommand().equals("key_escape")) {
			// Escape cancels while the task is running and closes the dialog once it has
			// completed.
			if (cancelButton.isEnabled()) {
				doCancel();
			} else {
				doOK();
			}
		}
	}

	/**
	 * Checks the button's enabled state, so keyboard and window-close paths follow the same rule
	 * as the button.
	 */
	private void doOK() {
		if (okButton.isEnabled()) {
			dispose();
		}
	}

	private void doCancel() {
		if (cancelButton.isEnabled()) {
			// The flag is set before dispose, so callers polling isCancelled see it once the
			// dialog has gone.
			isCancelled = true;
			dispose();
		}
	}

	/**
	 * Closing from the title bar follows the same rule as Escape.
	 */
	public void windowClosing(WindowEvent e) {
		if (cancelButton.isEnabled()) {
			doCancel();
		} else {
			doOK();
		}
	}

	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
