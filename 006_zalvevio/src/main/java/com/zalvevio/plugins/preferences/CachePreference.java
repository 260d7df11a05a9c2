/*
 * Holds a cache cleanup interval, 5 by default, as the stored preference value and edits it
 * through a text field. getPreferenceView builds the panel and field lazily, so it must run before
 * updateUI. savePreferences skips parsing while the field does not exist yet, which leaves the
 * stored interval unchanged.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;

import java.awt.FlowLayout;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CachePreference extends PreferencePlugin {

    private JLabel cacheLabel = new JLabel("Cache Cleanup Interval:");
    private JTextField cacheField = null;
    /**
     * Boxed so it can be returned directly as the Serializable preference and replaced by the cast
     * in setPreferences.
     */
    private Integer cacheInterval = 5;

    private JPanel prefPanel = null;

    @Override
    public Serializable getPreferences() {
        return cacheInterval;
    }

    @Override
    public void setPreferences(Serializable current) {
        if(current != null) {
            cacheInterval = (Integer)current;
        }
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "pref_cache";
    }

    @Override
    public String getName() {
        return "Cache";
    }

    @Override
    public JComponent getPreferenceView() {
        if(prefPanel == null) {

            prefPanel = new JPanel();
            cacheField = new JTextField();
            prefPanel.setLayout(new FlowLayout());
            prefPanel.add(cacheLabel);
            prefPanel.add(cacheField);
            cacheField.setColumns(4);
        }
        return prefPanel;
    }

    @Override
    public void updateUI() {
        cacheField.setText(cacheInterval.toString());
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.ADVANCED;
    }

    public boolean savePreferences() {
        if(cacheField != null) {
            // Text that is not a plain integer, such as "5 min" or an empty field, makes
            // Integer.valueOf throw NumberFormatException before the interval changes.
            cacheInterval = Integer.valueOf(cacheField.getText());
        }
        return true;
    }

    public int getCacheInterval() {
        return cacheInterval.intValue();
    }
}
