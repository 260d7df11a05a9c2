/*
 * Offers a single action instead of a stored setting. Pressing the button asks the user settings
 * manager to reset every dialog hidden by a "never show again" choice, and a status label confirms
 * it. Nothing is persisted: getPreferences returns null, setPreferences ignores its argument and
 * savePreferences always reports success. The panel is built on the first getPreferenceView call,
 * and every call clears the status text so an earlier confirmation is not shown again.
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

/**
 * A preference that allows you to reset all the showings that
 * were triggered by a "never show again" option.
 */	
public class DialogResetPreference extends PreferencePlugin {

    private JButton resetButton;
    private JPanel panel;
    private final JLabel statusLabel = new JLabel();
    private final JLabel descriptionLabel = new JLabel("Show all dialogs with \"Never show this dialog again\"");
    
    /**
     * Contract is that it must return a serializable state. However, 
     * since Dialog reset does not save anything in the preferences
     * we simply return null.
     */
    @Override
    public Serializable getPreferences() {
        return null;
    }
    
    /**
     * Don't store anything
     * @see PreferencePlugin#setPreferences(Serializable)
     */
    @Override
    public void setPreferences(Serializable obj) {
        // Do nothing
    }

    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getClassKey() {
    	return "pref_dialog_reset";
    }
    
    /**
     * @see PreferencePlugin#getName()
     */
    @Override
    public String getName() {
        return "Show Dialogs";
    }


    @Override
    public JComponent getPreferenceView(){
        // resetButton also serves as the built-once flag for the whole panel, including its
        // listener.
        if(resetButton == null) {
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            
            resetButton = new JButton("Show Dialogs");
            resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // manager comes from PreferencePlugin and is read when the button is pressed,
                    // not when the panel is built.
                    manager.getUserSettingsManager().resetAllDialogShowings();
                    statusLabel.setText("All dialogs are now shown");
                }
            });

            // The description sits alone in row 0. Row 1 holds the button, the status label beside
            // it, and an empty label at column 2 whose weightx of 1 takes the extra width, so the
            // other cells stay left-aligned.
            panel.add(descriptionLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,10,0,0), 0,0));
            panel.add(resetButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,10,10,10), 0,0));
            panel.add(statusLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,10,10,10), 0,0));
            panel.add(new JLabel(), new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10), 0,0));
        }
        statusLabel.setText("");
        return panel;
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
