/*
 * Shows an undecorated wait dialog with an animated stopwatch icon and a message while a Runnable
 * runs on a new background thread. Each static entry point builds the dialog, starts the worker
 * and then calls setVisible. For a modal dialog, setVisible blocks the caller until the worker
 * schedules dispose on the event thread once the Runnable returns. Variants add a delayed
 * appearance, a text area fed by a TextObservable, a progress bar polled from an Activity, and a
 * cancel button that asks the Activity to stop. A RuntimeException from the Runnable is kept in a
 * per-thread slot and rethrown on the worker thread after dispose is scheduled, so it never
 * reaches the caller.
 */
package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.misc.ClcObservable;
import com.zalvevio.api.free.misc.ClcObserver;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public final class BusyDialog extends JDialog {

    private static final long serialVersionUID = 2378226917437843833L;

    /**
     * Left padding on the message label that separates it from the stopwatch icon.
     */
    private static final int STOPWATCH_ICON_LEFT_MARGIN = 5;
    private static final int TEXT_COLUMN_COUNT = 35;
    private static final int TEXT_ROW_COUNT = 3;

    /**
     * Per-thread slot: each worker clears it, stores a caught exception and reads it back, so
     * workers running at once never see each other's exception.
     */
    private static final ThreadLocal<RuntimeException> RUNTIME_EXCEPTION = new ThreadLocal<RuntimeException>();
    /**
     * Built once when the class loads and shared by every dialog.
     */
    private static final Icon BUSY_ICON = createBusyIcon();

    private static Icon createBusyIcon() {
        return new DefaultClcIcon("actions/stopwatch").deriveIconVariant(ClcIconSize.size48, ClcIconType.ANIMATED);
    }

    public BusyDialog(Window owner, String message, boolean modal) throws HeadlessException {
        this(owner, message, modal, null);
    }

    /**
     * With no custom component, the icon sits left of the centred message. Otherwise the icon and
     * message form a top row, and the custom component goes below with 10 pixels above and 5 to
     * the left.
     */
    public BusyDialog(Window owner, String message, boolean modal, JComponent customComp) throws HeadlessException {
        super(owner);
        getContentPane().setLayout(new BorderLayout());
        setTitle("Please wait...");
        setUndecorated(true);
        setModal(modal);
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(0, STOPWATCH_ICON_LEFT_MARGIN, 0, 0));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel stopwatchLabel = new JLabel(BUSY_ICON);

        JPanel contents = new JPanel();
        contents.setLayout(new BorderLayout());
        // A theme-coloured outline plus 10 pixels of padding, which is the only visible frame
        // because the dialog is undecorated.
        contents.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ClcThemeColor.getThemeColor()), BorderFactory.createEmptyBorder(10,10,10,10)));
        if (customComp == null) {
            contents.add(stopwatchLabel, BorderLayout.WEST);
            contents.add(label, BorderLayout.CENTER);
        } else {
            JPanel top = new JPanel(new BorderLayout());
            top.add(stopwatchLabel, BorderLayout.WEST);
            top.add(label, BorderLayout.CENTER);
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 0));
            bottom.add(customComp, BorderLayout.CENTER);
            contents.add(top, BorderLayout.NORTH);
            contents.add(bottom, BorderLayout.SOUTH);
        }
        getContentPane().add(contents, BorderLayout.CENTER);
        // Packing before setLocationRelativeTo lets the centring use the final size; a null owner
        // centres the dialog on the screen.
        pack();
        setLocationRelativeTo(owner);
        // A close request from the window system is ignored, so the dialog goes away only through
        // dispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * When pack is true, the dialog is packed again after the worker starts and before it is
     * shown.
     */
    public static void showBusyMessage(String message, Window owner, boolean modal, final Runnable executable, boolean pack) {
        BusyDialog dialog = new BusyDialog(owner, message, modal);
        invokeExecutableWhileShowingDialog(executable, dialog, pack);
    }

    private static void invokeExecutableWhileShowingDialog(final Runnable executable, final BusyDialog dialog, boolean pack) {
        Thread t = new Thread("Invoke Executable") {
            @Override
            public void run() {
                RUNTIME_EXCEPTION.set(null);
                // Thread.run without a Runnable target does nothing here.
                super.run();
                try {
                    executable.run();
                } catch (RuntimeException e) {
                    RUNTIME_EXCEPTION.set(e);
                }
                // dispose is queued on the event thread; with a modal dialog this ends the
                // blocking setVisible in the caller.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dialog.dispose();
                    }
                });
                RuntimeException exception = RUNTIME_EXCEPTION.get();
                RUNTIME_EXCEPTION.set(null);
                if (exception != null) {
                    // Rethrown on the worker thread, where it goes to that thread's uncaught
                    // exception handler rather than to the caller.
                    throw exception;
                }
            }
        };
        t.start();
        if (pack) {
            dialog.pack();
        }
        dialog.setVisible(true);
    }

    /**
     * Always modal; the dialog reaches its real size only if the task takes longer than half a
     * second.
     */
    public static void showBusyMessageIfNecessary(String message, Window owner, Runnable executable) {
        BusyDialog dialog = new BusyDialog(owner, message, true);
        invokeExecutableShowingDialogIfNecessary(executable, dialog);
    }

    private static void invokeExecutableShowingDialogIfNecessary(final Runnable executable, final BusyDialog dialog) {
        // The packed size is saved and the dialog shrunk to 0 by 0, so it is shown but takes no
        // space while the caller still blocks in the modal setVisible.
        final Dimension size = dialog.getSize();
        dialog.setSize(0, 0);
        // After 500 ms the saved size is restored, which makes the dialog visible;
        // setRepeats(false) below makes this a single shot.
        final Timer timer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setSize(size);
            }
        });
        Thread t = new Thread("Invoke Executable") {
            @Override
            public void run() {
                RUNTIME_EXCEPTION.set(null);
                super.run();
                try {
                    executable.run();
                } catch (RuntimeException e) {
                    RUNTIME_EXCEPTION.set(e);
                }

                // Stopping the timer when the task ends keeps a task shorter than 500 ms from ever
                // growing the dialog.
                timer.stop();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dialog.dispose();
                    }
                });
                RuntimeException exception = RUNTIME_EXCEPTION.get();
                RUNTIME_EXCEPTION.set(null);
                if (exception != null) {
                    throw exception;
                }
            }
        };
        timer.setRepeats(false);
        timer.start();
        t.start();
        dialog.setVisible(true);
    }

    /**
     * Message area of 3 rows by 35 columns, updated with whatever text the observable reports.
     */
    public static void showBusyMessageWithLabel(String message, Window owner, TextObservable textUpdater, boolean modal, Runnable executable) {
        final JTextArea textArea = createTextArea("Busy...", TEXT_ROW_COUNT, TEXT_COLUMN_COUNT);
        showBusyMessageWithLabel(message, owner, textUpdater, modal, executable, textArea);
    }

    /**
     * The area is sized to fit maxMessageLength characters, as worked out in
     * createTextArea(String, int).
     */
    public static void showBusyMessageWithLabel(String message, Window owner, TextObservable textUpdater, boolean modal, Runnable executable, int maxMessageLength) {
        final JTextArea textArea = createTextArea("Busy...", maxMessageLength);
        showBusyMessageWithLabel(message, owner, textUpdater, modal, executable, textArea);
    }

    private static void showBusyMessageWithLabel(String message, Window owner, final TextObservable textUpdater, boolean modal, final Runnable executable, final JTextArea textArea) {
        final BusyDialog busyDialog = new BusyDialog(owner, message, modal, textArea);
        // The observer may be called from any thread. The text update is wrapped in a Runnable for
        // Edt.execute, and the caret is reset to the start of the new text.
        final ClcObserver observer = new ClcObserver() {
            @Override
            public void update(final ClcObservable observable) {
                Edt.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String text = ((TextObservable) observable).getText();
                        textArea.setText(text);
                        textArea.setCaretPosition(0);
                    }
                });
            }
        };
        // Registered before the worker starts, so no update sent by the task is missed.
        textUpdater.addObserver(observer);
        Thread th = new Thread("Busy Message") {
            @Override
            public void run() {
                RUNTIME_EXCEPTION.set(null);
                super.run();
                try {
                    executable.run();
                } catch (RuntimeException e) {
                    RUNTIME_EXCEPTION.set(e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The observer is removed when the task ends, so later updates no longer
                        // touch the disposed dialog's text area.
                        textUpdater.removeObserver(observer);
                        busyDialog.dispose();
                    }
                });
                RuntimeException exception = RUNTIME_EXCEPTION.get();
                RUNTIME_EXCEPTION.set(null);
                if (exception != null) {
                    throw exception;
                }
            }
        };
        th.start();
        busyDialog.setVisible(true);
        // Runs as soon as setVisible returns, which for a modal dialog is after the worker's
        // queued cleanup has closed it.
        textUpdater.removeObserver(observer);
        busyDialog.dispose();
    }

    /**
     * Always modal. A timer polls progressMeasurer every 500 ms to refresh the activity text and
     * progress bar, while the Cancel button calls stopProcess and leaves the worker to finish.
     */
    public static void showBusyMessageWithProgress(String message, Window owner, final Activity progressMeasurer, final Runnable executable) {
        final JButton cancelButton = new JButton("Cancel");
        final JTextArea textArea = createTextArea("Busy...");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Disabling the button stops repeated cancel requests, and the caret goes to the
                // end of the new text.
                textArea.setText("Cancelled. Please wait...");
                textArea.setCaretPosition(textArea.getText().length());
                cancelButton.setEnabled(false);
                progressMeasurer.stopProcess();
            }
        });
        JPanel bottom = new JPanel();
        bottom.setLayout(new GridBagLayout());
        // Rows are the text area, the progress bar, then the button anchored east. The first two
        // share spare height through weighty 1 and keep 5 pixels below them.
        bottom.add(textArea, new GridBagConstraints(
                0, 0, 1, 1,
                1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        final JProgressBar progressBar = new JProgressBar(0, 100);
        bottom.add(progressBar, new GridBagConstraints(
                0, 1, 1, 1,
                1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        bottom.add(cancelButton, new GridBagConstraints(
                0, 2, 1, 1,
                1, 0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        final BusyDialog busyDialog = new BusyDialog(owner, message, true, bottom);
        // Created without a listener because the listener needs the final timer reference to stop
        // itself.
        final Timer timer = new Timer(500, null);
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textArea.setText(progressMeasurer.getCurrentActivity());
                textArea.setCaretPosition(0);
                double progress = progressMeasurer.getProgress();
                // NaN progress means unknown and is shown as an indeterminate bar; otherwise the
                // fraction becomes a percentage truncated toward zero, so 0.456 gives 45.
                if (Double.isNaN(progress)) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue((int) (progress * 100));
                }
                // Polling ends once shouldStop returns true; the worker also stops the timer when
                // the task ends.
                if (progressMeasurer.shouldStop()) {
                    timer.stop();
                }
            }
        };
        timer.addActionListener(actionListener);
        timer.start();
        Thread th = new Thread("Busy Message") {
            @Override
            public void run() {
                RUNTIME_EXCEPTION.set(null);
                try {
                    executable.run();
                } catch (RuntimeException e) {
                    RUNTIME_EXCEPTION.set(e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        busyDialog.dispose();
                        timer.stop();
                    }
                });
                RuntimeException exception = RUNTIME_EXCEPTION.get();
                RUNTIME_EXCEPTION.set(null);
                if (exception != null) {
                    throw exception;
                }
            }
        };
        th.start();
        busyDialog.setVisible(true);
        busyDialog.dispose();
    }

    /**
     * Like showBusyMessageWithLabel, with a Cancel button that calls stopProcess on
     * progressMeasurer; text from textUpdater is shown until cancel is pressed.
     */
    public static void showBusyMessageWithLabelAndCancelOption(String message, Window owner, final TextObservable textUpdater, final Activity progressMeasurer, boolean modal, final Runnable executable) {
        final JButton cancelButton = new JButton("Cancel");
        final JTextArea textArea = createTextArea("Busy...");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textArea.setText("Cancelled. Please wait...");
                textArea.setCaretPosition(textArea.getText().length());
                cancelButton.setEnabled(false);
                progressMeasurer.stopProcess();
            }
        });
        JPanel bottom = new JPanel();
        bottom.setLayout(new GridBagLayout());
        bottom.add(textArea, new GridBagConstraints(
                0, 0, 1, 1,
                1, 1,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));

        bottom.add(cancelButton, new GridBagConstraints(
                0, 1, 1, 1,
                1, 0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        final BusyDialog busyDialog = new BusyDialog(owner, message, modal, bottom);
        final ClcObserver observer = new ClcObserver() {
            @Override
            public void update(final ClcObservable observable) {
                Edt.execute(new Runnable() {
                    public void run() {
                        // A disabled Cancel button marks a cancel, so later updates are dropped
                        // and the cancel notice stays visible.
                        if (!cancelButton.isEnabled()) {
                            return;
                        }

                        final String text = ((TextObservable) observable).getText();
                        textArea.setText(text);
                        textArea.setCaretPosition(0);
                    }
                });
            }
        };
        textUpdater.addObserver(observer);
        Thread th = new Thread("Busy Message") {
            @Override
            public void run() {
                RUNTIME_EXCEPTION.set(null);
                try {
                    executable.run();
                } catch (RuntimeException e) {
                    RUNTIME_EXCEPTION.set(e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        textUpdater.removeObserver(observer);
                        busyDialog.dispose();
                    }
                });
                RuntimeException exception = RUNTIME_EXCEPTION.get();
                RUNTIME_EXCEPTION.set(null);
                if (exception != null) {
                    throw exception;
                }
            }
        };
        th.start();
        busyDialog.setVisible(true);
        textUpdater.removeObserver(observer);
        busyDialog.dispose();
    }

    /**
     * Columns are capped at 35, and rows are enough to hold maxLengthOfText characters. For
     * example, 80 gives 35 columns and ceil(80 / 35) = 3 rows, and 20 gives 20 columns and 1 row.
     * A length of 0 gives 0 / 0 = NaN, which the int cast turns into 0 rows.
     */
    private static JTextArea createTextArea(String text, int maxLengthOfText) {
        int colCount = Math.min(35, maxLengthOfText);
        int rowCount = (int) Math.ceil((double) maxLengthOfText / colCount);
        JTextArea textArea = createTextArea(text, rowCount, colCount);
        return textArea;
    }

    private static JTextArea createTextArea(String text) {
        JTextArea textArea = createTextArea(text, TEXT_ROW_COUNT, TEXT_COLUMN_COUNT);
        return textArea;
    }

    /**
     * Read-only, word-wrapped area with the look-and-feel panel background and font so it reads
     * like a label, with the caret starting at 0.
     */
    private static JTextArea createTextArea(String text, int rowCount, int colCount) {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBackground(UIManager.getColor("Panel.background"));
        area.setFont(UIManager.getFont("Panel.font"));
        area.setRows(rowCount);
        area.setColumns(colCount);
        area.setText(text);
        area.setCaretPosition(0);
        return area;
    }

}
