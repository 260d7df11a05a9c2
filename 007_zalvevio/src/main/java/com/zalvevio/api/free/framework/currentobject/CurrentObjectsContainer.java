/*
 * Declares what a component holding a set of current ClcObjects must provide: those objects and
 * their types, selection and cleanup state, help lookup through a HelpBroker and an id, and
 * deletion of the selection. The Modifier overloads fall back to the plain getters, so an
 * implementation that doesn't override them returns the same result for SELECTED and PRIMARY.
 */
package com.zalvevio.api.free.framework.currentobject;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcObject;

import javax.help.HelpBroker;

public interface CurrentObjectsContainer extends Cleanupable {

    public enum Modifier {
        SELECTED,
        PRIMARY
    }

    public ClcObject[] getCurrentObjects();
    public void setCurrentObjects(ClcObject[] objs);

    /**
     * Returns the current ClcObjects. The Modifier parameter indicates whether
     * the currently selected objects or the primary selected objects should be returned.
     */
    public default ClcObject[] getCurrentObjects(Modifier modifier) {
        return getCurrentObjects();
    }

    public Class<?>[] getCurrentObjectTypes();

    public default Class<?>[] getCurrentObjectTypes(Modifier modifier) {
        return getCurrentObjectTypes();
    }

    public void setCurrentObjectTypes(Class<?>[] clazzes);

    public void setSelected(boolean b);

    public boolean isCleanedUp();

    public String getClcHelpId();

    public void setPluginHelp(HelpBroker hb, String helpid);

    public HelpBroker getPluginHelpBroker();

    public String getPluginHelpId();

    public void deleteSelection();

}
