/*
 * A mode action that sits in the menu only, applies whenever it is enabled, and keeps a preferred
 * menu location that starts at 0 and can be set.
 */
package com.zalvevio.api.free.actions.framework;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public abstract class DefaultClcModeAction extends ClcModeAction implements PreferredLocationSettableAction {

    private static final long serialVersionUID = 1L;

    private int preferredMenuLocation = 0;

    /**  This class provides the action.putValue(Action.NAME, getName()) out of the box; may be overridden.

     */
    public DefaultClcModeAction() {
        super();
        // When constructed on the event thread, this runs after the subclass constructor finishes,
        // so getName can use subclass fields.
        SwingUtilities.invokeLater(() ->putValue(Action.NAME,getName()) );
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public boolean appliesTo(Class<?>[] typelist) {
        // The type list is ignored; only the enabled state decides.
        return isEnabled();
    }
    
    @Override
    public boolean isInToolBar() {return false;}
    
    @Override
    public boolean isInMenu() {return true;}
    
    @Override
    public int getPreferredMenuLocation() {return preferredMenuLocation;}

    @Override
    public void setPreferredMenuLocation(int preferredMenuLocation) {
        this.preferredMenuLocation = preferredMenuLocation;
    }
}
