/*
 * Creates a new folder in the persistence-model navigator. Running it makes that navigator current
 * and takes the first selected container as the parent. When a different node is selected, that
 * node's structure becomes the reference passed to createContainerBefore. After the user enters a
 * name, creation reports back through a result handler. That handler expands the parent and
 * selects the new folder when it is inserted, or shows an error.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.persistence.PersistenceContainerResultHandlerEventThread;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class NewFolderAction extends ClcAction {
    private static final long serialVersionUID = -3176608496299153489L;

    public final static String TITLE = "Create Folder";

    public final static String MESSAGE = "Name of folder:";

    public static final String PLUGIN_GROUP = "free";

    public NewFolderAction() {
        super();
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return isEnabled();
    }

    @Override
    public String getName() {
        return "Folder";
    }

    @Override
    public String getToolbarDescription() {
        return "New Folder";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 1;
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public double getVersion() {
        return 1.0D;
    }

    public static final String CLASSKEY = "pmn_new_folder";

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public String getToolTip() {
        return "Create Folder";
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The accelerator is the menu shortcut modifier plus Shift plus N; the masks are distinct
        // bits, so adding them equals OR-ing them.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, MENU_SHORTCUT_KEY_MASK + InputEvent.SHIFT_DOWN_MASK));
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
        setEnabled(true);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/new_folder");
    }

    protected void execute(ActionEvent ae) {
        Navigator currentNavigator = manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
        // When the workspace has no persistence-model navigator, the action does nothing at all.
        if (currentNavigator != null) {
            manager.getWorkspaceManager().getCurrentWorkspace().setCurrentNavigator(currentNavigator);
            final PersistenceModelNavigator nav = (PersistenceModelNavigator) currentNavigator;
            PersistenceStructureNode node = nav.getFirstSelectedContainer(true);
            PersistenceStructureNode selNode = nav.getFirstSelectedNode(true);
            PersistenceStructure ref = null; // sibling not parent
            // Identity comparison: when the selected node is the container itself, there is no
            // sibling and ref stays null.
            if (selNode != null && !(selNode == node)) {
                ref = selNode.get();
            }
            final Window parent = manager.getMainFrame();
            if (node != null) {
                // Prefilled with "New Folder". A cancelled dialog returns null and an empty answer
                // is handled the same way, so neither creates anything.
                String pName = ClcMessages.showInputDialog(parent, MESSAGE, TITLE,
                        new String[]{"New Folder"});
                if (pName != null && !pName.equals("")) {
                    // Recycle bins and the PersistenceModelManager are excluded, and such a
                    // selection ends without any message.
                    if (node.get() instanceof PersistenceContainer &&
                            !(node.get() instanceof RecycleBin) && !(node.get() instanceof PersistenceModelManager)) {
                        ((PersistenceContainer) node.get()).createContainerBefore(
                                new PersistenceContainerResultHandlerEventThread() {
                                    // Receives the created container: the parent is expanded and,
                                    // once its node is ready, asked to select the child with the
                                    // new container's id when it is next inserted.
                                    protected void handleResult(PersistenceContainer res) {
                                        nav.expandNode(node);
                                        node.invokeOnNodeReady(
                                                () -> node.invokeSubSelectionOnNextInsert(res.getId())
                                        );
                                    }

                                    protected void handleException(PersistenceException pe) {
                                        // The exception's message is appended to the error text.
                                        ClcMessages.showError(parent, "Error", "Could not create folder. " + pe.getMessage());
                                    }
                                },
                                pName.trim(),
                                null, ref);
                    }
                }
            } else {
                // Reached only when no container is selected.
                ClcMessages.showInformation(parent,
                        "You need to select a folder or location to create a folder",
                        TITLE);
            }
        }
    }


}
