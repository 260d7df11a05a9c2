/*
 * Single-selection counterpart of the multi-element browser: it shows one chosen element's icon
 * and name beside a browse icon that opens a modal selector dialog. On confirm, only the first
 * selected structure is kept, or null if none. The choice is passed to setSelectedObject, then to
 * the objectChosen hook. setSelectedObject updates the display and stores the value, replacing a
 * folder with its persistence container. There are no change listeners, so subclasses learn of
 * choices only through objectChosen.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A panel showing the currently selected element, with a browse
 * icon for selecting a single element from the Navigation Area.
 */
public abstract class PersistenceStructureBrowser extends JPanel implements Cleanupable {

    private static final long serialVersionUID = -234617856675594234L;
    private JTextField objectField;
    private JLabel iconLabel;
    private ActionIconLabel browseLabel;
    /**
     * For a FolderObject this holds the folder's persistence container, while the icon and text
     * still show the folder itself.
     */
    private PersistenceStructure currentStructure;

    protected WorkbenchManager manager;
    private ClcDialog dialog;
    private DefaultClcAction browseAction;

    private Icon defaultIcon;

    public PersistenceStructureBrowser(WorkbenchManager manager) {
        this.manager = manager;
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        iconLabel.setEnabled(enabled);
        objectField.setEnabled(enabled);
        browseAction.setEnabled(enabled);
    }

    /**
     * Builds the same three-column row as the multi-element browser, but with a 2-pixel left inset
     * on the components and no minimum size pinned on the browse icon.
     */
    private void init() {
        defaultIcon = null;
        final ClcIcon browseIcon = new DefaultClcIcon("actions/browse");
        objectField = new JTextField();
        objectField.setColumns(20);
        iconLabel = new JLabel(defaultIcon);

        browseAction = new DefaultClcAction() {

            private static final long serialVersionUID = 4999392552327062466L;

            @Override
            public String getName() {
                return "Browse and select element";
            }

            @Override
            public String getClassKey() {
                return "lksdjf";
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
        // One constraints object is reused: gridx advances per column, and only the text field
        // stretches horizontally.
        GridBagConstraints con = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, new Insets(0, 2, 0, 0), 0, 0);
        add(iconLabel, con);
        con.gridx++;
        con.weightx = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        add(objectField, con);
        con.gridx++;
        con.weightx = 0;
        con.fill = GridBagConstraints.NONE;
        add(browseLabel, con);
        String toolTipText = "Click the browse icon to the right to select from the Navigation Area";
        iconLabel.setToolTipText(toolTipText);
        objectField.setToolTipText(toolTipText);
    }

    public void cleanup() {
        browseLabel.cleanup();
    }

    public final PersistenceStructure getSelectedStructure() {
        return currentStructure;
    }

    public abstract String getObjectDescription();

    /**
     * Called after setSelectedObject on confirm with the structure picked in the dialog. For a
     * folder this is the folder itself, not the stored container, and it is null when the dialog
     * was confirmed with nothing selected.
     */
    protected void objectChosen(PersistenceStructure object) {
        // for subclass overriding
    }

    /**
     * This is reached only through the browse action. A new dialog is built on every call, sized
     * 720 by 580, and titled from the restrictor's current description each time.
     */
    private void showBrowser() {
        MultiSelectRestrictor msr = getMultiSelector();
        NavigatorUsageContext nuc = getNavigatorUsageContext();
        Window window = SwingUtilities.windowForComponent(this);
        dialog = new ObjectSelectorDialog(window, "OK", "Cancel", manager, msr, nuc) {
            private static final long serialVersionUID = 1804643966059928033L;

            @Override
            protected void confirmPressed() {
                // If three structures are selected, only the first is kept. With none selected,
                // the current selection is cleared.
                PersistenceStructure[] structures = getSelectedStructures();
                PersistenceStructure object = null;
                if (structures.length > 0) {
                    object = structures[0];
                }
                PersistenceStructureBrowser.this.setSelectedObject(object);
                PersistenceStructureBrowser.this.objectChosen(object);
                super.confirmPressed();
            }
        };
        dialog.setModal(true);
        dialog.setSize(720, 580);
        dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
        dialog.setTitle(msr.getRestrictionDescription());
        dialog.setVisible(true);
    }

    protected abstract MultiSelectRestrictor getMultiSelector();

    protected NavigatorUsageContext getNavigatorUsageContext() {
        return NavigatorUsageContexts.DEFAULT;
    }

    /**
     * Programmatic calls update the display and the stored value but never invoke objectChosen. A
     * null argument restores the blank icon and empty text.
     */
    public final void setSelectedObject(final PersistenceStructure obj) {
        PersistenceStructure value = obj;
        if (value == null) {
            iconLabel.setIcon(defaultIcon);
            objectField.setText("");
        } else {
            iconLabel.setIcon(value.getIcon());
            objectField.setText(value.getName());

            // For example, choosing a folder shows the folder's icon and name but stores the
            // container returned by getPersistenceContainer.
            if (value instanceof FolderObject) {
                // store the persistence container of a folder rather than the folder itself
                value = ((FolderObject) value).getPersistenceContainer();
            }
        }

        currentStructure = value;
    }

}
