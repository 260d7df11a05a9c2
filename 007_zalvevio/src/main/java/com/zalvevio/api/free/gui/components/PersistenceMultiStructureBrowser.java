/*
 * Shows a read-only summary of a multi-element selection and opens a modal selector dialog to
 * change it. A selection arrives in two ways. setSelectedObjects filters it through
 * GlobalRestrictionManager against the subclass's MultiSelectRestrictor, while the dialog's
 * confirm copies the dialog's selection and role unfiltered. Both paths refresh the icon and text
 * and notify ChangeListeners, and the confirm path also calls objectsSelected. The last dialog is
 * kept after it closes, so role and selection updates are pushed to it and
 * getRolesBasedOnSelection reads from it.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel showing the currently selected elements, with a browse
 * icon for selecting one or more elements from the Navigation Area.
 */
public abstract class PersistenceMultiStructureBrowser extends JPanel implements Cleanupable {

    private static final long serialVersionUID = -7761757044191416214L;

    /**
     * A copy-on-write list iterates over a snapshot, so a listener may add or remove listeners
     * inside stateChanged without a ConcurrentModificationException.
     */
    private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

    /**
     * A single event, with this panel as its source, is reused for every notification.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    private JTextField objectField;
    private JLabel iconLabel;
    private ActionIconLabel browseLabel;

    /**
     * This is null before any selection and after setSelectedObjects(null). It can also be an
     * empty array.
     */
    private ClcObject[] currentObjects;
    private String role;

    protected WorkbenchManager manager;

    /**
     * This stays null until showBrowser first runs. It then holds the most recently created
     * dialog, which updateRole, updateSelectedFiles and getRolesBasedOnSelection talk to.
     */
    private PersistenceBrowserObjectSelectorDialog dialog;

    private DefaultClcAction browseAction;

    private Icon defaultIcon;

    /**
     * The new role reaches an existing dialog at once through updateRole. The text field only
     * reflects it at the next updateFields.
     */
    public void setRole(String role) {
        this.role = role;
        updateRole();
    }

    public String getRole() {
        return role;
    }

    /**
     * This is filled from the restrictor's description on the first showBrowser and reused
     * afterwards.
     */
    private String browserDialogTitle = null;

    private final GlobalObjectRestrictionListener globalObjectRestrictionListener;

    public PersistenceMultiStructureBrowser(WorkbenchManager manager) {
        this.manager = manager;
        // Re-filtering goes through setSelectedObjects, so it refreshes the fields and fires a
        // change event even when no element is removed. A null selection is skipped, so no event
        // fires while nothing is selected.
        globalObjectRestrictionListener = new GlobalObjectRestrictionListener() {

            @Override
            public void restrictionChanged(MultiSelectRestrictor multiSelectRestrictor) {
                // Filter the current selection again against the changed restrictions
                ClcObject[] selectedObjects = getSelectedObjects();
                if (selectedObjects != null) {
                    setSelectedObjects(selectedObjects);
                }
            }
        };
        GlobalRestrictionManager.notifyWhileActive(globalObjectRestrictionListener);
        // The overrides below dereference the child components and the action that init creates.
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        iconLabel.setEnabled(enabled);
        objectField.setEnabled(enabled);
        // The browse icon is enabled and disabled through its action rather than through
        // browseLabel.
        browseAction.setEnabled(enabled);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // Child names are derived by suffix. For example, the name "target" gives "target.icon",
        // "target.text" and "target.browse".
        iconLabel.setName(name + ".icon");
        objectField.setName(name + ".text");
        browseLabel.setName(name + ".browse");
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        iconLabel.setToolTipText(text);
        objectField.setToolTipText(text);
        // The browse icon's tooltip is carried by the action's SHORT_DESCRIPTION.
        browseAction.putValue(AbstractAction.SHORT_DESCRIPTION, text);
    }

    /**
     * This returns the internal array itself, or null when nothing is selected.
     */
    public ClcObject[] getSelectedObjects() {
        return currentObjects;
    }

    public void addChangeListener(ChangeListener changeListener) {
        this.changeListeners.add(changeListener);
    }

    public void removeChangeListener(ChangeListener changeListener) {
        this.changeListeners.remove(changeListener);
    }

    private void fireChangeEvent() {
        for (ChangeListener changeListener : changeListeners) {
            changeListener.stateChanged(changeEvent);
        }
    }

    /**
     * Returns an empty list for a null or empty selection. Otherwise it returns an unmodifiable
     * view backed by the current array, which later calls replace rather than mutate.
     */
    public List<ClcObject> getSelectedObjectsAsList() {
        if (Null.isEmpty(currentObjects)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(Arrays.asList(currentObjects));
    }

    /**
     * A null selection clears the panel without filtering and without touching the dialog. A
     * non-null one is filtered against the subclass's getMultiSelector, and the surviving ids are
     * pushed to any existing dialog. Both cases end by refreshing the display and firing a change
     * event.
     */
    public void setSelectedObjects(ClcObject[] selection) {
        if (selection == null) {
            currentObjects = null;
        } else {
            ClcObject[] filteredSelection = GlobalRestrictionManager.filterSelection(selection, getMultiSelector());
            currentObjects = filteredSelection;
            updateSelectedFiles();
        }
        updateFields();
        fireChangeEvent();
    }

    /**
     * Lays out three columns: the icon, the text field and the browse icon. defaultIcon is null,
     * so the icon label stays blank until something is selected.
     */
    private void init() {
        defaultIcon = null;
        final ClcIcon browseIcon = new DefaultClcIcon("actions/browse");
        objectField = new JTextField();
        objectField.setColumns(20);
        iconLabel = new JLabel(defaultIcon);

        browseAction = new DefaultClcAction() {

            private static final long serialVersionUID = 1413839139537045079L;

            @Override
            public String getName() {
                return "Browse and select element";
            }

            @Override
            public String getClassKey() {
                return "PersistenceMultiStructureBrowser";
            }

            @Override
            public double getVersion() {
                return 1.0;
            }

            @Override
            public ClcIcon createIcon() {
                return browseIcon;
            }

            @Override
            protected void execute(ActionEvent e) {
                showBrowser();
            }
        };
        browseAction.init(manager);
        browseLabel = new ActionIconLabel(browseAction);
        browseLabel.setSize(ClcIconSize.size16);

        objectField.setEditable(false);

        setLayout(new GridBagLayout());
        // One constraints object is reused: gridx moves one column per component, and only the
        // text field gets extra width and horizontal fill.
        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0), 0, 0);
        add(iconLabel, con);
        con.gridx++;
        con.weightx = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        add(objectField, con);
        con.gridx++;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        // Pinning the minimum size to the preferred size stops GridBagLayout from squeezing the
        // browse icon when the panel is narrow.
        browseLabel.setMinimumSize(browseLabel.getPreferredSize());
        add(browseLabel, con);
        // This default tooltip stays until setToolTipText replaces it.
        String toolTipText = "Click the browse icon to the right to select from the Navigation Area";
        iconLabel.setToolTipText(toolTipText);
        objectField.setToolTipText(toolTipText);
    }

    public void cleanup() {
        browseLabel.cleanup();
    }

    public abstract void objectsSelected(PersistenceStructure[] structures);

    public void showBrowser() {
        // windowForComponent returns null when the panel is not inside a window, and the dialog is
        // then created without an owner.
        Window window = SwingUtilities.windowForComponent(this);
        showBrowser(window);
    }

    /**
     * Each call creates a fresh dialog and replaces the stored one. It is seeded with the role and
     * the ids of the current selection. Because the dialog is modal, setVisible blocks until it
     * closes, so any confirm has already updated this panel when the method returns.
     */
    public void showBrowser(Window window) {
        MultiSelectRestrictor msr = getMultiSelector();
        NavigatorUsageContext nuc = getNavigatorUsageContext();
        dialog = new PersistenceBrowserObjectSelectorDialog(window, msr, nuc);
        if (role != null) {
            dialog.setSelectedRoleInitially(role);
        }
        updateSelectedFiles();
        dialog.setName("object.selector.dialog");
        dialog.setModal(true);
        dialog.setSize(900, 700);
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        if (browserDialogTitle == null) {
            browserDialogTitle = msr.getRestrictionDescription();
        }
        dialog.setTitle(browserDialogTitle);
        dialog.setVisible(true);
    }

    protected abstract MultiSelectRestrictor getMultiSelector();

    /**
     * Does nothing before a dialog exists or while the role is null, so setRole(null) leaves the
     * dialog's role unchanged.
     */
    private final void updateRole() {
        if (dialog != null && role != null) {
            dialog.setSelectedRole(role);
        }
    }

    /**
     * With an empty selection, the icon is cleared and the field shows the role placeholder, for
     * example "<Defined by role R>" for role "R", or nothing if there is no role. Otherwise the
     * field shows the first element's icon with a 2-pixel gap on its right.
     */
    private final void updateFields() {
        if (Null.isEmpty(currentObjects)) {
            iconLabel.setIcon(defaultIcon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder());
            if (role != null) {
                objectField.setText("<Defined by role " + role + ">");
            } else {
                objectField.setText("");
            }
        } else {
            iconLabel.setIcon(currentObjects[0].getIcon());
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
            objectField.setText(getObjectText(currentObjects));
        }
    }

    protected String getObjectName() {
        return "elements";
    }

    /**
     * Up to three names are joined with ", ", as in "A, B, C". Four or more give a count, such as
     * "Selected 4 elements." using getObjectName. Passing ClcObject arrays here means ClcObject is
     * a PersistenceStructure subtype.
     */
    private String getObjectText(PersistenceStructure[] obj) {
        if (Null.isEmpty(obj)) {
            return "";
        } else if (obj.length > 3) {
            return "Selected " + obj.length + " " + getObjectName() + ".";
        } else {
            StringBuilder sb = new StringBuilder(obj[0].getName());
            for (int i = 1; i < obj.length; i++) {
                sb.append(", ");
                sb.append(obj[i].getName());
            }
            return sb.toString();
        }
    }

    /**
     * Maps each selected object to its id for the dialog. This is skipped when there is no dialog
     * yet or the selection is null.
     */
    private void updateSelectedFiles() {
        if (dialog != null && currentObjects != null) {
            String[] clcObjectIds = new String[currentObjects.length];
            for (int i = 0; i < currentObjects.length; i++) {
                clcObjectIds[i] = currentObjects[i].getId();
            }
            dialog.setSelectedObjects(clcObjectIds);
        }
    }

    /**
     * Roles come from the last dialog shown. The result is an empty set if showBrowser has never
     * run.
     */
    public Set<String> getRolesBasedOnSelection() {
        if (dialog != null) {
            return dialog.getRolesBasedOnSelection();
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Returns null by default. Subclasses override this to supply a role selector, and the inner
     * dialog delegates its own createRoleSelector here.
     */
    protected MultiSelectPanel.RoleSelector createRoleSelector(MultiSelectPanel.RoleSelectorListener cll) {
        return null;
    }

    /**
     * Routes the dialog's callbacks back into the enclosing panel's state.
     */
    private class PersistenceBrowserObjectSelectorDialog extends ObjectSelectorDialog {

        private static final long serialVersionUID = 1L;

        public PersistenceBrowserObjectSelectorDialog(Window owner, MultiSelectRestrictor msr, NavigatorUsageContext nuc) {
            super(owner, "OK", "Cancel", PersistenceMultiStructureBrowser.this.manager, msr, nuc);
        }

        @Override
        protected MultiSelectPanel.RoleSelector createRoleSelector(MultiSelectPanel.RoleSelectorListener cll) {
            return PersistenceMultiStructureBrowser.this.createRoleSelector(cll);
        }

        /**
         * Unlike setSelectedObjects, this takes the dialog's selection without
         * GlobalRestrictionManager filtering and also overwrites the role. Listeners are notified
         * before objectsSelected, and the superclass's confirm handling runs last.
         */
        @Override
        protected void confirmPressed() {
            PersistenceMultiStructureBrowser.this.currentObjects = getSelectedObjects();
            PersistenceMultiStructureBrowser.this.role = getSelectedRole();
            PersistenceMultiStructureBrowser.this.updateFields();
            PersistenceMultiStructureBrowser.this.fireChangeEvent();
            PersistenceMultiStructureBrowser.this.objectsSelected(PersistenceMultiStructureBrowser.this.currentObjects);
            super.confirmPressed();
        }

    }

    /**
     * Subclasses override this to open the navigator in another usage context.
     */
    protected NavigatorUsageContext getNavigatorUsageContext() {
        return NavigatorUsageContexts.DEFAULT;
    }
}
