/*
 * Keeps a cleanup interval, 5 by default, that the user edits in a text field on a panel built on
 * first use, and persists it as an Integer. getPreferenceView must be called before updateUI,
 * because updateUI writes into the field that getPreferenceView creates. savePreferences reads the
 * field back only once it exists, and getInterval returns the current value as an int.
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

    private JLabel intervalLabel = new JLabel("Cache Cleanup Interval:");
    private JTextField intervalField = null;
    private Integer interval = new Integer(5);
    private JPanel panel = null;

    
    @Override
    public Serializable getPreferences() {
        return interval;
    }
    
    
    @Override
    public void setPreferences(Serializable pref) {
        if (pref != null)
            interval = (Integer)pref;
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getClassKey() {
    	return "pref_cache";
    }

    
    /**
     * Returns "Cache"
     */
    @Override
    public String getName(){
	return "Cache";
    }
    
    
    @Override
    public JComponent getPreferenceView(){
	if (panel == null) {
	    panel = new JPanel();
	    intervalField = new JTextField();
	    panel.setLayout(new FlowLayout());
		panel.add(intervalLabel);
		panel.add(intervalField);
		intervalField.setColumns(4);
	}
	return panel;
    }
    
    @Override
    public void updateUI() {
	intervalField.setText(interval.toString());
    }
    
    
    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.ADVANCED;
    }
    
    public boolean savePreferences() {
	// If the field was never built, the stored interval is kept. Otherwise text such as "12"
	// becomes 12. Text that is not an integer makes Integer.parseInt throw NumberFormatException
	// out of this method, and interval stays unchanged.
	if (intervalField != null)
	    interval  = new Integer(Integer.parseInt(intervalField.getText()));
	return true;
    }
    
        
    public int getInterval() {
	return interval.intValue();
    }
    
}
