/*
 * Adds a folder on disk as a new file-system location of the persistence model. Running it shows
 * an optional explanation dialog, then a directory chooser. It rejects folders that do not exist,
 * that nest inside or around an existing file-system location, or that match a short list of
 * filesystem roots. An accepted folder becomes a FileSystemPersistenceModel, gets its index built
 * when licensing allows, and is wrapped as reference data when it has the reference-data name. It
 * is then inserted into the PersistenceModelManager; persistence failures end in an error dialog.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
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

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JFileChooser;

public class NewFileLocationAction extends ClcAction {
    /**
     * Matched exactly against the lowercased candidate path by isLocationDisallowed; subfolders of
     * these roots do not match.
     */
    private static final String[] DISALLOWED_LOCATIONS = {"/", "c:", "c:\\"};

    private static final long serialVersionUID = 5242607607028940636L;

    public static final String PLUGIN_GROUP = "free";

    public NewFileLocationAction() {
        super();
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return isEnabled();
    }

    @Override
    public String getName() {
        return "New File Location";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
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

    public static final String CLASSKEY = "pmn_new_location";

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public String getToolTip() {
        return "Add File Location";
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        // Registered in both the new-location and location-actions groups, and enabled from the
        // start.
        StaticActionGroupDefinitions.FILE_NEW_LOCATION_GROUP.addAction(this);
        StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.addAction(this);
        setEnabled(true);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("navigator/add_location");
    }

    /**
     * Returns whether to go on to the folder chooser. ans starts at 1, so when the user has
     * switched the dialog off the answer counts as going on; otherwise the dialog's answer
     * decides.
     */
    private boolean itIsOkToDecorateFolder() {
        final String ukey = "file.location.nodecoration";
        int ans = 1;
        if (manager.getUserSettingsManager().shouldDialogShow(ukey)) {
            ClcMessages.NeverShowAgainResult res = new ClcMessages.NeverShowAgainResult();
            ans = ClcMessages.showConfirm(manager.getCurrentMainFrame(),
                    "Adding a folder as a new location will make it part of the workspace for the Workbench." + Platform.getLineSeparator() + Platform.getLineSeparator() +
                            "As a result, the Workbench will create files for searching and sorting in this folder and its subfolders. " + Platform.getLineSeparator() + Platform.getLineSeparator() + "Click \"OK\" to select a folder.",
                    "New File Location", 1, res);
            // a checked "never show again" means the dialog should not show
            WorkbenchManager.getSharedInstance().getUserSettingsManager().setDialogShouldShow(ukey, !res.isSet());
        }
        return ans == 1;
    }

    /**
     * Compares the parent path strings; two files with no parent, such as filesystem roots, count
     * as siblings. Example: /data/a and /data/b share the parent /data.
     */
    private boolean sameParent(File f1, File f2) {
        if (f1.getParent() == null)
            return f2.getParent() == null;
        return f1.getParent().equals(f2.getParent());
    }

    protected void execute(ActionEvent e) {
        if (itIsOkToDecorateFolder()) {
            JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setApproveButtonText("Add");
            chooser.setApproveButtonToolTipText("Add File Location");
            chooser.setDialogTitle("Choose folder to add as location");
            int ans = chooser.showOpenDialog(this.manager.getCurrentMainFrame());
            File f = chooser.getSelectedFile();
            // Nothing happens unless a folder is returned and the chooser was approved.
            if (f != null) {
                if (ans == JFileChooser.APPROVE_OPTION) {
                    if (f.exists()) {
                        try {
                            // check for containment:
                            Iterator<PersistenceStructure> it = PersistenceModelManager.getInstance().list();
                            String thisPath = f.getAbsolutePath();
                            while (it.hasNext()) {
                                PersistenceModel persistenceModel = (PersistenceModel) it.next();
                                if (persistenceModel instanceof FileSystemPersistenceModel) {
                                    ((FileSystemPersistenceModel) persistenceModel).getDir();
                                    File dir1 = ((FileSystemPersistenceModel) persistenceModel).getDir();
                                    String currentPath = dir1.getAbsolutePath();
                                    // The sameParent exemption lets siblings that only share a
                                    // name prefix through. Example: existing /data/proj and new
                                    // /data/proj/sub have parents /data and /data/proj, so the new
                                    // folder is rejected as nested; new /data/proj2 has the same
                                    // parent /data and passes.
                                    if (thisPath.startsWith(currentPath) && !sameParent(dir1, f)) {
                                        // we are trying to add a location which is
                                        // covered by an existing location
                                        ClcMessages.showInformation(this.manager.getCurrentMainFrame(), thisPath + " cannot be mounted within existing location " + currentPath, "Not possible");
                                        return;
                                    }
                                    // Mirror of the previous check. Example: existing
                                    // /data/proj/sub and new /data/proj have different parents, so
                                    // the new folder would enclose an existing location and is
                                    // rejected.
                                    if (currentPath.startsWith(thisPath) && !sameParent(dir1, f)) {
                                        // we are trying to add a location which
                                        // covers an existing location
                                        ClcMessages.showInformation(this.manager.getCurrentMainFrame(), thisPath + " cannot encapsulate existing location " + currentPath, "Not possible");
                                        return;
                                    }
                                }
                            }

                            // Checked only after the containment loop, so a root that encloses an
                            // existing location gets the containment message instead.
                            if (isLocationDisallowed(thisPath)) {
                                ClcMessages.showInformation(this.manager.getCurrentMainFrame(), thisPath + " cannot be used as a file location.\n\n" +
                                        "Using this area would pose a risk to the normal functioning of your operating system.", "Not allowed");
                                return;
                            }

                            // no containment
                            PersistenceModel newProject = FileSystemPersistenceModel.create(
                                    new Object[]{f.getAbsolutePath()}
                            );
                            // This local shadows the inherited manager field for the rest of the
                            // block. The index is built when there is no workbench manager, no
                            // license manager, or the license grants the checked feature.
                            WorkbenchManager manager = WorkbenchManager.getSharedInstance();
                            if (manager == null || manager.getLicenseManager() == null
                                    || manager.getLicenseManager().checkFeature("progene")) {
                                ((FileSystemPersistenceModel) newProject).createAndRebuildIndexIfNecessary(manager);
                            }

                            // A location with exactly this name is wrapped in
                            // ReferencePersistenceModel, and the wrapper is what gets inserted.
                            if (newProject.getName().equals("CLC_References")) {
                                newProject = new ReferencePersistenceModel(newProject);
                            }

                            // and insert
                            PersistenceModelManager.getInstance().insertPersistenceModels(
                                    new PersistenceModel[]{newProject}
                            );
                        } catch (PersistenceException e1) {
                            // Any PersistenceException from creating, indexing or inserting the
                            // location is reported here as a mount error.
                            ClcMessages.showError(this.manager.getCurrentMainFrame(),
                                    "Mount error", "Could not add location", e1, BugSubmission.CLC_URL);
                        }
                    } else {
                        ClcMessages.showError(this.manager.getCurrentMainFrame(), "Location Error", "The chosen folder does not exist, and will not be added as a location");
                    }
                }
            }
        }
    }

    /**
     * @param path the path of the folder to add as a location
     * @return true if adding a new location for the given path should be
     *         disallowed. A possible example is the root of the file system,
     *         since adding files there could cause the operating system to function
     *         incorrectly.
     */
    static boolean isLocationDisallowed(String path) {
        // Lowercasing makes the drive entries case-insensitive: C: and C:\ both match, while
        // C:\Users or /home do not.
        String lowercasePath = path.toLowerCase();

        // To add another entry, adjust DISALLOWED_LOCATIONS at the top of this
        // class, or use a different implementation here.
        for (String s : DISALLOWED_LOCATIONS) {
            if (s.equals(lowercasePath))
                return true;
        }
        return false;
    }
}
