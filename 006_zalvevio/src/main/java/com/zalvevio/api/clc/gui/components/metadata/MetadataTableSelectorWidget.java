/*
 * Shows the current metadata selection as an icon and a read-only text field, followed by buttons
 * for choosing a metadata table object or a metadata file. Each button asks the subclass, through
 * the abstract select methods, whether the choice is accepted, and the display is updated only
 * when it is. Table objects are chosen in a modal dialog that admits one metadata table at a time.
 * Files are chosen with a file chooser filtered to importable tabular formats. While the subclass
 * decides on a table object, the dialog sits on a window stack so getTopActiveWindow can return it
 * as the parent for further windows.
 */
package com.zalvevio.api.clc.gui.components.metadata;

import com.zalvevio.api.base.algorithm.selection.MaxElementCountAddConstraint;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.util.tabular.TabularFacadeManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.FileBrowser;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.ObjectSelectorDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply the acceptance logic and may turn off either source of selection by overriding
 * the support checks.
 */
public abstract class MetadataTableSelectorWidget {
    
    public static final String CAPTION = "Select metadata";
    private static final Icon NO_SELECT_ICON = null;
    
    /**
     * Fetched once per widget from the tabular facade's import filter, so the file chooser offers
     * the same formats that tabular import accepts.
     */
    private final ClcFileFilter metadataTableFileFilter = TabularFacadeManager.getTabularFacade().getImportTabularFileFilter();

    private final JPanel component;
    private final JLabel iconLabel;
    private final JTextField field;
    /**
     * Holds the dialogs whose selection callback is currently running; it is pushed and popped
     * only in updateBySelection, so it is empty outside those callbacks.
     */
    private final Stack<Window> topActiveWindows = new Stack<Window>();

    public MetadataTableSelectorWidget() {
        final List<ClcAction> actions = new ArrayList<ClcAction>();
        component = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 1L;

            // Swing does not pass enabled state from a panel to its children, so this override
            // sets it on each child component and on each action as well.
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                for (Component subComponent : getComponents()) {
                    subComponent.setEnabled(enabled);
                }
                for (ClcAction action : actions) {
                    action.setEnabled(enabled);
                }
            }
        };
        // if NO_SELECT_ICON != null, the icon label is important for layout purposes
        iconLabel = new JLabel(NO_SELECT_ICON);

        field = new JTextField();
        field.setEditable(false);

        // Columns go from left to right: the icon at column 0, the field at column 1 taking all
        // extra width, then the buttons at natural size; with both sources supported, table browse
        // lands at column 2 and file browse at column 3.
        GridBagConstraints componentConstraints = new GridBagConstraints();
        componentConstraints.gridx = 0;
        componentConstraints.gridy = 0;

        component.add(iconLabel, componentConstraints);

        componentConstraints.weightx = 1.0;
        componentConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentConstraints.gridx++;
        component.add(field, componentConstraints);

        componentConstraints.weightx = 0.0;
        componentConstraints.fill = GridBagConstraints.NONE;
        componentConstraints.gridx++;
        // These overridable checks run inside the superclass constructor, before the subclass's
        // own field initializers, so overrides must not depend on subclass state.
        if (isTableObjectSupported()) {
            BrowseTableObjectAction action = new BrowseTableObjectAction();
            addAction(action, componentConstraints);
        }
        if (isFileSupported()) {
            BrowseFileAction action = new BrowseFileAction();
            addAction(action, componentConstraints);
        }
    }

    public JPanel getComponent() {
        return component;
    }

    /**
     * Initializes the action with the manager, wraps it in a 16-pixel icon button at the current
     * column, then advances gridx so the next button gets its own column.
     */
    private void addAction(ClcAction action, GridBagConstraints componentConstraints) {
        WorkbenchManager manager = getManager();
        action.init(manager);
        ActionIconLabel actionIconLabel = new ActionIconLabel(action);
        actionIconLabel.setSize(ClcIconSize.size16);
        component.add(actionIconLabel, componentConstraints);
        componentConstraints.gridx++;
    }

    protected WorkbenchManager getManager() {
        return WorkbenchManager.getSharedInstance();
    }

    protected boolean isTableObjectSupported() {
        return true;
    }
    
    protected boolean isFileSupported() {
        return true;
    }

    /**
     * 
     * @param metadataTableObject
     * @return true if accepted as new metadata table object, else false
     * @throws UnsupportedOperationException
     */
    protected abstract boolean selectMetadataTableObject(MetadataTableObject metadataTableObject) throws UnsupportedOperationException;
    
    /**
     * 
     * @param metadataTableFile
     * @return true if accepted as new metadata file, else false
     * @throws UnsupportedOperationException
     */
    protected abstract boolean selectMetadataFile(File metadataTableFile) throws UnsupportedOperationException;

    /**
     * A subclass showing a message from within selectMetadataTableObject should parent it on this
     * window so it appears above the modal selector dialog. Outside callbacks this returns the
     * panel's own window, which is null if the panel has no window ancestor.
     */
    protected Window getTopActiveWindow() {
        if (topActiveWindows.isEmpty()) {
            return SwingUtilities.windowForComponent(component);
        }
        else {
            return topActiveWindows.peek();
        }
    }
    
    /**
     * Changes only the display; none of the public setters below call the subclass select methods.
     */
    private void setSelection(String text, Icon icon) {
        field.setText(text);
        iconLabel.setIcon(icon);
    }
    
    public void setSelectionByTableObject(MetadataTableObject metadataTableObject) {
        setSelection(metadataTableObject.getName(), metadataTableObject.getIcon());
    }
    
    /**
     * File selections have no icon of their own, so the icon is reset to NO_SELECT_ICON.
     */
    public void setSelectionByFile(File metadataTableFile) {
        setSelection(metadataTableFile.getAbsolutePath(), NO_SELECT_ICON);
    }
    
    /**
     * Both the text and the icon are cleared.
     */
    public void setNoSelection() {
        setSelection(null, NO_SELECT_ICON);
    }
    
    private class BrowseTableObjectAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Select metadata from table";
        }

        @Override
        public ClcIcon createIcon() {
            return new DefaultClcIcon("actions/browse");
        }

        protected void execute(ActionEvent e) throws Exception {
            // The dialog is modal, so setVisible blocks until it closes; accepting a selection
            // happens in the dialog's confirmPressed, not here.
            Window window = SwingUtilities.windowForComponent(component);
            ObjectSelectorDialog dialog = new MetadataValueTableObjectSelectorDialog(window, manager);
            dialog.setVisible(true);
        }
    }
    
    private class BrowseFileAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Select metadata from file";
        }

        @Override
        public ClcIcon createIcon() {
            return new DefaultClcIcon("navigator/folder_closed_flat");
        }

        protected void execute(ActionEvent e) throws Exception {
            // Only one plain file can be picked. Cancelling the chooser, or a false result from
            // selectMetadataFile, leaves the displayed selection unchanged.
            JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            chooser.setFileFilter(metadataTableFileFilter);
            chooser.setFileSelectionMode(FileBrowser.SelectionMode.FILES_ONLY.getJFileChooserConstant());
            chooser.setMultiSelectionEnabled(false);
            int dialogResult = chooser.showOpenDialog(field);
            if (JFileChooser.APPROVE_OPTION == dialogResult) {
                File selectedFile = chooser.getSelectedFile();
                boolean selected = selectMetadataFile(selectedFile);
                if (selected) {
                    setSelectionByFile(selectedFile);
                }
            }
        }
    }
    
    private class MetadataValueTableObjectSelectorDialog extends ObjectSelectorDialog {
        
        private static final long serialVersionUID = 1L;

        public MetadataValueTableObjectSelectorDialog(Window owner, WorkbenchManager manager) {
            // The restrictor limits the tree to metadata table objects and allows at most one
            // element to be selected.
            super(owner, "OK", "Cancel", manager, new MetadataTableRestrictor());
            setModal(true);
            setSize(650, 700);
            setTitle("Select metadata table containing all inputs");
            setLocationRelativeTo(owner);
        }
        
        /**
         * When the subclass rejects the chosen table, the dialog stays open so the user can pick
         * another.
         */
        @Override
        protected void confirmPressed() {
            if (updateBySelection()) {
                super.confirmPressed();
            }
        }

        /**
         * An empty selection returns true, so OK with nothing chosen just closes the dialog and
         * keeps the previous selection. Otherwise the single allowed element is offered to the
         * subclass, and the finally block pops the stack even if the callback throws, keeping
         * pushes and pops balanced.
         */
        private boolean updateBySelection() {
            ClcObject[] selectedObjects = getSelectedObjects();
            if (null == selectedObjects || 0 == selectedObjects.length) {
                return true;
            }
            else {
                MetadataTableObject metadataTableObject = (MetadataTableObject) selectedObjects[0];
                topActiveWindows.push(this);
                try {
                    boolean selected = selectMetadataTableObject(metadataTableObject);
                    if (selected) {
                        setSelectionByTableObject(metadataTableObject);
                    }
                    return selected;
                } finally {
                    topActiveWindows.pop();
                }
            }
        }
    }
    
    /**
     * Admits only MetadataTableObject instances, and the added constraint caps the selection at
     * one element.
     */
    private static class MetadataTableRestrictor extends MultiSelectClassRestrictor {
        
        public MetadataTableRestrictor() {
            super(new Class[] {MetadataTableObject.class}, "Select metadata table");
            addConstraints.add(new MaxElementCountAddConstraint(1));
        }
    }
}
