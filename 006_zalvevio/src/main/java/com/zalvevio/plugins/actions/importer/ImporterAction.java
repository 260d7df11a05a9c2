/*
 * Registers an import action with the workbench and, when triggered, runs a wizard that gathers
 * import settings into one shared ImporterData object, then starts an ImporterProcess. In init the
 * action joins either an existing import action group or the file import group, and that choice
 * sets its name, menu position and toolbar presence. execute chains three steps: environment
 * choice, file choice and save-folder choice. The wizard may start past the first step. It then
 * starts the process only if the data is marked finished and has store structures. getUserState
 * and setUserState carry the importer settings between sessions as a map of string keys to
 * serializable values.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.ServerModelRestrictor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ImporterAction extends ClcAction implements UserSettingsStateable {

	private static final long serialVersionUID = 1L;
	public static final String PLUGIN_GROUP = "free";
	public static final String CLASS_KEY = "clcImporter";
	/**
	 * Keys of the map written by getUserState and read by setUserState; a value stored under
	 * another key is not found, so its setting either takes its default or stays unchanged.
	 */
	private static final String U_ENVIRONMENT = "EXECUTE_ON_SERVER";
	private static final String U_FORCED_LOCAL_IMPORTER_INDEX = "FORCED_LOCAL_IMPORTER_INDEX";
	private static final String U_FORCED_SERVER_IMPORTER_INDEX = "FORCED_SERVER_IMPORTER_INDEX";
	private static final String U_LOCAL_IMPORT_TYPE = "LOCAL_IMPORT_TYPE";
	private static final String U_SERVER_IMPORT_TYPE = "SERVER_IMPORT_TYPE";
	private static final String U_OPTION_OPEN = "OPTION_OPEN";
	private static final String U_SKIP_ENVIRONMENT_STEP = "SKIP_ENVIRONMENT_STEP";
	private static final String U_GRID_PRESET_NAME = "GRID_PRESET_NAME";
	/**
	 * Created lazily by getData and shared by the step views, the save-step listener and the
	 * process; it is never replaced, so settings from one wizard run carry into the next.
	 */
	private ImporterData data;
	/**
	 * Set only in init when the standard import group exists; getName, getPreferredMenuLocation
	 * and isInToolBar all branch on it.
	 */
	private boolean importActionGroupInstalled = false;

	public void init(WorkbenchManager manager) {
		super.init(manager);

		// If the group is found the action joins it; otherwise it falls back to the static file
		// import group.
		ActionGroup actionGroup = getManager().getActionManager().findActionGroup("standard_import_action_group");
		if (actionGroup != null) {
			actionGroup.addAction(this);
			importActionGroupInstalled = true;
		} else {
			StaticActionGroupDefinitions.FILE_IMPORT_GROUP.addAction(this);
		}

		// Set after the group lookup because getName depends on the flag decided above.
		this.putValue(Action.NAME, getName());
		this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, MENU_SHORTCUT_KEY_MASK));
		this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/next_folder");
	}

	public double getVersion() {
		return 0;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	@Override
	public String getName() {
		if (importActionGroupInstalled)
			return "Standard Import";
		else
			return "Import";
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	public int getPreferredMenuLocation() {
		// 0 within the standard import group, 10 in the file import group.
		if (importActionGroupInstalled)
			return 0;
		return 10;
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}

	public boolean isInToolBar() {
		return !importActionGroupInstalled;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public boolean isInDesktop() {
		return true;
	}

	@Override
	public Icon getHotDesktopIcon() {
		return IconLoader.loadIcon("import_active.png");
	}

	@Override
	public Icon getNormalDesktopIcon() {
		return IconLoader.loadIcon("import_inactive.png");
	}

	@Override
	public int getDesktopIndex() {
		return 10;
	}

	/**
	 * Lazily creates the shared settings object on first use.
	 */
	private ImporterData getData() {
		if (data == null)
			data = new ImporterData();
		return data;
	}

	protected void execute(ActionEvent e) {
		ClcWizardModel model = new ClcWizardModel(getManager()) {

			// Finish is enabled only when the save step's listener has marked the data finishable
			// and stored at least one persistence structure; a null or empty array keeps it
			// disabled.
			public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) {
				if (data.canFinish()) {
					PersistenceStructure[] structures = data.getStorePersistenceStructures();
					if (structures != null && structures.length > 0)
						return true;
				}
				return false;
			}

			// Held as a field so the listener below can read this step's selection.
			private SaveInFolderStep modelFour;

			protected ClcWizardStepModel getFirstStep() {
				modelFour = new SaveInFolderStep();

				// The supplier is evaluated later, so it reflects the environment chosen in the
				// first step: server execution limits destinations to the server instance, local
				// execution allows all types.
				modelFour.setTypeRestrictorSupplier(() -> {
					if (getData().isExecuteOnServer()) {
						return ServerModelRestrictor.SERVER_INSTANCE;
					} else {
						return TypeRestrictors.ALL;
					}
				});
				modelFour.addListener(new ClcWizardListenerAdapter() {
					public void update() {
						// Each update copies commitability into the data; structures and store
						// position (the first selected object) are recorded only for a non-empty
						// selection, so clearing the selection keeps the previous values.
						getData().setCanFinish(modelFour.isCommitable());
						if (modelFour.getSelectedObjects() != null && modelFour.getSelectedObjects().length > 0) {
							data.setStorePersistenceStructures(modelFour.getCurrentPersistenceStructures());
							data.setStorePosition(modelFour.getSelectedObjects()[0]);
						}
					}

				});
				// Steps are linked from last to first: files lead to the save folder, environment
				// leads to files.
				ImporterModel modelThree = new ImporterModel("fileBrowser", "Choose files to import",
						"Choose which files should be imported");
				modelThree.setNext(modelFour);
				modelThree.setView(new ImporterStepThree(modelThree, getData(), getManager()));

				ImporterModel modelOne = new ImporterModel("environmentStep", "Choose where to run",
						"Choose where to execute the import");
				modelOne.setNext(modelThree);
				modelOne.setView(new ImporterStepOne(modelOne, getData()));

				ClcWizardStepModel result;
				// The environment step is offered only when logged in with the server plugin
				// available; otherwise execution is forced local and the wizard opens on the file
				// step.
				if (ServerImportExecuterManager.getExecuter().isLoggedIn() && ServerImportExecuterManager.getExecuter().isServerPluginAvailable()) {
					//do we skip the environment step completely?
					if (getData().getSkipEnvironment()
							&& ((ServerImportExecuterManager.getExecuter().isLoggedIn() || !getData().isExecuteOnServer()))
							&& ((ServerImportExecuterManager.getExecuter().isServerAbleToExecute() && getData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.SERVER)
							|| (!ServerImportExecuterManager.getExecuter().isServerAbleToExecute() && (getData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID || getData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.LOCAL)))) {

						// Pushing the skipped step onto the history lets Back return to it. The
						// skip needs the flag set plus a saved environment that matches the
						// server: for example, flag set, server able to execute, saved type LOCAL
						// fails both alternatives, so the environment step is shown.
						this.getStepHistoryStack().push(modelOne);// for back button
						result = modelThree;
					} else {
						result = modelOne;
					}
				} else {
					getData().setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);
					result = modelThree;
				}
				return result;
			}

			@Override
			public void finish() {
				// This flag is what execute checks after the dialog; cancel never sets it, so
				// cancelling starts no process.
				getData().setFinished(true);
				super.finish();
			}

			@Override
			public void cancel() {
				// Only the current step's view is asked to store its data, and only when it
				// implements ClcWizardStepViewStore.
				if (getCurrentStep().getView() instanceof ClcWizardStepViewStore) {

					((ClcWizardStepViewStore) getCurrentStep().getView()).storeData();
				}
				super.cancel();
			}

			public String getDescription() {
				return "Import";
			}
		};
		// Dialog is parented to and positioned over the current main frame at a fixed 1010x640
		// size.
		ClcWizardDialog wDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), model);

		wDialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(model.getHelpPropertyId()));

		wDialog.setSize(new Dimension(1010, 640));
		wDialog.setLocationRelativeTo(getManager().getCurrentMainFrame());

		wDialog.setVisible(true);

		// The process starts only when finished with non-null store structures; it is registered
		// with the process manager except when the files are remote and executed on the server.
		if (data.getStorePersistenceStructures() != null && getData().isFinished()) {
			ImporterProcess process = new ImporterProcess(getManager(), getData());
			process.start();
			if (!(data.isRemoteFiles() && data.isExecuteOnServer()))
				getManager().getProcessManager().addProcess(process);
		}

	}

	@Override
	public Serializable getUserState() {
		// Enum settings are stored as their int values, so setUserState reads them back as
		// Integer.
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		map.put(U_ENVIRONMENT, getData().getEnvironmentType().getValue());
		map.put(U_GRID_PRESET_NAME, data.getGridPresetName());
		map.put(U_FORCED_LOCAL_IMPORTER_INDEX, getData().getLocalImporterIndex());
		map.put(U_LOCAL_IMPORT_TYPE, getData().getLocalImportType().getValue());
		map.put(U_FORCED_SERVER_IMPORTER_INDEX, getData().getServerImporterIndex());
		map.put(U_SERVER_IMPORT_TYPE, getData().getServerImportType().getValue());
		map.put(U_OPTION_OPEN, getData().getOptionOpen());
		map.put(U_SKIP_ENVIRONMENT_STEP, getData().getSkipEnvironment());

		return map;
	}

	@Override
	public void setUserState(Serializable state) {
		// Assumes the map written by getUserState; absent keys read as null. Defaults are LOCAL
		// environment, AUTO import types, options open and no environment skip.
		HashMap<?, ?> map = (HashMap<?, ?>) state;

		Integer i = (Integer) map.get(U_ENVIRONMENT);
		if (i != null)
			getData().setEnvironmentType(i.intValue());
		else
			getData().setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);

		// Applied even when absent, so a missing entry clears the preset name.
		String s = (String) map.get(U_GRID_PRESET_NAME);
		getData().setGridPresetName(s);

		// Importer indexes have no default: a missing entry leaves the current index unchanged.
		i = (Integer) map.get(U_FORCED_LOCAL_IMPORTER_INDEX);
		if (i != null)
			getData().setLocalImporterIndex(i);

		i = (Integer) map.get(U_LOCAL_IMPORT_TYPE);
		if (i != null)
			getData().setLocalImportType(i.intValue());
		else
			getData().setLocalImportType(ImporterData.IMPORTTYPE.AUTO);

		i = (Integer) map.get(U_FORCED_SERVER_IMPORTER_INDEX);
		if (i != null)
			getData().setServerImporterIndex(i.intValue());

		i = (Integer) map.get(U_SERVER_IMPORT_TYPE);
		if (i != null)
			getData().setServerImportType(i.intValue());
		else
			getData().setServerImportType(ImporterData.IMPORTTYPE.AUTO);

		Boolean b = (Boolean) map.get(U_OPTION_OPEN);
		if (b != null)
			getData().setOptionsOpen(b);
		else
			getData().setOptionsOpen(true);

		b = (Boolean) map.get(U_SKIP_ENVIRONMENT_STEP);
		if (b != null)
			getData().setSkipEnvrionment(b);
		else
			getData().setSkipEnvrionment(false);

	}

}
