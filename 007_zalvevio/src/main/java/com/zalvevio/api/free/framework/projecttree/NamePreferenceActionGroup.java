/*
 * Builds the "Sequence Representation" submenu under the "tree_node_properties" group, with one
 * toggle action for each default sequence name formatter. Choosing an action writes that formatter
 * into the NamePreferences set, which notifies its format listeners. The listener registered here
 * then calls setCurrentSelection, which switches on the mode of the matching action. The array
 * position, the action index and the position in getDefaultFormatters are the same number
 * throughout.
 */
package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Action Group for the Format preferences.
 */
public final class NamePreferenceActionGroup extends ActionGroup {

    /**
     * Sized once from the default formatter list, so slot i always holds the action for default
     * formatter i.
     */
    SequencePreferenceAction[] actions = new SequencePreferenceAction[SequenceNameFormatterTools.getDefaultFormatters().length];

    class SequencePreferenceAction extends ClcModeAction {
        private static final long serialVersionUID = 1L;
        private int index;
        private SequenceNameFormatter formatter;

        public SequencePreferenceAction(SequenceNameFormatter formatter, int index) {
            this.index = index;
            this.formatter = formatter;
        }

        @Override
        public void init(WorkbenchManager manager) {
            super.init(manager);
            // When init runs, the action adds itself to the enclosing group instance, which is how
            // it appears in the submenu.
            NamePreferenceActionGroup.this.addAction(this);
        }

        @Override
        public boolean appliesTo(Class<?>[] typeList) {
            return true;
        }

        @Override
        public String getName() {
            return formatter.getFormatterName();
        }

        public double getVersion() {
            return 1.0;
        }

        @Override
        public String getClassKey() {
            // Each index gives a distinct key, e.g. index 2 gives "namepreference_group2".
            return "namepreference_group" + index;
        }

        @Override
        public int getPreferredMenuLocation() {
            // Menu order follows the order of the default formatters.
            return index;
        }

        @Override
        public boolean isInToolBar() {
            return false;
        }

        @Override
        public boolean isInMenu() {
            return true;
        }

        @Override
        public JComponent getToolbarComponent() {
            return null;
        }

        @Override
        public ClcIcon createIcon() {
            return null;
        }

        @Override
        protected void execute(ActionEvent e) {
            NamePreferences np = (NamePreferences)manager.getPreferenceManager().getPreferenceSet(NamePreferences.class);
            // Looks the formatter up again by index. setSequenceFormat notifies listeners only
            // when the value actually changes, so picking the current entry does nothing.
            np.setSequenceFormat(SequenceNameFormatterTools.getDefaultFormatters()[index]);
        }

        public SequenceNameFormatter getFormatter() {
            return formatter;
        }
    }

    public NamePreferenceActionGroup(WorkbenchManager manager) {
        super(manager, "namepreference_group", "Sequence Representation", ActionGroup.SUBMENUTYPE, manager.getActionManager().findActionGroup("tree_node_properties"));

        NamePreferences np = (NamePreferences)manager.getPreferenceManager().getPreferenceSet(NamePreferences.class);
        for (int i = 0; i < actions.length; i++) {

            // The formatter is stored so that setCurrentSelection can compare it with the new
            // current formatter.
            SequencePreferenceAction action = new SequencePreferenceAction(SequenceNameFormatterTools.getDefaultFormatters()[i], i);
            actions[i] = action;
            manager.getActionManager().registerAction(action);
        }

        np.addFormatListener(new NamePreferences.FormatListener() {
            @Override
            public void formatChanged(SequenceNameFormatter current) {
                // Keeps the toggle marks in step with format changes, whether they come from a
                // menu action or from the preference dialog.
                setCurrentSelection(current);
            }
        });
    }

    public void setCurrentSelection(SequenceNameFormatter current) {
        for (int i = 0; i < actions.length; i++) {
            // Sets the mode of every action whose formatter equals current and clears it on all
            // the others.
            actions[i].setMode(actions[i].getFormatter().equals(current));
        }
    }

}
