/*
 * Shows a modal dialog that tracks a background task with a bold header, a wrapping description
 * area and a progress bar. The task calls startSubTask, step, the endSubTask methods and
 * completeTask from its own thread. Each call posts its UI changes to the event dispatch thread
 * with invokeLater, so they are applied in call order. The task shares two flags with the dialog:
 * cancelled, set when the user cancels, and successful, cleared by the first error. Before
 * completeTask, Cancel, Escape and the close button all cancel the task; after it, OK, Enter,
 * Escape and the close button close the dialog.
 */
package com.zalvevio.plugins;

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

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ProgressTaskMonitor.class.getSimpleName());

    private static final long serialVersionUID = 8840440465288241664L;

    private final String title;

    /**
     * Written on the event dispatch thread by cancelTask and read by the task through isCancelled;
     * once true it stays true.
     */
    private boolean cancelled = false;

    private JLabel headerLabel;

    private JTextArea descriptionArea;

    private JProgressBar progressBar;

    private JButton okButton;

    private JButton cancelButton;

    /**
     * Starts true and is only ever set to false, by endSubTaskWithError, so a single failed
     * subtask marks the whole task as unsuccessful.
     */
    private boolean successful = true;

    /**
     * Create new ProgressTaskMonitor
     *
     * @param parent
     *            Parent dialog.
     * @param title
     *            Dialog title.
     */
    public ProgressTaskMonitor(Dialog parent, String title) {
        super(parent);
        this.title = title;
        init();
    }

    /**
     * Create new ProgressTaskMonitor
     *
     * @param parent
     *            Parent frame.
     * @param title
     *            Dialog title.
     */
    public ProgressTaskMonitor(JFrame parent, String title) {
        super(parent);
        this.title = title;
        init();
    }

    protected String getTitleString() {
        return title;
    }

    /**
     * Builds the layout: no top panel, OK created disabled and Cancel enabled. On macOS Cancel is
     * placed before OK, while other platforms get OK first. Registering this object as a window
     * listener routes the close button through windowClosing.
     */
    protected void localInit() {

        setTopPanelEnabled(false);
        setBottomPanelEnabled(true);
        setSize(440, 170);
        setModal(true);
        addWindowListener(this);

        descriptionArea = new JTextArea();
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        // same font as label
        descriptionArea.setFont(new JLabel().getFont());

        progressBar = new JProgressBar();

        cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        okButton = new JButton("OK");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        okButton.setEnabled(false);

        if (Platform.isMacOSX()) {
            addRightComponent(cancelButton);
            addRightComponent(okButton);
        } else {
            addRightComponent(okButton);
            addRightComponent(cancelButton);
        }

        headerLabel = new JLabel();
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));

        JPanel mainPanel = getMainPanel();
        mainPanel.setLayout(new GridBagLayout());
        // Column 1, spanning four columns. The header sits in row 0, the description in row 2 with
        // weight 1 so it fills the width, and the progress bar in row 3 with wider insets.
        GridBagConstraints constraints = new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 3, 20), 0, 0);

        constraints.weightx = .1;
        mainPanel.add(headerLabel, constraints);

        constraints.gridy = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(descriptionArea, constraints);

        constraints.insets = new Insets(15, 30, 0, 30);

        constraints.gridy = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        mainPanel.add(progressBar, constraints);

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalvevio.api.base.misc.TaskMonitor#endSubTaskWithError(java.lang.String
     * , java.lang.String)
     */
    public void endSubTaskWithError(final String title, final String description) {
        // The flag is cleared on the calling thread before the UI update is queued, so
        // isSuccessful reports the failure even before the event dispatch thread shows it. OK
        // stays disabled until completeTask runs.
        successful = false;
        // always display, updating the components in the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                logger.error("Error: " + description);
                headerLabel.setText(title);
                descriptionArea.setText(description);
                toFront();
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
    public void endSubTaskWithSuccess(final String title, final String description) {
        // update the description to show that we are done
        SwingUtilities.invokeLater(new Runnable() {
            // Overwrites the header and description with the final message and logs it at info
            // level; the successful flag is not touched.
            public void run() {
                logger.info("Success: " + description);
                headerLabel.setText(title);
                descriptionArea.setText(description);
                toFront();
            }
        });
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
    public void startSubTask(final String title, final int nrOfSteps) {
        // With nrOfSteps 4 the bar becomes determinate over 0..4 and starts at 0, so four step
        // calls fill it. A count of zero or less switches the bar to indeterminate. Each new
        // subtask also clears the description.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (nrOfSteps > 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setMinimum(0);
                    progressBar.setValue(0);
                    progressBar.setMaximum(nrOfSteps);
                } else {
                    progressBar.setIndeterminate(true);
                }
                headerLabel.setText(title);
                descriptionArea.setText("");
                repaintAll();
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalvevio.api.base.misc.TaskMonitor#step(java.lang.String)
     */
    public void step(final String description) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                descriptionArea.setText(description);
                // In indeterminate mode a step changes only the text; otherwise the bar advances
                // by one, and JProgressBar keeps the value within its maximum if step is called
                // more often than nrOfSteps.
                if (!progressBar.isIndeterminate()) {
                    progressBar.setValue(progressBar.getValue() + 1);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalvevio.api.base.misc.TaskMonitor#step(java.lang.String,
     * int)
     */
    public void step(final String description, final int jumpToStepNr) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Sets an absolute value rather than advancing, whether or not the bar is
                // indeterminate.
                progressBar.setValue(jumpToStepNr);
                descriptionArea.setText(description);
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalvevio.api.base.misc.TaskMonitor#completeTask()
     */
    public void completeTask() {
        // Removing the bar and swapping which button is enabled is what lets OK, Enter, Escape and
        // the close button dismiss the dialog from now on. revalidate lays out the main panel
        // again without the bar.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // remove progress bar.
                getMainPanel().remove(progressBar);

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

    /**
     * repaint all components
     */
    private void repaintAll() {
        progressBar.repaint();
        headerLabel.repaint();
        descriptionArea.repaint();
    }

    /**
     * Always true: this monitor never asks the user anything before a task starts.
     */
    public boolean confirm(String confirmStartTitle, String confirmStartDescription) {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent ae) {
        // Enter behaves like OK. Escape cancels while Cancel is enabled and otherwise behaves like
        // OK.
        if (ae.getActionCommand().equals("ok")) {
            closeIfComplete();
        } else if (ae.getActionCommand().equals("cancel")) {
            cancelTask();
        } else if (ae.getActionCommand().equals("key_enter")) {
            closeIfComplete();
        } else if (ae.getActionCommand().equals("key_escape")) {
            if (cancelButton.isEnabled()) {
                cancelTask();
            } else {
                closeIfComplete();
            }
        }
    }

    /**
     * Disposes the dialog only after completeTask has enabled OK; earlier calls do nothing.
     */
    private void closeIfComplete() {
        if (okButton.isEnabled()) {
            dispose();
        }
    }

    /**
     * Does nothing once completeTask has disabled Cancel, so a finished task can no longer be
     * marked as cancelled.
     */
    private void cancelTask() {
        if (cancelButton.isEnabled()) {
            this.cancelled = true;
            dispose();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent arg0) {
        // Follows the same rule as Escape: the close button cancels a running task and closes a
        // finished one.
        if (cancelButton.isEnabled()) {
            cancelTask();
        } else {
            closeIfComplete();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    public void windowActivated(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    public void windowClosed(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    public void windowDeactivated(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    public void windowDeiconified(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    public void windowIconified(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    public void windowOpened(WindowEvent arg0) {
    }

}
