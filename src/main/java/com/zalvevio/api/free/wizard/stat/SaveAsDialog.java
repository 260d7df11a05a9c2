/*
 * Builds the panel of a one-step save dialog around a SaveAsDialogStep and reports how the user
 * ended it. The constructor builds the panel once; createDialog wraps it in a JDialog, which calls
 * stepEntered when the window opens. OK, Cancel, closing the window and Escape all go through
 * finish, which records the outcome, calls stepExit and then calls the DoneListeners in the order
 * they were added. finish itself neither hides nor disposes the window.
 */
package com.zalvevio.api.free.wizard.stat;

import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A dialog of one step, with OK, Cancel and Help buttons, in which the user picks where to save.
 * OK and Cancel tell the {@link DoneListener}s; closing the window or pressing Escape counts as
 * Cancel.
 */
public class SaveAsDialog {

    /**
     * Told when the user ends the dialog.
     */
    @FunctionalInterface
    public interface DoneListener {
        /**
         * @param finishOrCancel true for OK, false for Cancel
         */
        void done(boolean finishOrCancel);
    }

    private final SaveAsDialogStep step;
    private final String title;
    private final HelpBroker helpBroker;
    private final String helpPropertyId;
    /**
     * A copy-on-write list, so a listener may add or remove listeners from inside its done
     * callback without disturbing the loop in finish.
     */
    private final Collection<DoneListener> doneListeners = new CopyOnWriteArrayList<DoneListener>();
    private final JButton okButton;
    private final JButton cancelButton;
    private final JPanel mainPanel;
    /**
     * Stays false until OK is pressed; since finish can run more than once, for example OK
     * followed by closing the window, it holds the outcome of the last call.
     */
    private boolean isFinished = false;

    public SaveAsDialog(SaveAsDialogStep step, String title, HelpBroker helpBroker, String helpPropertyId) {
        this.step = step;
        this.title = title;
        this.helpBroker = helpBroker;
        this.helpPropertyId = helpPropertyId;
        this.okButton = new JButton("OK");
        this.okButton.setName("OK");
        this.cancelButton = new JButton("Cancel");
        // The panel is built last because createMainPanel reads step, helpBroker and
        // helpPropertyId and wires okButton and cancelButton, so all of them must already be set.
        this.mainPanel = createMainPanel();
    }

    /**
     * Returns a dialog showing the save dialog, disposed when closed.
     *
     * @param frame the owner frame
     * @param saveAsDialog the save dialog shown
     */
    public static JDialog createDialog(JFrame frame, final SaveAsDialog saveAsDialog) {
        final JDialog dialog = new JDialog(frame);
        // Closing from the title bar disposes the dialog after windowClosing has reported a
        // cancel.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle(saveAsDialog.getTitle());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(saveAsDialog.mainPanel, BorderLayout.CENTER);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(saveAsDialog.okButton);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // windowOpened fires only the first time the window is shown, so stepEntered runs
                // once per dialog.
                saveAsDialog.step.stepEntered();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                saveAsDialog.finish(false);
            }
        });
        // Escape is bound for any focused descendant of the root pane, so it cancels wherever the
        // focus is; unlike closing the window, it does not dispose the dialog.
        InputMap im = dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                saveAsDialog.finish(false);
            }
        });
        dialog.setName("saveas.dialog");
        return dialog;
    }

    public String getTitle() {
        return title;
    }

    public JButton getOkButton() {
        return okButton;
    }

    /**
     * @return true if the dialog was ended with OK
     */
    public boolean isFinished() {
        return isFinished;
    }

    public void addDoneListener(DoneListener listener) {
        doneListeners.add(listener);
    }

    public void removeDoneListener(DoneListener listener) {
        doneListeners.remove(listener);
    }

    /**
     * The flag is stored before the listeners run, so isFinished already gives the outcome inside
     * their done callbacks.
     */
    protected void finish(boolean finished) {
        this.isFinished = finished;
        // stepExit runs before the listeners, so the step has been left before anyone reacts to
        // the outcome; it runs again on every call to finish.
        step.stepExit();
        for (DoneListener listener : doneListeners) {
            listener.done(finished);
        }
    }

    private JPanel createMainPanel() {
        JPanel componentPanel = new JPanel(new BorderLayout());
        componentPanel.setBorder(BorderFactory.createEtchedBorder());
        componentPanel.add(new TitlePanel(step.getTitle()), BorderLayout.NORTH);
        componentPanel.add(step.getDetailsComponent(), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        okButton.addActionListener(e -> finish(true));
        cancelButton.addActionListener(e -> finish(false));

        // All buttons get the width of the widest one and keep OK's preferred height; for example,
        // widths of 60 for OK and 80 for Cancel give both buttons a width of 80.
        Dimension size = okButton.getPreferredSize();
        size.width = Math.max(size.width, cancelButton.getPreferredSize().width);
        // Without a help broker no Help button is added and helpPropertyId is not used.
        if (helpBroker != null) {
            ClcIconButton helpButton = new ClcIconButton("Help", new DefaultClcIcon("actions/help_blue"));
            helpBroker.enableHelpOnButton(helpButton, HelpFetcher.fetchHelpReference(helpPropertyId), helpBroker.getHelpSet());
            buttonPanel.add(helpButton);
            size.width = Math.max(size.width, helpButton.getPreferredSize().width);
            helpButton.setPreferredSize(size);
        }
        okButton.setPreferredSize(size);
        cancelButton.setPreferredSize(size);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(componentPanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }
}
