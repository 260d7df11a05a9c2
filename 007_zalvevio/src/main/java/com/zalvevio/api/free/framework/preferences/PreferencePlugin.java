package com.zalvevio.api.free.framework.preferences;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * It is possible to add new preferences to the Preference page by using a PreferencePlugin.
 * This allow a complete control of the information displayed within
 * the perspective preference area. This class is used for basic information as well as for handling
 * the data model of the method for a preference option.
 */
public abstract class PreferencePlugin implements UserSettingsStateable, ClcWorkbenchPlugin, Cleanupable {

    /**
     * Set by init and null until then.
     */
    protected WorkbenchManager manager;
    
    /**
     * Set by the shared listener when a watched component fires. Cleared only by a successful
     * save, by setDirty or by cleanup.
     */
    private boolean dirty = false;
    /**
     * Created lazily and then reused, so the same instance that was added can be removed later;
     * listener removal matches by identity.
     */
    private ActionListener helpFullActionListener = null;
    
    public void init(WorkbenchManager manager) {
        this.manager = manager;
    }
    
    public WorkbenchManager getManager() {
        return manager;
    }

    /**
     * The user-settings state is exactly the preference state, in both directions.
     */
    public Serializable getUserState() {
        return getPreferences();
    }

    public void setUserState(Serializable state) {
        setPreferences(state);

    }

    /**
     * Gets the preferences as a serializable.
     * @return the preferences, cannot be null.
     */
    public abstract Serializable getPreferences();

    /**
     * Sets the preferences as a serializable represent the state of the plugin.
     *
     * If the serializable is of an incompatible version or corrupt, the set
     * should be ignored and default values used.
     *
     * @param preferences the preferences, cannot be null.
     */
    public abstract void setPreferences(Serializable preferences);

    /**
     * Get the JComponent that represents this preference.
     * Adds dirty listeners to all components listed in
     * by {@link PreferencePlugin#addHelpFullDirtyActionListenerToComponent(javax.swing.JComponent)}
     * @return  the component, null if none.
     */
    public JComponent getViewAndAddDirtyListeners() {
        JComponent comp = getPreferenceView();
        if(comp != null) {
            // Removing first keeps repeated calls from attaching the shared action listener twice
            // to the same component.
            removeHelpFullDirtyActionListenerToComponent(comp);
            addHelpFullDirtyActionListenerToComponent(comp);
        }
        return comp;
    }
    
    /**
     * Get the JComponent that represents this preference. 
     * Note that the components part of this method will not
     * go "dirty" unless they are added in 
     * {@link PreferencePlugin#addHelpFullDirtyActionListenerToComponent(javax.swing.JComponent)}
     * or unless {@link PreferencePlugin#setDirty(boolean)} is called.
     * @return  the component.     
     */
    public abstract JComponent getPreferenceView();

    /**
     * Get the group of this preference.
     * @return the parent group.
     */
    public abstract PreferenceGroup getGroup();

    /**
     * Saves the preferences and clears the dirty flag if saving succeeded.
     *
     * Implementers shall not override this method but rather the {@link #savePreferences()} method
     * which will be invoked along with this method.
     * @return true if the preferences were saved, false otherwise
     */
    public boolean saveAndSetClean() {
        // When savePreferences returns false the dirty flag stays set, so the plugin is picked up
        // again by the next save.
        if(savePreferences()) {
            setDirty(false);
            return true;
        }
        return false;
    }
    
    protected abstract boolean savePreferences();
    
    public abstract void updateUI();
    
    /**
     * This method will be invoked when resetting to factory defaults.
     * The implementor can choose to launch a dialog etc.
     * @param value the current property value
     */
    public void setPreferenceValue(Object value) {
        
    }
    
    /***
     * Checks if the preference plugin is "dirty", i.e. if any values are different in its view
     * compared to that in the preference state.
     */
    public final boolean isDirty(){
       return dirty;
    }
    
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    /**
     * 
     * @return the dirty listener that sets the dirty status for the action listener supported components
     */
    private ActionListener getHelpFullDirtyActionListener(){
        if (this.helpFullActionListener == null) {
            helpFullActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setDirty(true);
                }
            };
        }
        return helpFullActionListener;
    }
    
    /**
     * If a preference panel supports "dirty" save flags, i.e. if preference viewers should be notified in order to 
     * enable/ disable functions they can use this helper method to add the necessary action listeners
     * to the components that go dirty in order to support this feature.
     * @param component the component on which the any action listener that supports "dirty" shall be added.
     * The method will add the dirty action listener to any (sub-)components of {@link AbstractButton}, {@link JTextField}, {@link JComboBox}, {@link ColorPickerLabel}
     * or {@link ActionIconLabel} instances.
     * @return true
     */
     protected boolean addHelpFullDirtyActionListenerToComponent(JComponent component){
       // Check order matters. A component of a matched type returns at once and its children are
       // not visited; only unmatched components are searched recursively.
       if (component instanceof AbstractButton) {
            ((AbstractButton)component).addActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else if (component instanceof JTextField) {
            ((JTextField)component).addActionListener(getHelpFullDirtyActionListener());
            ((JTextField)component).addKeyListener(new KeyAdapter(){

                @Override
                public void keyTyped(KeyEvent e) {
                    super.keyTyped(e);
                    // The listener only sets the dirty flag, so the id and command of this
                    // synthetic event are never read.
                    getHelpFullDirtyActionListener().actionPerformed(new ActionEvent(component, 0, "null"));
                }
                
            });
            return true;
       }
       else if (component instanceof ActionIconLabel) {
            // No action listener is attached to this type here, so a mouse click is what marks the
            // plugin dirty.
            component.addMouseListener(new MouseAdapter(){

                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    getHelpFullDirtyActionListener().actionPerformed(new ActionEvent(component, 0, "null"));
                }
                
            });
            return true;
       }
       else if (component instanceof JComboBox) {
            ((JComboBox)component).addActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else if (component instanceof ColorPickerLabel) {
            ((ColorPickerLabel)component).addActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else {
            // Every branch returns true, so the combined result is always true.
            boolean res = true;
            // Children that are not JComponents, such as plain AWT components, are skipped.
            Component[] children = component.getComponents();
            for (int i = 0; i < children.length; i++) {
                Component child = children[i];
                if (child instanceof JComponent) {
                  res &= addHelpFullDirtyActionListenerToComponent((JComponent)child);
                }
            }
            return res;
       }
    }
     
     /**
     * Removes the dirty action listener added by
     * {@link PreferencePlugin#addHelpFullDirtyActionListenerToComponent(javax.swing.JComponent)}.
     * @param component the component from which the dirty action listener shall be removed.
     * The method will remove the dirty action listener from any (sub-)components of {@link AbstractButton}, {@link JTextField}, {@link JComboBox}
     * or {@link ColorPickerLabel} instances.
     * @return true
     */
     protected boolean removeHelpFullDirtyActionListenerToComponent(JComponent component){
       if (component instanceof AbstractButton) {
            ((AbstractButton)component).removeActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else if (component instanceof JTextField) {
            ((JTextField)component).removeActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else if (component instanceof JComboBox) {
            ((JComboBox)component).removeActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else if (component instanceof ColorPickerLabel) {
            ((ColorPickerLabel)component).removeActionListener(getHelpFullDirtyActionListener());
            return true;
       }
       else {
            // Every branch returns true, so the combined result is always true.
            boolean res = true;
            Component[] children = component.getComponents();
            for (int i = 0; i < children.length; i++) {
                Component child = children[i];
                if (child instanceof JComponent) {
                  res &= removeHelpFullDirtyActionListenerToComponent((JComponent)child);
                }
            }
            return res;
       }
    }

    public void cleanup() {
       // Detaches the shared listener from the current view and clears the flag, so earlier edits
       // are no longer reported as dirty.
       JComponent view = getPreferenceView();
       if(view != null) {
           removeHelpFullDirtyActionListenerToComponent(view);
       }
       setDirty(false);
    }
    
    /**
     * By default, changes take effect without a restart; subclasses override this.
     */
    public boolean restartRequired() {
        return false;
    }
}
