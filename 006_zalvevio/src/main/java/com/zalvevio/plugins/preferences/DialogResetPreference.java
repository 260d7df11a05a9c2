/*
 * Offers a button that makes every dialog hidden with "Never show this dialog again" appear again,
 * through the user settings manager. It stores no preference state: getPreferences returns null,
 * setPreferences and updateUI do nothing, and savePreferences always succeeds. The reset therefore
 * happens when the button is pressed, not on save.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogResetPreference extends PreferencePlugin {

    private JButton dButton;
    private JPanel view;

    private final JLabel infoLabel = new JLabel();
    private final JLabel aboutLabel = new JLabel("Show all dialogs with \"Never show this dialog again\"");

    @Override
    public Serializable getPreferences() {
        return null;
    }

    @Override
    public void setPreferences(Serializable current) {
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "pref_dialog_reset";
    }

    @Override
    public String getName() {
        return "Show Dialogs";
    }

    @Override
    public JComponent getPreferenceView() {
        // The button also marks that the panel was built, so the panel, listener and layout are
        // created only once.
        if(dButton == null) {

            view = new JPanel();
            view.setLayout(new GridBagLayout());

            dButton = new JButton("Show Dialogs");
            dButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    manager.getUserSettingsManager().resetAllDialogShowings();
                    infoLabel.setText("All dialogs are now shown");
                }
            });

            view.add(aboutLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
            view.add(dButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
            view.add(infoLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
            // An empty label with horizontal weight 1 in column 2 takes up the extra width. This
            // keeps the description, button and info text packed at the left.
            view.add(new JLabel(), new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        }

        // Clears the confirmation from an earlier reset each time the view is requested. The text
        // then appears only after a press while the view is shown this time.
        infoLabel.setText("");

        return view;
    }

    @Override
    public void updateUI() {
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }

    public boolean savePreferences() {
        return true;
    }
}
