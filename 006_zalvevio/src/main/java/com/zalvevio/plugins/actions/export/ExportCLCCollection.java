/*
 * Exports a single selected object together with every object reachable through its history
 * references into one zip file, using the export plugin registered under "zip". execute first
 * collects the objects by recursing over the history entries, then asks for a target file. The zip
 * export itself runs behind a busy window, and each kind of exception is shown as an error dialog.
 * The directory of the last export is kept in curDir, saved as user state and used as the starting
 * folder of the next file chooser.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class ExportCLCCollection extends ClcAction implements UserSettingsStateable {

    public final static String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1579786023784492868L;

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExportCLCCollection");

    /**
     * Key under which curDir is stored in the user state.
     */
    private final static String UKEY_DIR = "ExportCollectionDir";

    /**
     * Starts as null until a user state is restored or an export picks a file; it is then used as
     * the chooser's starting directory.
     */
    private String curDir = null;

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // Available only when exactly one type is selected and the current objects container is a
        // Navigator.
        return typeList != null
                && typeList.length == 1
                && manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Navigator;
    }

    @Override
    public String getName() {
        return "Export with Dependent Elements";
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "export_collection";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 25;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        StaticActionGroupDefinitions.FILE_EXPORT_GROUP.addAction(this);
    }

    protected void execute(ActionEvent e) {
        final CurrentObjectsContainer cont =
             getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
        if (cont != null) {
            final ClcObject[] objs = cont.getCurrentObjects();
            // Runs only for exactly one current object; null or multiple selections do nothing.
            if (objs == null || objs.length != 1) {
                return;
            }
            final ClcObject obj = objs[0];
            // Dependencies are gathered before the file dialog opens, on the calling thread.
            final List<ClcObject> dependentObjs = findDependantObjects(obj.getId());
            String title = null;

            title = "Exporting " + obj.getName();
            // The proposed file name is the object's name with illegal characters removed.
            final ClcFileExportChooser chooser = FileChooserFactory.getClcFileExportChooser(title, curDir, FileUtil.removeIllegalCharacters(obj.getName()));
            chooser.setAcceptAllFileFilterUsed(false);
            // Only the zip plugin's format is offered, since exportZipFormat always writes with
            // that plugin.
            chooser.addChoosableFileFilter(this.manager.getExportPluginManager().getExportPlugin("zip").getExportFormat());

            chooser.showSaveDialog(this.manager.getCurrentMainFrame());
            if (chooser.userApproved()) {
                BusyWindow.showBusyMessage("Exporting...", getManager().getCurrentMainFrame(), new Runnable() {
                    public void run() {
                        File file = chooser.getSelectedFile();
                        // Stops when the existence check returns false or when the file name has
                        // illegal characters; curDir is then left unchanged.
                        if (!ClcFileExportChooser.checkForFileExistance(getManager().getCurrentMainFrame(), file) ||
                                ClcFileExportChooser.checkIllegalChars(getManager().getCurrentMainFrame(), file)) {
                            return;
                        }
                        // Remembered only for a file that passed both checks, even if the export
                        // later fails.
                        curDir = file.getParent();

                        // Each failure gets its own message: a write error goes to the
                        // export-failed dialog, a persistence error to an error dialog with a
                        // bug-report link, an ExportException to a dialog with its own message,
                        // and an interruption is only logged.
                        try {
                            exportZipFormat(file, dependentObjs);
                        } catch (IOException e) {
                            final String errorMsg = "The selected file is not writable.";
                            LOGGER.error(errorMsg, e);
                            ExportIoExceptionTools.showExportFailedDialog(file, e);
                        } catch (PersistenceException e) {
                            final String errorMsg = "The selected objects can not be read.";
                            ClcMessages.showError(manager.getCurrentMainFrame(), "Error",
                                    errorMsg, e, BugSubmission.CLC_URL);
                        } catch (ExportException e) {
                            LOGGER.warn(e.getMessage());
                            ClcMessages.showError(
                                    manager.getCurrentMainFrame(),
                                    "Error",
                                    e.getMessage(), e, null);
                        } catch (InterruptedException e) {
                            LOGGER.warn("Export interrupted", e);
                        }
                    }
                });
            }

        }
    }


    /**
     * Depth-first: the object itself comes first, then for each history entry the full result for
     * each referred id, in order. An id referred to in more than one place is added once per
     * reference.
     */
    private List<ClcObject> findDependantObjects(String objectId) {
        final List<ClcObject> res = new ArrayList<>();
        ClcObject object = null;
        // A PersistenceException keeps whatever was collected before it; if the first fetch fails,
        // the result is empty.
        try {
            object = PersistenceModelManager.getInstance().fetch(objectId).getObject();
            res.add(object);
            final List<HistoryEntry> entries = object.getHistory().getEntries();
            for (final Iterator<HistoryEntry> iterator = entries.iterator(); iterator.hasNext();) {
                final HistoryEntry entry = iterator.next();
                final List<String> refs = entry.getReferredObjects();
                for (final Iterator<String> iterator1 = refs.iterator(); iterator1.hasNext();) {
                    final String objId = iterator1.next();
                    // Each referred id runs the same fetch and history walk, so references of
                    // references are included too.
                    final List<ClcObject> recursiveList = findDependantObjects(objId);
                    if(recursiveList != null) {
                        res.addAll(recursiveList);
                    }
                }
            }
        } catch (PersistenceException e) {
            // do nothing, missing deps
        }
        return res;
    }

    @Override
    public Serializable getUserState() {
        // Only curDir is saved, under UKEY_DIR.
        final State map = new State();
        map.put(UKEY_DIR, this.curDir);
        return map.asSerializable();
    }

    @Override
    public void setUserState(Serializable s) {
        if (s != null) {
            final State map = State.fromSerializable(s);
            // A missing or non-String entry leaves the current curDir as the fallback.
            this.curDir = map.get(UKEY_DIR, String.class, this.curDir);
        }
    }

    /**
     * Performs the export of the zip-format to the given file with the specified objects.
     *
     * @param file the file to write to
     * @param objs the objects to export
     * @throws FileNotFoundException if the file could not be created
     * @throws IOException           on export failure
     * @throws PersistenceException  on IO failure
     */
    private void exportZipFormat(File file, List<ClcObject> objs) throws FileNotFoundException, IOException, PersistenceException, InterruptedException, ExportException {
        final ExportPlugin plugin = this.manager.getExportPluginManager().getExportPlugin("zip");
        // The path from ensureSuffix is the one both written to and passed to the plugin under
        // "file".
        file = plugin.getExportFormat().ensureSuffix(file);
        final Map<String, Object> properties = new HashMap<>();
        properties.put("file", file);
        final FileOutputStream stream = new FileOutputStream(file);
        // The plugin receives every collected object, a buffered stream over the file, the
        // properties map and a new ProgressMeasurer.
        plugin.doExport(objs.toArray(new ClcObject[1]), new BufferedOutputStream(stream), properties, new ProgressMeasurer());
    }
}
