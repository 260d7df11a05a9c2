package com.zalvevio.api.free.actions.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * This type of action is used for actions that represents a toggleable mode.
 * The registered ActionModeComponents are kept in sync with the mode of the
 * action.
 */
public abstract class ClcModeAction extends ClcAction {

    private static final long serialVersionUID = -1615121718610074585L;
    /**
     * Starts false. Components added later are not told the current mode.
     */
    private boolean mode = false;
    private List<ActionModeComponent> actionModeComponents = new ArrayList<ActionModeComponent>();

    /**
     * Only called by other components, this is how state is read by a client of
     * this class.
     *
     * @return the mode, true or false. Typically reported by a component.
     */
    public boolean getMode() {
        return mode;
    }

    /**
     * Sets the mode and passes it on to all registered mode components.
     *
     * @param mode
     */
    public void setMode(boolean mode) {
        // Pushed to every component even when the mode is unchanged.
        this.mode = mode;
        for (ActionModeComponent actionModeComponent : actionModeComponents) {
            actionModeComponent.setSelectedMode(mode);
        }
    }

    /**
     * Plain list with no removal. A component added twice is notified twice.
     */
    public final void addActionModeComponent(ActionModeComponent comp) {
        actionModeComponents.add(comp);
    }
}
