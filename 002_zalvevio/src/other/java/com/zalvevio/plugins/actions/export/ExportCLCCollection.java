/*
 * Exports the one object selected in a navigator, together with every object its history entries
 * refer to (followed recursively), as a single file written by the "zip" export plugin. execute
 * first gathers the dependents. It then opens a save chooser limited to the zip format and runs
 * the checks and the write inside a busy window. The directory of the last export is kept in
 * lastExportDir. That value seeds the chooser's starting directory and is saved and restored
 * through getUserState and setUserState.
 */
package com.zalvevio.plugins.actions.export;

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
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.slf4j.Logger;

/**
 * Action that exports the selected element together with the elements it
 * depends on.
 */
public class ExportCLCCollection extends ClcAction implements UserSettingsStateable {

	/** Plugin group this action belongs to. */
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 1579786023784492868L;
	
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ExportCLCCollection");
	
	/**
	 * Null until an export passes the file checks or a saved state supplies a value; the chooser
	 * receives it as its starting directory.
	 */
	private String lastExportDir = null;
	
	@Override
	public boolean appliesTo(final Class<?>[] classes) {
		// Null or empty arrays, or several classes, make the action inapplicable, as does any
		// current container that is not a Navigator.
		boolean oneObj = classes != null && classes.length == 1;
		return oneObj && manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Navigator;
	}

	@Override
	public String getName() {
		return "Export with Dependent Elements";
	}

	public boolean invokesDialog() {
		return true;
	}

	@Override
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
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.FILE_EXPORT_GROUP.addAction(this);
	}

	protected void execute(final ActionEvent e) {
		CurrentObjectsContainer containerManager = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
		if (containerManager == null) {
			return;
		}
		final ClcObject[] currentObjs = containerManager.getCurrentObjects();
		// A null selection, or a count other than one, ends the action before any dialog appears.
		if (currentObjs == null || currentObjs.length != 1) {
			return;
		}
		final ClcObject selectedObj = currentObjs[0];

		// The dependents are gathered before the chooser opens, so they follow the selection as it
		// stands now.
		final List<ClcObject> dependentObjs = collectDependentObjects(selectedObj.getId());

		final ClcFileExportChooser chooser = FileChooserFactory.getClcFileExportChooser(
				"Exporting " + selectedObj.getName(), lastExportDir, FileUtil.removeIllegalCharacters(selectedObj.getName()));
		// Dropping the accept-all filter leaves the zip format as the only choice.
		chooser.setAcceptAllFileFilterUsed(false);
		ExportPlugin zipPlugin = manager.getExportPluginManager().getExportPlugin("zip");
		chooser.addChoosableFileFilter(zipPlugin.getExportFormat());

		chooser.showSaveDialog(manager.getCurrentMainFrame());
		if (chooser.userApproved()) {

			BusyWindow.showBusyMessage("Exporting...", getManager().getCurrentMainFrame(), new Runnable() {

				@Override
				public void run() {
					final File file = chooser.getSelectedFile();
					try {
						// A false existence check or a true illegal-character check ends the run
						// without writing and without updating lastExportDir.
						if (!ClcFileExportChooser.checkForFileExistance(getManager().getCurrentMainFrame(), file)) {
							return;
						}
						if (ClcFileExportChooser.checkIllegalChars(getManager().getCurrentMainFrame(), file)) {
							return;
						}
					} catch (IOException e1) {
						// Runnable.run cannot declare IOException, so it escapes unchecked through
						// rethrow.
						throw rethrow(e1);
					}
					// The directory is stored before writing, so it is remembered even when the
					// write then fails.
					lastExportDir = file.getParent();
					try {
						// I/O failures are logged and reported, unreadable objects get an error
						// dialog, and an interruption is only logged.
						writeZipExport(file, dependentObjs);
					} catch (IOException e) {
						logger.error("The selected file is not writable.", e);
						ExportErrorReporter.reportIoError(file, e);
					} catch (PersistenceException e) {
						ClcMessages.showError(manager.getCurrentMainFrame(), "Error",
								"The selected objects can not be read.", e, BugSubmission.CLC_URL);
					} catch (InterruptedException e) {
						logger.warn("Export interrupted", e);
					}
				}

				/**
				 * Rethrows the given exception without declaring it.
				 */
				@SuppressWarnings("unchecked")
				private <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
					// The cast to T is erased, so the original checked exception propagates
					// unchanged; the RuntimeException return type lets callers write "throw
					// rethrow(...)".
					throw (T) thrown;
				}
			});
		}

	}

	/**
	 * Collect all objects referred in the history, for the given object recursively, 
	 * starting from the object instance with ID objectId.
	 * @return the list of dependent objects.
	 * @param objectId the id to start with
	 */
	private List<ClcObject> collectDependentObjects(final String objectId) {
		// The walk is depth-first, adding each object before what it refers to; an object reached
		// through several references is listed once per reference. For example, if A refers to B
		// and C, and B refers to C, the result is [A, B, C, C].
		final List<ClcObject> dependentObjs = new ArrayList<ClcObject>();
		try {
			ClcObject obj = PersistenceModelManager.getInstance().fetch(objectId).getObject();
			dependentObjs.add(obj);
			for (HistoryEntry entry : obj.getHistory().getEntries()) {
				for (String dependentObjId : entry.getReferredObjects()) {
					List<ClcObject> childObjs = collectDependentObjects(dependentObjId);
					if (childObjs != null) {
						dependentObjs.addAll(childObjs);
					}
				}
			}
		} catch (PersistenceException e) {
			// Ignore
		}
		// If the fetch fails, this id contributes an empty list and the caller carries on with its
		// other references.
		return dependentObjs;
	}

	@Override
	public Serializable getUserState() {
		State state = new State();
		state.put("ExportCollectionDir", lastExportDir);
		return state.asSerializable();
	}

	@Override
	public void setUserState(final Serializable serializable) {
		if (serializable != null) {
			State state = State.fromSerializable(serializable);
			// A missing key keeps the current lastExportDir rather than clearing it.
			lastExportDir = state.get("ExportCollectionDir", String.class, lastExportDir);
		}
	}

	private void writeZipExport(final File file, final List<ClcObject> objects)
			throws FileNotFoundException, IOException, PersistenceException, InterruptedException {
		ExportPlugin zipPlugin = manager.getExportPluginManager().getExportPlugin("zip");

		// The file adjusted by the zip format's ensureSuffix is the one both opened and passed as
		// the "file" parameter.
		File exportFile = zipPlugin.getExportFormat().ensureSuffix(file);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("file", exportFile);
		FileOutputStream stream = new FileOutputStream(exportFile);
		BufferedOutputStream out = new BufferedOutputStream(stream);
		// Given an empty list, toArray returns the one-slot array holding a single null.
		zipPlugin.doExport(objects.toArray(new ClcObject[1]), out, parameters, new ProgressMeasurer());
	}

}
