/*
 * Displays a list of LmxError values, one LicenseErrorListEntry per error. The constructor first
 * stores the errors and the empty-list text, then builds the two placeholder panels, then calls
 * populate. doPopulate creates the entries on the Swing event thread. A "retry" action event
 * repopulates the list in a background thread.
 */
package com.zalvevio.framework.license.messages;

import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.baseimplementation.license.error.LmxError;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

class LicenseErrorList extends StyledList implements ActionListener {
    private static final long serialVersionUID = 4971730794145902461L;
    private final List<LmxError> errors;
    private final String emptyMsg;

    LicenseErrorList(List<LmxError> errors, String emptyMsg) {

        this.errors = errors;
        this.emptyMsg = emptyMsg;

        // Both placeholder panels are registered before populate() runs, so they are already in
        // place when the list ends up empty or fails to load.
        initEmptyComponent();
        initErrorComponent();

        populate();
    }

    @Override
    public void doPopulate() throws Exception {
        // Entries are Swing components, so they are created and added on the event dispatch
        // thread, and this call waits for that to finish. An empty error list adds nothing, and a
        // null list throws NullPointerException in the loop.
        runOnEdtAndWait(new Runnable() {
            public void run() {
                for (LmxError error : errors) {
                    addEntry(new LicenseErrorListEntry(LicenseErrorList.this, error));
                }
            }
        });
    }

    private void initEmptyComponent() {
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        // The empty message sits in a single cell anchored to the top left and stretched
        // horizontally.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
        emptyPanel.setOpaque(false);

        JLabel headline = new JLabel(emptyMsg, SwingConstants.CENTER);
        headline.setOpaque(false);
        headline.setFont(CLCStyles.FONT_STRONG);
        emptyPanel.add(headline, c);

        setEmptyComponent(emptyPanel);
    }

    private void initErrorComponent() {
        JPanel errPanel = new JPanel(new GridBagLayout());
        GridBagConstraints errC = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
        // With a horizontal weight of 1.0, the error headline takes the full width of its panel.
        errC.weightx = 1.0;
        errPanel.setOpaque(false);
        errPanel.setBorder(new LineBorder(Color.BLUE));

        JLabel errHeadline = new JLabel("Error loading list", SwingConstants.CENTER);
        errHeadline.setOpaque(false);
        errHeadline.setFont(CLCStyles.FONT_STRONG);
        errPanel.add(errHeadline, errC);

        setErrorComponent(errPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only "retry" is handled; every other command is ignored.
        if (e.getActionCommand().equals("retry")) {
            populateInThread();
        }
    }

}
