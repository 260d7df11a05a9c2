/*
 * Registers an import action in the workbench and, when run, shows a wizard that gathers import
 * settings into one shared ImporterData, then starts an ImporterProcess if the wizard finished
 * with a place to store results. init puts the action either into a "standard_import_action_group"
 * found at runtime or into the static file-import group, and that outcome sets the name, menu
 * position and toolbar presence. execute chains the environment, source, file-browser and
 * save-folder steps and picks the first one from the server-plugin state and the saved choices.
 * getUserState and setUserState keep those choices in a HashMap with fixed string keys so they can
 * be restored.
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

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ImporterAction extends ClcAction implements UserSettingsStateable {

    /**
     * Unique serializable id.
     */
    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Shared by every step view and by the ImporterProcess; getImporterData creates it on first
     * use, and the direct field reads below rely on that call having happened earlier.
     */
    private ImporterData importerData;
    /**
     * Set only in init and read by getName, getPreferredMenuLocation and isInToolBar, so the
     * action's placement depends on which group was found.
     */
    private boolean standardImportGroupFound = false;
    
    @Override
    public void init(WorkbenchManager wbm) {
        super.init(wbm);
        // When the named group exists, the action joins it and becomes the "Standard Import"
        // entry; otherwise it falls back to the generic file-import group.
        ActionGroup actionGroup = getManager().getActionManager().findActionGroup("standard_import_action_group");
        if(actionGroup != null) {
            actionGroup.addAction(this);
            standardImportGroupFound = true;
        } else {
            StaticActionGroupDefinitions.FILE_IMPORT_GROUP.addAction(this);
        }
        putValue(NAME, getName());
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('I', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        putValue(MNEMONIC_KEY, (int) 'I');
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/next_folder");
    }

    @Override
    public double getVersion() {
        return 0.0;
    }

    @Override
    public String getClassKey() {
        return "clcImporter";
    }

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    @Override
    public String getName() {
        // The label depends on init having run first, since the flag starts false.
        if(standardImportGroupFound)
            return "Standard Import";
        else
            return "Import";
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public int getPreferredMenuLocation() {
        // Position 0 puts it first inside the standard import group; 10 is used in the generic
        // group.
        if(standardImportGroupFound)
            return 0;
        else
            return 10;
    }

    public boolean invokesDialog() {
        return true;
    }

    /**
     * Shown on the toolbar only in the generic group.
     */
    public boolean isInToolBar() {
        return !standardImportGroupFound;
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
     * Lazy creation, so user state restored before the first execute and the wizard steps all work
     * on the same instance.
     */
    private ImporterData getImporterData() {
        if(importerData == null) {
            importerData = new ImporterData();
        }
        return importerData;
    }

    protected void execute(ActionEvent e){
        final ClcWizardModel model = new ClcWizardModel(getManager(), "import_parse") {
            private SaveInFolderStep folderStep;

            // Finishing needs both the canFinish flag and at least one store structure; for
            // example, canFinish true with a null or empty array still returns false.
            public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistoryStack) {
                if(importerData.canFinish()) {
                    PersistenceStructure[] ps = importerData.getStorePersistenceStructures();
                    return (ps != null && ps.length > 0 ? true : false);
                }
                return false;
            }

            protected ClcWizardStepModel getFirstStep() {
                folderStep = new SaveInFolderStep();
                folderStep.addListener(new ClcWizardListenerAdapter() {

                    // Runs on any folder-step change: it always enables finishing, and only
                    // records the structures and the first selected object as the store position
                    // when something is selected.
                    public void update() {
                        getImporterData().setCanFinish(true);
                        if(folderStep.getSelectedObjects() != null && folderStep.getSelectedObjects().length > 0) {
                            importerData.setStorePersistenceStructures(folderStep.getCurrentPersistenceStructures());
                            importerData.setStorePosition(folderStep.getSelectedObjects()[0]);
                        }
                    }
                    
                });

                // Steps are built back to front so each can be given its successor: file browser
                // to folder step, source to file browser, and the environment step receives both
                // candidates plus the folder step.
                ImporterStepModel step31 = new ImporterStepModel("fileBrowser", "Choose files to import", "Choose which files should be imported");
                step31.setNextStep(folderStep);
                step31.setView(new ImporterStepThree(step31, getImporterData(), getManager()));

                ImporterStepModel step2 = new ImporterStepModel("sourceStep", "Choose source location", "Choose where to find the data to import");
                step2.setView(new ImporterStepTwo(step2, getImporterData()));
                step2.setNextStep(step31);

                ImporterSaveFolderStepModel step1 = new ImporterSaveFolderStepModel("environmentStep", "Choose where to run", "Choose where to execute the import", step2, step31, folderStep, getImporterData());
                step1.setView(new ImporterStepOne(step1, getImporterData()));

                ClcWizardStepModel first;
                // Without the server plugin there is no environment choice, so execution is forced
                // to LOCAL and the wizard opens at the file browser.
                if(!ServerImportExecuterManager.getExecuter().isServerPluginAvailable()) {
                    getImporterData().setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);
                    first = step31;
                } else {
                    // Skips the environment step only when the user asked to skip it, server
                    // execution needs no login or the user is logged in, and the saved environment
                    // fits the server: SERVER when it can execute jobs, GRID or LOCAL when it
                    // cannot.
                    if(getImporterData().getSkipEnvironment() && 
                            (ServerImportExecuterManager.getExecuter().isLoggedIn() || !getImporterData().isExecuteOnServer()) && 
                            ((ServerImportExecuterManager.getExecuter().isServerAbleToExecute() && getImporterData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.SERVER) || 
                                    (!ServerImportExecuterManager.getExecuter().isServerAbleToExecute() && 
                                            (getImporterData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.GRID || getImporterData().getEnvironmentType() == ImporterData.ENVIRONMENTTYPE.LOCAL)))) {
                        // Pushing the skipped environment step onto the history keeps it reachable
                        // through Previous, as the checkbox tooltip promises.
                        getStepHistoryStack().push(step1);
                        if(getImporterData().isExecuteOnServer()) {
                            // Server execution limits the folder choice to server containers and
                            // goes through the source step first; local execution allows any
                            // folder type and goes straight to the file browser.
                            folderStep.setTypeRestrictor(new ImporterSaveFolderStepModel.ServerContainerRestrictor());
                            first = step2;
                        } else {
                            folderStep.setTypeRestrictor(TypeRestrictors.ALL);
                            first = step31;
                        }
                    } else {
                        first = step1;
                    }
                }
                return first;
            }


            @Override
            public void finish() {
                // The flag is set before super.finish so the check after the dialog in execute can
                // tell a finished wizard from a cancelled one.
                getImporterData().setFinished(true);
                super.finish();
            }

            @Override
            public void cancel() {
                // On cancel, the current view's input is still written to ImporterData when the
                // view supports it, so getUserState keeps what the user entered.
                if(getCurrentStep().getView() instanceof ClcWizardStepViewStore) {
                    ((ClcWizardStepViewStore) getCurrentStep().getView()).storeData();
                }
                super.cancel();
            }

            public String getDescription() {
                return "Import";
            }
        };

        ClcWizardDialog dia = new ClcWizardDialog(getManager().getCurrentMainFrame(), model);
        dia.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(model.getHelpPropertyId()));
        dia.setSize(new Dimension(1010, 640));
        dia.setLocationRelativeTo(getManager().getCurrentMainFrame());
        dia.setVisible(true);
        // The import starts only after a finished wizard that set store structures; a cancelled
        // wizard leaves isFinished false.
        if(importerData.getStorePersistenceStructures() != null && getImporterData().isFinished()) {
            ImporterProcess importerProcess = new ImporterProcess(getManager(), getImporterData());
            importerProcess.start();
            // Only imports of non-remote files are registered with the process manager; remote
            // ones are started but not added.
            if(!importerData.isRemoteFiles())
                getManager().getProcessManager().addProcess(importerProcess);
        }
    }

    @Override
    public Serializable getUserState() {
        // Enum choices are stored as their int getValue codes, which setUserState reads back as
        // Integer and passes to the int setters.
        HashMap map = new HashMap();
        map.put("EXECUTE_ON_SERVER", getImporterData().getEnvironmentType().getValue());
        map.put("GRID_PRESET_NAME", importerData.getGridPresetName());
        map.put("REMOTE_FILES", getImporterData().isRemoteFiles());
        map.put("LOCAL_PATH", getImporterData().getLocalPath());
        map.put("SERVER_PATH", getImporterData().getServerPath());
        map.put("FILE_FILTER", getImporterData().getFileFilter());
        map.put("FORCED_LOCAL_IMPORTER_INDEX", getImporterData().getLocalImporterIndex());
        map.put("LOCAL_IMPORT_TYPE", getImporterData().getLocalImportType().getValue());
        map.put("FORCED_SERVER_IMPORTER_INDEX", getImporterData().getServerImporterIndex());
        map.put("SERVER_IMPORT_TYPE", getImporterData().getServerImportType().getValue());
        map.put("OPTION_OPEN", getImporterData().getOptionOpen());
        map.put("SKIP_ENVIRONMENT_STEP", getImporterData().getSkipEnvironment());
        return map;

    }

    @Override
    public void setUserState(Serializable s) {
        // Missing keys get defaults: LOCAL environment, no remote files, AUTO import types,
        // options open and no skipping; paths, filter and grid preset become null, and importer
        // indexes are left unchanged.
        HashMap map = (HashMap) s;
        Integer executeOnServer = (Integer) map.get("EXECUTE_ON_SERVER");
        if(executeOnServer != null)
            getImporterData().setEnvironmentType(executeOnServer.intValue());
        else
            getImporterData().setEnvironmentType(ImporterData.ENVIRONMENTTYPE.LOCAL);

        String gridPresetName = (String) map.get("GRID_PRESET_NAME");
        getImporterData().setGridPresetName(gridPresetName);

        Boolean remoteFiles = (Boolean) map.get("REMOTE_FILES");
        if(remoteFiles != null)
            getImporterData().setRemoteFiles(remoteFiles.booleanValue());
        else
            getImporterData().setRemoteFiles(false);

        getImporterData().setLocalPath((String) map.get("LOCAL_PATH"));

        getImporterData().setServerPath((String) map.get("SERVER_PATH"));

        getImporterData().setFileFilter((String) map.get("FILE_FILTER"));

        Integer index = (Integer) map.get("FORCED_LOCAL_IMPORTER_INDEX");
        if(index != null)
            getImporterData().setLocalImporterIndex(index.intValue());


        Integer localImportType = (Integer) map.get("LOCAL_IMPORT_TYPE");
        if(localImportType != null)
            getImporterData().setLocalImportType(localImportType.intValue());
        else
            getImporterData().setLocalImportType(ImporterData.IMPORTTYPE.AUTO);

        Integer index2 = (Integer) map.get("FORCED_SERVER_IMPORTER_INDEX");
        if(index2 != null)
            getImporterData().setServerImporterIndex(index2.intValue());

        Integer serverImportType = (Integer) map.get("SERVER_IMPORT_TYPE");
        if(serverImportType != null)
            getImporterData().setServerImportType(serverImportType.intValue());
        else    
            getImporterData().setServerImportType(ImporterData.IMPORTTYPE.AUTO);


        Boolean optionsOpen = (Boolean) map.get("OPTION_OPEN");
        if(optionsOpen != null)
            getImporterData().setOptionsOpen(optionsOpen);
        else
            getImporterData().setOptionsOpen(true);

        Boolean skipEnvironmentStep = (Boolean) map.get("SKIP_ENVIRONMENT_STEP");
        if(skipEnvironmentStep != null)
            getImporterData().setSkipEnvrionment(skipEnvironmentStep);
        else
            getImporterData().setSkipEnvrionment(false);
    }
}
