/*
 * Keeps one boolean saying whether views float in a window instead of docking, and stores it in a
 * State under the key "is_windowed". The view with two radio buttons is built once, on first
 * request. updateUI copies the flag into the buttons, and savePreferences reads the chosen button
 * back into the flag. Both of those touch the buttons, so getPreferenceView must have run before
 * either is called. isDocked and setDocked read and write the same flag, inverted.
 */
package com.zalvevio.api.free.framework.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.gui.StandardLayout;

import java.io.Serializable;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public abstract class DetachableTitlePanelDockPreference extends PreferencePlugin {
    private static final String UKEY_ISWINDOWED = "is_windowed";

    /**
     * Starts as false, so views count as docked until state is loaded or saved.
     */
    private boolean isWindowed = false;

    private JRadioButton inViewBut;

    private JRadioButton inWindowBut;

    private StandardLayout panel = null;

    /**
     * {@inheritDoc}
     */
    public final Serializable getPreferences() {
        State state = new State();
        state.put(UKEY_ISWINDOWED, isWindowed);
        return state.asSerializable();
    }

    /**
     * {@inheritDoc}
     */
    public final void setPreferences(Serializable s) {
        State state = State.fromSerializable(s);
        isWindowed = (Boolean)state.get(UKEY_ISWINDOWED, Boolean.class, isWindowed);
    }

    /**
     * {@inheritDoc}
     */
    public final JComponent getPreferenceView() {
        // Built only on the first call; later calls return the same panel and buttons.
        if(panel == null) {
            panel = new StandardLayout();
            inViewBut = new JRadioButton("Dock in views");
            inWindowBut = new JRadioButton("Float in window");
            // Grouping the buttons makes selecting one deselect the other.
            ButtonGroup group = new ButtonGroup();
            group.add(inViewBut);
            group.add(inWindowBut);
            panel.addComp(inViewBut);
            panel.addComp(inWindowBut);
        }
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    public final PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean savePreferences() {
        // Only the window button is read. If neither button is selected, the flag becomes false,
        // which means docked.
        isWindowed = inWindowBut.isSelected();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public final void updateUI() {
        // Sets both buttons explicitly so the group shows exactly one selection that matches the
        // flag.
        inViewBut.setSelected(!isWindowed);
        inWindowBut.setSelected(isWindowed);
    }

    /**
     * Check if the views are docked in the workbench
     * @return true if the views are docked, false otherwise
     */
    public final boolean isDocked() {
        return !isWindowed;
    }

    /**
     * Set the docked state
     * @param isDocked whether or not the traditional views are docked to the workbench
     */
    public final void setDocked(boolean isDocked) {
        isWindowed = !isDocked;
    }
}
