package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel;
import com.zalvevio.api.clc.referencedata.ReferencePersistenceModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * This action adds a folder chosen by the user as a new file system location to the
 * {@link PersistenceModelManager}'s list of persistence models.
 */

public class NewFileLocationAction extends ClcAction {

    /**
     * These paths should not be allowed as locations as it could potentially cause normal functioning of a user's
     * operating system to stop
     */
    private static final String[] ROOT_PATHS = {"/", "c:", "c:\\"};
    private static final long serialVersionUID = 5242607607028940636L;
    public static final String PLUGIN_GROUP = "progene";
    public static final String CLASS_KEY = "pmn_new_location";

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return Whether the action is enabled.
     */
    @Override
    public boolean appliesTo(Class<?>[] selectedDataTypes) {
        // Ignores the selected data types and depends only on the enabled state.
        return isEnabled();
    }

    /**
     *
     * @return The string "New File Location"
     */
    @Override
    public String getName() {
        return "New File Location";
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return True always.
     */
    public boolean invokesDialog() {
        return true;
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return False always.
     */
    public boolean isInToolBar() {
        return false;
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return True
     */
    @Override
    public boolean isInMenu() {
        return true;
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return 1.0.
     */
    @Override
    public double getVersion() {
        return 1.0; // Version 1
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return "pmn_new_location", which is the key for this action.
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return The preferred location in the menu.
     */
    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    /**
     * Overrides the method from the {@link ClcAction} class.
     * @return "Add File Location", the text shown in tool tips.
     */
    @Override
    public String getToolTip() {
        return "Add File Location";
    }

    /**
     * {@inheritDoc} in this class this method will enable the action and add it as a menu item.
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
        // Registered in two action groups, so the action appears in both places.
        StaticActionGroupDefinitions.FILE_NEW_LOCATION_GROUP.addAction(this);
        StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);
        setEnabled(true);
    }

    /**
     *
     * @return The add_location icon
     */
    public ClcIcon createIcon() {
        return new DefaultClcIcon("navigator/add_location");
    }

    /**
     * Returns true when the user confirms, or when the dialog has been turned off. It also saves
     * the "never show again" choice.
     */
    private boolean confirmFolderAddition() {
        String type = "file.location.nodecoration";

        String message = "Adding a folder as a new location will make it part of the workspace for the Workbench." + Platform.getLineSeparator() + Platform.getLineSeparator() + "As a result, the Workbench will create files for searching and sorting in this folder and its subfolders. " + Platform.getLineSeparator() + Platform.getLineSeparator() + "Click \"OK\" to select a folder.";
        // Starts as 1, so that when the dialog is turned off the addition goes ahead as if
        // confirmed.
        int result = 1;
        if (manager.getUserSettingsManager().shouldDialogShow(type)) {
            ClcMessages.NeverShowAgainResult neverShowResult = new ClcMessages.NeverShowAgainResult();
            result = ClcMessages.showConfirm(
                    manager.getCurrentMainFrame(), message, "New File Location",
                    1, neverShowResult);
            // Stores the inverse of the checkbox, so ticking "never show again" stops this dialog
            // from showing in later runs.
            WorkbenchManager.getSharedInstance().getUserSettingsManager().setDialogShouldShow(type, !neverShowResult.isSet());
        }
        return result == 1;
    }

    /**
     * Two files with no parent (both at root level) count as having the same parent.
     */
    private boolean haveSameParent(File a, File b) {
        if (a.getParent() == null) {
            return b.getParent() == null;
        }
        return a.getParent().equals(b.getParent());
    }

    /**
     * Lets the user choose a folder and adds it as a new file system location, unless it lies within or contains an
     * existing location or is a restricted path.
     */
    protected void execute(ActionEvent event) {
        if (confirmFolderAddition()) {

            JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setApproveButtonText("Add");
            chooser.setApproveButtonToolTipText("Add File Location");
            chooser.setDialogTitle("Choose folder to add as location");
            int result = chooser.showOpenDialog(manager.getCurrentMainFrame());
            File folder = chooser.getSelectedFile();


            try {
                // A cancelled dialog, or one with no selection, ends the action silently.
                if (folder != null && result == JFileChooser.APPROVE_OPTION) {
                    if (folder != null && folder.exists()) {

                        // Only file system locations are checked for nesting; other kinds of
                        // persistence model are ignored.
                        Iterator persistenceModels = PersistenceModelManager.getInstance().list();
                        String newName = folder.getAbsolutePath();
                        while (persistenceModels.hasNext()) {
                            PersistenceModel m = (PersistenceModel) persistenceModels.next();
                            if (m instanceof FileSystemPersistenceModel) {
                                FileSystemPersistenceModel directoryPersistenceModel = (FileSystemPersistenceModel) m;
                                File dir = directoryPersistenceModel.getDir();
                                String dirName = dir.getAbsolutePath();
                                // Nesting is tested by string prefix on absolute paths. Siblings
                                // are let through because "/data/ab" starts with "/data/a", but
                                // both have parent "/data".
                                if (newName.startsWith(dirName) && !haveSameParent(dir, folder)) {
                                    ClcMessages.showInformation(manager.getCurrentMainFrame(), newName + " cannot be mounted within existing location " + dirName, "Not possible");
                                    return;
                                } else if (dirName.startsWith(newName) && !haveSameParent(dir, folder)) {
                                    ClcMessages.showInformation(manager.getCurrentMainFrame(), newName + " cannot encapsulate existing location " + dirName, "Not possible");
                                    return;
                                }
                            }
                        }

                        // Runs only after every existing location has passed the nesting checks,
                        // so a nesting message takes priority over this one.
                        if (isRestrictedPath(newName)) {
                            ClcMessages.showInformation(
                                    manager.getCurrentMainFrame(),
                                    newName + " cannot be used as a file location.\n\n" +
                                    "Using this area would pose a risk to the normal functioning of your operating system.",
                                    "Not allowed");
                            return;
                        }
                        else {
                            PersistenceModel model = FileSystemPersistenceModel.create(new Object[]{folder.getAbsolutePath()});

                            WorkbenchManager wm = WorkbenchManager.getSharedInstance();
                            // Without a license manager the index is always built
                            if (wm == null || wm.getLicenseManager() == null || wm.getLicenseManager().checkFeature(PLUGIN_GROUP)) {
                                ((FileSystemPersistenceModel) model).createAndRebuildIndexIfNecessary(wm);
                            }
                            // The wrap happens after indexing, so the index work is done on the
                            // plain file system model. Only the wrapped model is inserted.
                            if (model.getName().equals("CLC_References")) {
                                model = new ReferencePersistenceModel(model);
                            }
                            PersistenceModelManager.getInstance().insertPersistenceModels(new PersistenceModel[]{model});
                        }

                    } else {
                        // The parent window comes from the event source, which is cast to
                        // Component.
                        ClcMessages.showError(SwingUtilities.windowForComponent((Component) event.getSource()), "Location Error", "The chosen folder does not exist, and will not be added as a location");
                    }
                }
            } catch (PersistenceException e) {
                // Covers failures both from creating the model and from inserting it into the
                // manager.
                ClcMessages.showError(manager.getCurrentMainFrame(), "Mount error", "Could not add location", e, BugSubmission.CLC_URL);
            }
        }
    }

    /**
     * Compares the whole lowercased path exactly against ROOT_PATHS. So "C:\" matches, but a
     * subfolder such as "c:\data" does not.
     */
    static boolean isRestrictedPath(String newName) {
        newName = newName.toLowerCase();

        for (String rootPath : ROOT_PATHS) {
            if (rootPath.equals(newName))
                return true;
        }

        return false;
    }
}
