/*
 * Keeps the manager's record of the focused Swing component in step with each change, taking the
 * event's new value as the component now holding focus, and hides any open bubble every time. When
 * the manager has a current container and the new owner lies in a different one, the recorded
 * owner is dropped and the keyboard focus manager's global focus owner is cleared.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

class HintPopupManager$FocusOwnerListener implements PropertyChangeListener {
    HintPopupManager$FocusOwnerListener(HintPopupManager m, KeyboardFocusManager km) {
        manager = m;
        kmanager = km;
    }
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Object o = event.getNewValue();
        // Values that are not JComponents, null included, are recorded as null.
        manager.focusOwner = (o instanceof JComponent ? (JComponent) o : null);
        manager.hideBubble();
        CurrentObjectsContainer currentContainer = manager.getCurrentContainer();
        if ((o instanceof Component) && currentContainer != null) {
            // focus moved into a container other than the current one: drop the focus
            CurrentObjectsContainer realContainer = HintPopupManager.findContainer(manager, (Component) o);
            if (realContainer != null && realContainer != currentContainer) {
                manager.focusOwner = null;
                kmanager.clearGlobalFocusOwner();
            }
        }
    }
    final HintPopupManager manager;
    final KeyboardFocusManager kmanager;
}
