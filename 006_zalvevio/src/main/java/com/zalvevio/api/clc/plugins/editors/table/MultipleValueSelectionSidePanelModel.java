package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model that controls what columns are displayed
 *
 */
public final class MultipleValueSelectionSidePanelModel extends SidePanelModel {

    // Final constants
    private static final String NAME_TO_ENABLED = "NAME_TO_ENABLED";

    private final String id;

    private LinkedHashMap<String, Boolean> nameToEnabled;

    // Constructors
    /**
     * Creates the model with all given names enabled.
     *
     * @param title side panel title
     * @param objectLevelNames These are displayed to the user, and columns with these names are used.
     * Names should be unique, and should be displayed in a nice order.
     * @param id used for save & load
     */
    public MultipleValueSelectionSidePanelModel(String title, Collection<String> objectLevelNames, String id) {
        super(title);
        this.id = id;

        // Keep the display order
        this.nameToEnabled = new LinkedHashMap<String, Boolean>();
        for (String name : objectLevelNames) {
            this.nameToEnabled.put(name, Boolean.TRUE);
        }
        this.setToFactory();
    }

    // Load & save
    /**
     * Restores the enabled flags of known names and notifies listeners.
     * @param state saved state
     */
    @Override
    protected void loadModel(final State state) {

        if (state.containsKey(NAME_TO_ENABLED)) {
            LinkedHashMap<String, Boolean> savedNameToEnabled = (LinkedHashMap<String, Boolean>) state.get(NAME_TO_ENABLED,
                    LinkedHashMap.class);

            for (Map.Entry<String, Boolean> nameAndEnabled : savedNameToEnabled.entrySet()) {
                String name = nameAndEnabled.getKey();
                Boolean enabled = nameAndEnabled.getValue();

                if (this.nameToEnabled.containsKey(name)) {
                    this.nameToEnabled.put(name, enabled);
                }
            }
        }
        this.fireModelChanged();
    }

    @Override
    protected State saveModel() {
        State savedState = new State();
        savedState.put(NAME_TO_ENABLED, this.nameToEnabled);

        return savedState;
    }

    /**
     * Get id
     */
    @Override
    public String getId() {
        return this.id;
    }

    void setEnabled(String name, boolean enabled) {
        this.nameToEnabled.put(name, enabled);
        this.fireModelChanged();
    }

    /**
     * Enables or disables all columns
     *
     * @param enabled the value to set for every column
     */
    void setAllUsed(boolean enabled) {
        for (String name : this.nameToEnabled.keySet()) {
            this.nameToEnabled.put(name, enabled);
        }
        this.fireModelChanged();
    }

    public boolean isEnabled(String name) {
        return this.nameToEnabled.get(name);
    }

    /**
     * Getter
     *
     * @return list of names
     */
    public List<String> getObjectNames() {
        return Collections.unmodifiableList(new ArrayList<String>(this.nameToEnabled.keySet()));
    }

    /**
     * Set enabled to true if the name is contained, false otherwise
     *
     * @param namesOfEnabled names to enable
     */
    public void setEnabledToOnly(List<String> namesOfEnabled) {
        this.setAllUsed(false);
        for (String nameOfEnabled : namesOfEnabled) {
            nameToEnabled.put(nameOfEnabled, Boolean.TRUE);
        }

        this.fireModelChanged();
    }

    public void setToFactory() {
        this.setAllUsed(true);
        this.setExpanded(true);
    }
}
