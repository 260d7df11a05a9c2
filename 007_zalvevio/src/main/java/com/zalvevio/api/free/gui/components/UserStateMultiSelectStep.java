package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * A MultiSelectStep that can remember the set of selected objects
 * between restarts. This is done by storing the ids of the selected
 * objects in the saved state.
 */
public abstract class UserStateMultiSelectStep extends MultiSelectStep implements FactoryRestorable {


    /**
     * States saved earlier store the ids under this key. Renaming it makes them load with no
     * selection.
     */
    private static final String KEY_PERSISTENCE_IDS = "persistenceIds";

    public UserStateMultiSelectStep(WorkbenchManager manager, MultiSelectRestrictor restrictor, String displayString) {
        super(manager, MultiSelectSettings.begin(restrictor, displayString).loadCurrentObjects(false).done());
    }

    @Override
    public final State saveState() {
        // The superclass state is taken first and the ids are added on top of it.
        State state = super.saveState();
        state.put(KEY_PERSISTENCE_IDS, getSelectedObjectIds());
        return state;
    }

    @Override
    public final void loadState(State state) {
        super.loadState(state);
        String[] ids = state.get(KEY_PERSISTENCE_IDS, String[].class);
        // A state without the key leaves the current selection as it is.
        if (ids != null) {
            setSelectedObjectIds(ids);
        }
    }

    @Override
    public void restoreToFactory() {
        // A factory reset means an empty selection.
        setSelectedObjectIds(new String[0]);
    }

    @Override
    public String getUniqueStepID() {
        // Every subclass shares this id unless it overrides the method.
        return "multiSelectStep with user settings";
    }
}
