package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcPositiveIntegerInputField;

import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Plugin for storing user specification for number of hits for searches.
 */
public class SearchHitsPreference extends PreferencePlugin
{

// Member fields:
    private final JLabel hitLabel = new JLabel("Number of hits (normal search):");
    private final JLabel ncbiHitLabel = new JLabel("Number of hits (NCBI/Uniprot):");

    private ClcPositiveIntegerInputField hitField = null;
    private ClcPositiveIntegerInputField ncbiHitField = null;

    /**
     * Both counts start at 50. They keep that value until setPreferences or savePreferences
     * replaces them.
     */
    private int    hitCount = 50;
    private int    ncbiHitCount = 50;

    private StandardLayout hitPanel = null;

    // Constants:
    private static final String UKEY_NORMAL_HIT = "normal.hit";
    private static final String UKEY_NCBI_HIT = "ncbi.hit";

    /**
     * Gets settings from plugin.
     * This method is used when saving selections to file.
     * @return Preferences
     * @see #setPreferences(java.io.Serializable)
     */
    @Override
    public Serializable getPreferences()
    {
        // The keys written here must match the keys read back in setPreferences.
        State map = new State();
        map.put(UKEY_NORMAL_HIT, hitCount);
        map.put(UKEY_NCBI_HIT, ncbiHitCount);
        return map.asSerializable();
    }

    /**
     * Sets preferences from a serialized Object.
     * This is the plugin counterpart of <code>getPreferences()</code>.
     * @param preferences Preferences
     * @see #getPreferences()
     */
    @Override
    public void setPreferences(final Serializable preferences)
    {
        State state = State.fromSerializable(preferences);
        // Each read passes the current count as the fallback argument.
        hitCount = state.get(UKEY_NORMAL_HIT, Integer.class, hitCount);
        ncbiHitCount = state.get(UKEY_NCBI_HIT, Integer.class, ncbiHitCount);
    }

    /**
     *  Gets the name by which this plugin is identified.  Two plugins should always have different class keys.
     * @return Class key
     */
    @Override
    public String getClassKey() {
        return "pref_searchhits";
    }

    /**
     * Gets the name of the plugin for display purposes.
     * @return Name
     */
    @Override
    public String getName() {
        return "Search: Number of hits";
    }

    /**
     * Gets the version of the plugin.
     * @return Version
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * Gets the preference view.
     * This returns the actual view to be shown in the dialog box.
     * @return Preference view
     */
    @Override
    public JComponent getPreferenceView() {
        // The view is built once and reused. updateUI dereferences both fields without a null
        // check, so it must run after this method.
        if(hitPanel == null) {
            hitField = new ClcPositiveIntegerInputField();
            ncbiHitField = new ClcPositiveIntegerInputField();
            hitPanel = new StandardLayout();
            hitPanel.addComps(hitLabel,hitField);
            hitPanel.addComps(ncbiHitLabel,ncbiHitField);
            hitField.setColumns(4);
            ncbiHitField.setColumns(4);
        }
        return hitPanel;
    }

    /**
     * Update user interface
     */
    @Override
    public void updateUI()
    {
        hitField.setValue(hitCount);
        ncbiHitField.setValue(ncbiHitCount);
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.GENERAL;
    }

    public boolean savePreferences() {
        // Saving is all or nothing. If either field is absent or fails validation, neither count
        // changes and false is returned. Before the view exists this always returns false.
        if(hitField != null && hitField.doValidate(hitField) && ncbiHitField != null && ncbiHitField.doValidate(ncbiHitField)) {
            hitCount = hitField.getValue();
            ncbiHitCount = ncbiHitField.getValue();
            return true;
        }
        return false;
    }

    public int getNormalMaxHits() {
        return hitCount;
    }

    public int getNCBIMaxHits() {
        return ncbiHitCount;
    }
}
