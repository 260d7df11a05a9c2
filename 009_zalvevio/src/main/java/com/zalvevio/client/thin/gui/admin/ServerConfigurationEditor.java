/*
 * Admin panel that loads the server's main, cluster and safe-files configuration, shows editable
 * rows for SQL, simple-DB and file-system persistence models next to HTTP, SMTP and safe-file
 * editors, and writes changes back. populate() starts a chain of asynchronous calls: the cached
 * rebuild-index command reference, then (for admins) the cluster configuration that picks the
 * save-button label, then the safe-files configuration, then the main configuration, whose
 * callback draws the GUI. A save calls disAbleMe, then one or two setServerConfiguration requests,
 * and ends in setConfCallBack, which redraws and re-enables the widgets. New persistence
 * configurations are kept in the initialRebuildIndex sets until the next successful save, when
 * matching file and SQL entries get a rebuild-index command queued. serverConfiguration,
 * safeFilesConf, the model tree and the query panel are shared state that the callbacks expect to
 * be set.
 */
package com.zalvevio.client.thin.gui.admin;

import com.zalvevio.client.thin.gui.CLCClient;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.gui.QueryPanel;
import com.zalvevio.client.thin.gui.admin.safefiles.SafeFileEditor;
import com.zalvevio.client.thin.gui.admin.safefiles.SafeFilesEditor;
import com.zalvevio.client.thin.gui.dialogs.ConfigurationDialog;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.gui.editors.MotherEditor;
import com.zalvevio.client.thin.gui.images.BusyImage;
import com.zalvevio.client.thin.gui.images.EnablealbleImage;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.StyleHelper;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.zalvevio.client.thin.model.admin.configuration.system.FileSystemPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.SimpleDBPersistenceModelConf;
import com.zalvevio.client.thin.model.admin.configuration.system.SqlPersistenceModelConf;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.AuthenticationPersistenceModelNotActiveException;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Vertical panel whose first child is configurationRootPanel, which updateGui refills, followed by
 * the save row and an HTML spacer. It implements the MotherEditor methods
 * addAnsSaveSubConfiguration and cancelSubConfiguration, and it passes itself as the first
 * argument to every ConfigurationDialog it opens.
 */
public class ServerConfigurationEditor extends VerticalPanel implements MotherEditor {

    public static String MSG_SIMPLE_POPUP_HEADLINE = unmask("", 59, 101, 120, 9, 29);
    /**
     * Last main configuration returned by the server. Adds and deletes change its model
     * configuration in place before it is sent back. The add, delete, new-configuration and save
     * paths all dereference it, so it must be non-null, which first holds after a
     * main-configuration fetch succeeds.
     */
    private ServerMainConfiguration serverConfiguration;
    /**
     * Both callbacks are created once in the constructor and reused by every fetch and save.
     */
    private AsyncCallback<ServerConfiguration> getConfCallBack;
    private AsyncCallback<ServerConfiguration> setConfCallBack;
    private ModelTree modelTree;
    private QueryPanel queryPanel;
    private VerticalPanel configurationRootPanel;
    private DisclosurePanel titledPanelSimpleDBs;
    private DisclosurePanel titledPanelDBs;
    private DisclosurePanel titledPanelFSs;
    private DisclosurePanel titledPanelHttps;
    private DisclosurePanel titledPanelSMTPConf;
    private DisclosurePanel titledPanelSafeFilesConf;
    private DecoratorPanel decPanelSimpleDBs;
    private DecoratorPanel decPanelDBs;
    private DecoratorPanel decPanelFSs;
    private DecoratorPanel decPanelHttps;
    private DecoratorPanel decPanelSMTPConf;
    private DecoratorPanel decPanelSafeFilesConf;
    /**
     * Buttons registered by the create methods during updateGui. disAbleMe and enAbleMe cast each
     * entry to FocusWidget, so only focus widgets may be added.
     */
    private ArrayList<Widget> focusWidgets;
    /**
     * Editors registered by updateGui and addToGui, which are switched on and off together with
     * the buttons.
     */
    private ArrayList<Controllable> controllableEditors;
    private Button updateServerSettings;
    /**
     * Comes from the facade cache in populateStep1. getRebuildIndexCommandRef rewrites its
     * parameter values in place each time it is used.
     */
    private ServerCommandReference rebuildIndexCommandRef;
    /**
     * Auto-update on this controller is switched off by the failure handlers of the load and save
     * paths.
     */
    private AutoPopulateable controller;
    private AsyncCallback<ServerConfiguration> getClusterConfCallBack;
    /**
     * Toggled off by disAbleMe while a save is running and back on by enAbleMe.
     */
    private EnablealbleImage saveBusyImage;
    private Label saveBusyLabel;
    private HorizontalPanel savePanel;
    /**
     * File-system configurations created through the new-file dialog since the last populate or
     * successful main save. After a save, findMatches compares the returned configuration against
     * this set.
     */
    private Set<FileSystemPersistenceModelConf> initialRebuildIndexOnNewFileConfs = new ModifiableSet<>();
    /**
     * Pending SQL configurations, filled by createNewSqlConf and emptied by clearInitIndex or the
     * delete and cancel paths.
     */
    private Set<SqlPersistenceModelConf> initialRebuildIndexOnNewSqlConfs = new ModifiableSet<>();
    /**
     * Pending simple-DB configurations, filled by createNewSimpleDBConf. Their size also sets the
     * counter suffix of new database names.
     */
    private Set<SimpleDBPersistenceModelConf> initialRebuildIndexOnNewSimpleDBConfs = new ModifiableSet<>();
    /**
     * Last safe-files configuration fetched in populateStep3 or returned by a save. It is passed
     * to SafeFilesEditor on every redraw.
     */
    private SafeFileDirectories safeFilesConf;
    /**
     * UI texts and style names used by position. Index 19 is the key for the cached rebuild-index
     * command and index 18 is the busy text shown while saving.
     */
    private static final String[] STRINGS = {
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29),
            unmask("", 59, 101, 120, 9, 29), unmask("", 59, 101, 120, 9, 29) };

    // Reverses the XOR masking applied to the string literals of this class.
    private static String unmask(String masked, int... key) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key repeats cyclically: with a five-value key, character 5 uses key[0] again and
            // character 6 uses key[1].
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Builds only the fixed widget skeleton. No data is fetched until populate() is called.
     */
    public ServerConfigurationEditor(AutoPopulateable controller) {
        this.controller = controller;
        focusWidgets = new ArrayList<Widget>();
        controllableEditors = new ArrayList<Controllable>();
        getConfCallBack = createGetConfCallBack();
        setConfCallBack = createSetConfCallBack();
        getClusterConfCallBack = crateClusterConfCallBack();
        configurationRootPanel = new VerticalPanel();
        saveBusyImage = new BusyImage();
        // The busy image starts in the same enabled state that enAbleMe restores.
        saveBusyImage.setEnabled(true);
        saveBusyLabel = new Label();
        savePanel = new HorizontalPanel();
        // Each disclosure panel wraps a decorator panel, and updateGui replaces that decorator's
        // content on every redraw.
        titledPanelFSs = new DisclosurePanel(STRINGS[8]);
        titledPanelSMTPConf = new DisclosurePanel(STRINGS[9]);
        titledPanelHttps = new DisclosurePanel(STRINGS[11]);
        titledPanelSimpleDBs = new DisclosurePanel(STRINGS[12]);
        titledPanelDBs = new DisclosurePanel(STRINGS[13]);
        titledPanelSafeFilesConf = new DisclosurePanel(
                STRINGS[5]);
        decPanelFSs = new DecoratorPanel();
        decPanelSimpleDBs = new DecoratorPanel();
        decPanelDBs = new DecoratorPanel();
        decPanelHttps = new DecoratorPanel();
        decPanelSMTPConf = new DecoratorPanel();
        decPanelSafeFilesConf = new DecoratorPanel();
        updateServerSettings = new Button(STRINGS[10]);
        updateServerSettings.setStyleName(STRINGS[7]);
        titledPanelDBs.setAnimationEnabled(true);
        titledPanelSimpleDBs.setAnimationEnabled(true);
        titledPanelFSs.setAnimationEnabled(true);
        titledPanelHttps.setAnimationEnabled(true);
        titledPanelSMTPConf.setAnimationEnabled(true);
        titledPanelSafeFilesConf.setAnimationEnabled(true);
        titledPanelDBs.setStyleName(STRINGS[6]);
        titledPanelSimpleDBs.setStyleName(STRINGS[6]);
        titledPanelFSs.setStyleName(STRINGS[6]);
        titledPanelHttps.setStyleName(STRINGS[6]);
        titledPanelSMTPConf.setStyleName(STRINGS[6]);
        titledPanelSafeFilesConf.setStyleName(STRINGS[6]);
        titledPanelDBs.setContent(decPanelDBs);
        titledPanelSimpleDBs.setContent(decPanelSimpleDBs);
        titledPanelFSs.setContent(decPanelFSs);
        titledPanelHttps.setContent(decPanelHttps);
        titledPanelSMTPConf.setContent(decPanelSMTPConf);
        titledPanelSafeFilesConf.setContent(decPanelSafeFilesConf);
        // The save button writes the safe-files configuration first and the main configuration
        // second.
        updateServerSettings.addClickHandler(createSubmitListener());
        // The configuration sections stay above the save row because the root panel is added
        // first.
        add(configurationRootPanel);
        savePanel.add(updateServerSettings);
        savePanel.add(saveBusyImage);
        savePanel.add(saveBusyLabel);
        add(savePanel);
        add(new HTML(""));
    }

    /**
     * First step of the load chain. If the command reference is not in the facade cache, the
     * method returns and none of the later steps run, so the GUI stays as it was.
     */
    private void populateStep1() {
        ServerCommandReference tmp = ServiceFacade.getFacade().getCachedReference(STRINGS[19]);
        if (tmp != null) {
            rebuildIndexCommandRef = tmp;
            populateStep2();
        }
    }

    /**
     * Handles the result of a rebuild started from a row button. Success reloads everything
     * through populate, and failure stops controller auto-update before reporting.
     */
    private class RebuildIndexCallBack implements AsyncCallback<String> {

        @Override
        public void onFailure(Throwable caught) {
            controller.setAutoUpdate(false);
            ExceptionHelper.dealWithThrowable(caught);
        }

        @Override
        public void onSuccess(String result) {
            populate();
        }
    }

    private ClickHandler createSubmitListener() {
        return new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                writeBothServerSettings();
            }
        };
    }

    /**
     * Shared reply handler for every save, whether of the main configuration or the safe-files
     * configuration.
     */
    private AsyncCallback<ServerConfiguration> createSetConfCallBack() {
        return new AsyncCallback<ServerConfiguration>() {

            @Override
            public void onFailure(Throwable caught) {
                dealWithAsyncFault(caught);
            }

            @Override
            public void onSuccess(ServerConfiguration result) {
                // A main-configuration reply runs the post-save work in this order:
                // executeRebuildIndex must read the pending sets before clearInitIndex empties
                // them. The query panel and model tree are then cleared and reloaded, so both must
                // have been set through their setters.
                if (result instanceof ServerMainConfiguration) {
                    serverConfiguration = (ServerMainConfiguration) result;
                    executeRebuildIndex();
                    clearInitIndex();
                    queryPanel.clear();
                    modelTree.clear();
                    modelTree.fetchRootObjects();
                } else if (result instanceof SafeFileDirectories) {
                    safeFilesConf = (SafeFileDirectories) result;
                }
                // Redrawing creates every editor and button anew, and enAbleMe then enables these
                // new widgets and clears the busy text.
                updateGui(serverConfiguration);
                enAbleMe();
            }
        };
    }

    /**
     * Common failure path for saves. It switches off auto-update and shows a dedicated dialog when
     * the authentication persistence model is not active; any other throwable goes to the generic
     * handler with STRINGS[14].
     */
    private void dealWithAsyncFault(Throwable caught) {
        controller.setAutoUpdate(false);
        if (caught instanceof AuthenticationPersistenceModelNotActiveException) {
            PopUp.showDialog(STRINGS[15], updateServerSettings);
        } else {
            ExceptionHelper.dealWithThrowable(STRINGS[14], caught);
        }
        // After any save failure the whole state is fetched again, which also empties the pending
        // sets. Unsaved local edits are therefore replaced by what the server holds.
        populate();
    }

    /**
     * Queues one rebuild-index command for each file or SQL model in the just-saved configuration
     * that matches a pending entry. Replies are ignored unless they fail. Example: a pending file
     * configuration with path /d is saved, and the reply holds a file configuration with path /d
     * and id X, so a command with its parameters set to X is queued.
     */
    private void executeRebuildIndex() {
        List<String> matches = findMatches(serverConfiguration, initialRebuildIndexOnNewFileConfs,
                initialRebuildIndexOnNewSqlConfs);
        // getRebuildIndexCommandRef returns the same object every time, so each pass overwrites
        // the parameter values written by the previous pass before queuing.
        for (String persId : matches) {
            ServerCommandReference ref = this.getRebuildIndexCommandRef(persId);
            ServiceLocator.getProcessService().queueExecute(LoginManager.getManager().getSessionID(), ref,
                    new AsyncCallback<String>() {

                        @Override
                        public void onFailure(Throwable caught) {
                            ExceptionHelper.dealWithThrowable(caught, ServerConfigurationEditor.this);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // do nothing
                        }
                    });
        }
    }

    /**
     * Collects persistence-model ids from sd, file-system entries first and SQL entries second.
     * Matching compares field values rather than identity, so entries in the reply match even when
     * they are other instances than those in the sets. Empty sets give an empty list.
     */
    private List<String> findMatches(ServerMainConfiguration sd, Set<FileSystemPersistenceModelConf> initFiles,
            Set<SqlPersistenceModelConf> initSqls) {
        List<String> matches = new ArrayList<String>();
        SqlPersistenceModelConf[] sqlConfs = sd.getModelConfiguration().getSqlDbParameters();
        FileSystemPersistenceModelConf[] fileConfs = sd.getModelConfiguration().getFileSystemPersistenceModels();
        for (int i = 0; i < fileConfs.length; i++) {
            FileSystemPersistenceModelConf conf = fileConfs[i];
            if (this.findMatch(conf, initFiles)) {
                matches.add(conf.getPersistenceModelId());
            }
        }
        for (int i = 0; i < sqlConfs.length; i++) {
            SqlPersistenceModelConf conf = sqlConfs[i];
            if (this.findMatch(conf, initSqls)) {
                matches.add(conf.getPersistenceModelId());
            }
        }
        return matches;
    }

    /**
     * True when some set entry agrees on the fields listed below. The password and the
     * persistence-model id play no part. equals is called on the set entry's values, so those must
     * be non-null, and an empty set returns false.
     */
    private boolean findMatch(SqlPersistenceModelConf origConf, Set<SqlPersistenceModelConf> initFiles) {
        // database name, driver, host, port and username must all be equal
        for (SqlPersistenceModelConf c : initFiles) {
            if (c.getDatabaseName().equals(origConf.getDatabaseName())
                    && c.getDriver().equals(origConf.getDriver())
                    && c.getHost().equals(origConf.getHost())
                    && c.getPort().equals(origConf.getPort())
                    && c.getUsername().equals(origConf.getUsername())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some set entry has the same path name, and false for an empty set. Example: the
     * set holds a configuration with path /data and origConf also has /data, so the result is
     * true.
     */
    private boolean findMatch(FileSystemPersistenceModelConf origConf, Set<FileSystemPersistenceModelConf> initFiles) {
        for (FileSystemPersistenceModelConf c : initFiles) {
            if (c.getPathName().equals(origConf.getPathName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the main-configuration fetch of populateStep4. Replies of any other
     * ServerConfiguration type are ignored, which leaves the GUI and its enabled state unchanged.
     */
    private AsyncCallback<ServerConfiguration> createGetConfCallBack() {
        return new AsyncCallback<ServerConfiguration>() {

            @Override
            public void onFailure(Throwable caught) {
                controller.setAutoUpdate(false);
                ExceptionHelper.dealWithThrowable(caught, ServerConfigurationEditor.this);
            }

            @Override
            public void onSuccess(ServerConfiguration result) {
                if (result instanceof ServerMainConfiguration) {
                    serverConfiguration = (ServerMainConfiguration) result;
                    updateGui(serverConfiguration);
                    enAbleMe();
                }
            }
        };
    }

    /**
     * Discards and rebuilds every row editor and button from sd. The widget lists are cleared
     * first because the create and addToGui calls below register the new widgets again. Each
     * persistence grid has one header row with the add button in column 1 and one row per
     * configuration, with the editor, delete and rebuild buttons in columns 1 to 3; column 0 stays
     * empty. Example: two SQL configurations give a 3 by 4 grid with entries in rows 1 and 2.
     */
    private void updateGui(ServerMainConfiguration sd) {
        int nBr = sd.getModelConfiguration().getSqlDbParameters().length;
        int nBrFs = sd.getModelConfiguration().getFileSystemPersistenceModels().length;
        int nBrSimpleDb = sd.getModelConfiguration().getSimpleDbParameters().length;
        this.focusWidgets.clear();
        this.controllableEditors.clear();
        HttpConfEditor httpConfEditor = new HttpConfEditor(sd);
        SMTPConfEditor smtpConfEditor = new SMTPConfEditor(sd.getSmtpConfiguration());
        Grid safeConfPanel = new Grid(2, 1);
        // The safe-files editor receives safeFilesConf as last fetched or saved.
        SafeFilesEditor safeFilesEditor = new SafeFilesEditor(this, safeFilesConf);
        safeConfPanel.setWidget(0, 0, createNewSafeFilesLocButton());
        safeConfPanel.setWidget(1, 0, safeFilesEditor);
        controllableEditors.add(httpConfEditor);
        controllableEditors.add(smtpConfEditor);
        controllableEditors.add(safeFilesEditor);
        Grid dbPanel = new Grid(nBr + 1, 4);
        Grid simpleDbPanel = new Grid(nBrSimpleDb + 1, 4);
        Grid fsPanel = new Grid(nBrFs + 1, 4);
        dbPanel.setBorderWidth(0);
        dbPanel.setWidget(0, 1, this.createNewSqlButton());
        SqlPersistenceModelConf[] sqlConfs = sd.getModelConfiguration().getSqlDbParameters();
        for (int i = 0; i < sqlConfs.length; i++) {
            this.addToGui(dbPanel, sqlConfs[i], i + 1);
        }
        simpleDbPanel.setBorderWidth(0);
        simpleDbPanel.setWidget(0, 1, this.createNewSimpleDBButton());
        SimpleDBPersistenceModelConf[] simpleDbConfs = sd.getModelConfiguration().getSimpleDbParameters();
        for (int i = 0; i < simpleDbConfs.length; i++) {
            this.addToGui(simpleDbPanel, simpleDbConfs[i], i + 1);
        }
        fsPanel.setWidget(0, 1, this.createNewFileButton());
        FileSystemPersistenceModelConf[] fsConfs = sd.getModelConfiguration().getFileSystemPersistenceModels();
        for (int i = 0; i < fsConfs.length; i++) {
            addToGui(fsPanel, fsConfs[i], i + 1);
        }
        decPanelSafeFilesConf.setWidget(safeConfPanel);
        decPanelDBs.setWidget(dbPanel);
        decPanelSimpleDBs.setWidget(simpleDbPanel);
        decPanelFSs.setWidget(fsPanel);
        decPanelHttps.setWidget(httpConfEditor);
        decPanelSMTPConf.setWidget(smtpConfEditor);
        configurationRootPanel.clear();
        // The SQL section appears only when the server reports databases as enabled, and the SMTP
        // section only in debug mode. The file-system, safe-files and HTTP sections are added
        // without a condition.
        if (CLCClient.getServerInformation().isDatabaseEnabled()) {
            configurationRootPanel.add(titledPanelDBs);
        }
        configurationRootPanel.add(titledPanelFSs);
        configurationRootPanel.add(titledPanelSafeFilesConf);
        configurationRootPanel.add(titledPanelHttps);
        if (CLCClient.getServerInformation().isDebugMode()) {
            configurationRootPanel.add(titledPanelSMTPConf);
        }
        configurationRootPanel.add(new Label(""));
    }

    /**
     * Fills one grid row for a file-system configuration. Only row 1, the first array entry, is
     * built with firstConf set to true.
     */
    private void addToGui(Grid fsPanel, FileSystemPersistenceModelConf c, int row) {
        boolean firstConf = (row == 1 ? true : false);
        FileConfEditor confEditor = new FileConfEditor(c, firstConf, initialRebuildIndexOnNewFileConfs);
        Widget deleteButton = createDeleteButton(c);
        Button rebuildIndexButton = createRebuildIndexButton(c.getPersistenceModelId());
        // A disabled configuration, or one whose id is still the empty string that new
        // configurations start with, gets an inactive rebuild button.
        rebuildIndexButton.setEnabled(c.isEnabled() && !c.getPersistenceModelId().equals(""));
        confEditor.setStyleName(StyleHelper.getName(confEditor));
        fsPanel.setWidget(row, 1, confEditor);
        fsPanel.setWidget(row, 2, deleteButton);
        fsPanel.setWidget(row, 3, rebuildIndexButton);
        // Both action cells get the style name derived from the delete button.
        fsPanel.getCellFormatter().addStyleName(row, 2, StyleHelper.getName(this, deleteButton));
        fsPanel.getCellFormatter().addStyleName(row, 3, StyleHelper.getName(this, deleteButton));
        controllableEditors.add(confEditor);
    }

    /**
     * SQL version of the row builder. The third editor argument is true only for row 1, and the
     * pending SQL set is also handed to the editor.
     */
    private void addToGui(Grid dbPanel, SqlPersistenceModelConf c, int row) {
        SqlConfEditor confEditor;
        if (row == 1) {
            confEditor = new SqlConfEditor(c, true, true, initialRebuildIndexOnNewSqlConfs);
        } else {
            confEditor = new SqlConfEditor(c, true, false, initialRebuildIndexOnNewSqlConfs);
        }
        confEditor.setStyleName(StyleHelper.getName(confEditor));
        Widget deleteButton = createDeleteButton(c);
        Button rebuildIndexButton = createRebuildIndexButton(c.getPersistenceModelId());
        rebuildIndexButton.setEnabled(c.isEnabled() && !c.getPersistenceModelId().equals(""));
        dbPanel.setWidget(row, 1, confEditor);
        dbPanel.setWidget(row, 2, deleteButton);
        dbPanel.setWidget(row, 3, rebuildIndexButton);
        dbPanel.getCellFormatter().addStyleName(row, 2, StyleHelper.getName(this, deleteButton));
        dbPanel.getCellFormatter().addStyleName(row, 3, StyleHelper.getName(this, deleteButton));
        controllableEditors.add(confEditor);
    }

    /**
     * Simple-DB version of the row builder, with the same row-1 rule and the pending simple-DB
     * set.
     */
    private void addToGui(Grid dbPanel, SimpleDBPersistenceModelConf c, int row) {
        SimpleDBConfEditor confEditor;
        if (row == 1) {
            confEditor = new SimpleDBConfEditor(c, true, true, initialRebuildIndexOnNewSimpleDBConfs);
        } else {
            confEditor = new SimpleDBConfEditor(c, true, false, initialRebuildIndexOnNewSimpleDBConfs);
        }
        confEditor.setStyleName(StyleHelper.getName(confEditor));
        Widget deleteButton = createDeleteButton(c);
        Button rebuildIndexButton = createRebuildIndexButton(c.getPersistenceModelId());
        rebuildIndexButton.setEnabled(c.isEnabled() && !c.getPersistenceModelId().equals(""));
        dbPanel.setWidget(row, 1, confEditor);
        dbPanel.setWidget(row, 2, deleteButton);
        dbPanel.setWidget(row, 3, rebuildIndexButton);
        dbPanel.getCellFormatter().addStyleName(row, 2, StyleHelper.getName(this, deleteButton));
        dbPanel.getCellFormatter().addStyleName(row, 3, StyleHelper.getName(this, deleteButton));
        controllableEditors.add(confEditor);
    }

    /**
     * Saves only safeFilesConf. The reply goes to setConfCallBack, which stores it and redraws.
     */
    public void writeSafeFilesServerSettings() {
        disAbleMe(STRINGS[18]);
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), safeFilesConf,
                setConfCallBack);
    }

    /**
     * Sends the whole main configuration, including any additions or deletions just applied to
     * serverConfiguration.
     */
    private void writeMainServerSettings() {
        disAbleMe(STRINGS[18]);
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(),
                serverConfiguration, setConfCallBack);
    }

    /**
     * Chains two saves: the safe-files configuration first, and only when that succeeds is the
     * returned object stored and the main configuration written. A failure at the first step goes
     * to dealWithAsyncFault, and the main configuration is not sent.
     */
    private void writeBothServerSettings() {
        disAbleMe(STRINGS[18]);
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), safeFilesConf,
                new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        dealWithAsyncFault(caught);
                    }

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        safeFilesConf = (SafeFileDirectories) result;
                        writeMainServerSettings();
                    }
                });
    }

    /**
     * Shows the given text in the save row and disables every registered button and editor, plus
     * the save button, while a request is outstanding. The cast holds because only buttons are
     * added to focusWidgets.
     */
    private void disAbleMe(String databaseNotEnabled) {
        saveBusyLabel.setText(databaseNotEnabled);
        saveBusyImage.setEnabled(false);
        for (ListIterator<Widget> it = focusWidgets.listIterator(); it.hasNext();) {
            ((FocusWidget) it.next()).setEnabled(false);
        }
        for (ListIterator<Controllable> it = controllableEditors.listIterator(); it.hasNext();) {
            it.next().setEnabled(false);
        }
        updateServerSettings.setEnabled(false);
    }

    /**
     * Reverses disAbleMe for the widgets currently registered, which after a redraw are the new
     * ones.
     */
    private void enAbleMe() {
        for (ListIterator<Widget> it = focusWidgets.listIterator(); it.hasNext();) {
            ((FocusWidget) it.next()).setEnabled(true);
        }
        for (ListIterator<Controllable> it = controllableEditors.listIterator(); it.hasNext();) {
            it.next().setEnabled(true);
        }
        updateServerSettings.setEnabled(true);
        saveBusyLabel.setText("");
        saveBusyImage.setEnabled(true);
    }

    /**
     * Delete button for a file-system row. The click removes the configuration from the pending
     * set and from the array, then saves immediately.
     */
    private Widget createDeleteButton(
            final FileSystemPersistenceModelConf c) {
        Button b = new Button(STRINGS[4]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                initialRebuildIndexOnNewFileConfs.remove(c);
                List<FileSystemPersistenceModelConf> newArr = new ArrayList<FileSystemPersistenceModelConf>();
                FileSystemPersistenceModelConf[] brs = serverConfiguration.getModelConfiguration()
                        .getFileSystemPersistenceModels();
                for (int i = 0; i < brs.length; i++) {
                    // Removal goes by reference, so only that exact object disappears. Example:
                    // [A, B, C] with c the same object as B gives [A, C].
                    if (c != brs[i]) {
                        newArr.add(brs[i]);
                    }
                }
                brs = newArr.toArray(new FileSystemPersistenceModelConf[0]);
                serverConfiguration.getModelConfiguration().setFileSystemPersistenceModels(brs);
                // The reply from this save redraws the grid without the deleted row.
                writeMainServerSettings();
            }
        });
        return b;
    }

    /**
     * Unlike the SQL and simple-DB buttons, this handler adds the new configuration to the pending
     * set itself, before the dialog opens. cancelSubConfiguration removes it again.
     */
    private Widget createNewFileButton() {
        Button b = new Button(STRINGS[17]);
        b.addClickHandler(new ClickHandler() {
            private final String dialogLabel = unmask("", 126, 116, 87, 110, 102);

            @Override
            public void onClick(ClickEvent event) {
                String s = "";
                if (initialRebuildIndexOnNewFileConfs.size() > 0) {
                    s = " " + Integer.toString(initialRebuildIndexOnNewFileConfs.size());
                }
                // The new configuration starts with an empty path name and an empty id.
                FileSystemPersistenceModelConf c = new FileSystemPersistenceModelConf("");
                c.setPersistenceModelId("");
                initialRebuildIndexOnNewFileConfs.add(c);
                FileConfEditor confEditor = new FileConfEditor(c, true, initialRebuildIndexOnNewFileConfs);
                ConfigurationDialog dialog = new ConfigurationDialog(ServerConfigurationEditor.this, confEditor, c,
                        dialogLabel);
                dialog.show();
            }
        });
        focusWidgets.add(b);
        return b;
    }

    /**
     * The model id is captured when the row is drawn. Each click rewrites the shared command
     * reference with that id, queues it, and lets RebuildIndexCallBack reload the editor.
     */
    private Button createRebuildIndexButton(final String persistenceModelId) {
        Button b = new Button(STRINGS[1]);
        b.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                ServerCommandReference ref = getRebuildIndexCommandRef(persistenceModelId);
                RebuildIndexCallBack rCallBack = new RebuildIndexCallBack();
                ServiceLocator.getProcessService().queueExecute(LoginManager.getManager().getSessionID(), ref,
                        rCallBack);
            }
        });
        focusWidgets.add(b);
        return b;
    }

    /**
     * Sets every parameter value of the cached reference to the given id and returns that same
     * object. Example: parameters {k1=a, k2=b} with id fs1 become {k1=fs1, k2=fs1}.
     */
    private ServerCommandReference getRebuildIndexCommandRef(String persistenceModelId) {
        Set<Map.Entry<String, String>> set = rebuildIndexCommandRef.getCommandParameters().getParameters().entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            e.setValue(persistenceModelId);
        }
        return rebuildIndexCommandRef;
    }

    /**
     * Handles a configuration confirmed in a dialog. Persistence-model entries are put at the
     * front of their array and the main configuration is saved. A safe-file directory is appended
     * to the list in safeFilesConf and only the safe-files configuration is saved. Any other type
     * is ignored and nothing is sent.
     */
    @Override
    public void addAnsSaveSubConfiguration(IsSerializable toBeAdded) {
        if (toBeAdded instanceof SqlPersistenceModelConf) {
            SqlPersistenceModelConf c = (SqlPersistenceModelConf) toBeAdded;
            addSubConfiguration(c);
            writeMainServerSettings();
        } else if (toBeAdded instanceof FileSystemPersistenceModelConf) {
            FileSystemPersistenceModelConf c = (FileSystemPersistenceModelConf) toBeAdded;
            addSubConfiguration(c);
            writeMainServerSettings();
        } else if (toBeAdded instanceof SimpleDBPersistenceModelConf) {
            SimpleDBPersistenceModelConf c = (SimpleDBPersistenceModelConf) toBeAdded;
            addSubConfiguration(c);
            writeMainServerSettings();
        } else if (toBeAdded instanceof SafeFileDirectory) {
            SafeFileDirectory netDir = (SafeFileDirectory) toBeAdded;
            safeFilesConf.getSafeFileDirectories().add(netDir);
            writeSafeFilesServerSettings();
        }
    }

    /**
     * Builds an array one element longer, with the new entry at index 0 and the old entries
     * shifted by one, so the new entry is drawn in row 1. Example: [A, B] plus c gives [c, A, B].
     */
    private void addSubConfiguration(FileSystemPersistenceModelConf c) {
        FileSystemPersistenceModelConf[] old = this.serverConfiguration.getModelConfiguration()
                .getFileSystemPersistenceModels();
        FileSystemPersistenceModelConf[] newArr = new FileSystemPersistenceModelConf[old.length + 1];
        newArr[0] = c;
        for (int i = 0; i < old.length; i++) {
            newArr[i + 1] = old[i];
        }
        serverConfiguration.getModelConfiguration().setFileSystemPersistenceModels(newArr);
    }

    /**
     * Same prepend for the SQL array.
     */
    private void addSubConfiguration(SqlPersistenceModelConf c) {
        SqlPersistenceModelConf[] old = this.serverConfiguration.getModelConfiguration().getSqlDbParameters();
        SqlPersistenceModelConf[] newArr = new SqlPersistenceModelConf[old.length + 1];
        newArr[0] = c;
        for (int i = 0; i < old.length; i++) {
            newArr[i + 1] = old[i];
        }
        serverConfiguration.getModelConfiguration().setSqlDbParameters(newArr);
    }

    /**
     * Same prepend for the simple-DB array.
     */
    private void addSubConfiguration(SimpleDBPersistenceModelConf c) {
        SimpleDBPersistenceModelConf[] old = this.serverConfiguration.getModelConfiguration().getSimpleDbParameters();
        SimpleDBPersistenceModelConf[] newArr = new SimpleDBPersistenceModelConf[old.length + 1];
        newArr[0] = c;
        for (int i = 0; i < old.length; i++) {
            newArr[i + 1] = old[i];
        }
        serverConfiguration.getModelConfiguration().setSimpleDbParameters(newArr);
    }

    /**
     * Opens a dialog on a fresh SQL configuration. The new configuration enters the pending set
     * inside createNewSqlConf.
     */
    private Widget createNewSqlButton() {
        Button b = new Button(STRINGS[2]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {
            private final String dialogLabel = unmask("", 17, 3, 11, 104, 21);

            @Override
            public void onClick(ClickEvent event) {
                SqlPersistenceModelConf conf = createNewSqlConf();
                SqlConfEditor confEditor = new SqlConfEditor(conf, true, true, initialRebuildIndexOnNewSqlConfs);
                ConfigurationDialog dialog = new ConfigurationDialog(ServerConfigurationEditor.this, confEditor, conf,
                        dialogLabel);
                dialog.show();
            }
        });
        return b;
    }

    /**
     * Opens a dialog on a fresh simple-DB configuration built by createNewSimpleDBConf.
     */
    private Widget createNewSimpleDBButton() {
        Button b = new Button(STRINGS[16]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {
            private final String dialogLabel = unmask("", 18, 81, 125, 93, 104);

            @Override
            public void onClick(ClickEvent event) {
                SimpleDBPersistenceModelConf conf = createNewSimpleDBConf();
                SimpleDBConfEditor confEditor = new SimpleDBConfEditor(conf, true, true,
                        initialRebuildIndexOnNewSimpleDBConfs);
                ConfigurationDialog dialog = new ConfigurationDialog(ServerConfigurationEditor.this, confEditor, conf,
                        dialogLabel);
                dialog.show();
            }
        });
        return b;
    }

    /**
     * Opens a dialog on an empty SafeFileDirectory. It is added to safeFilesConf only through
     * addAnsSaveSubConfiguration.
     */
    private Widget createNewSafeFilesLocButton() {
        Button b = new Button(STRINGS[0]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {
            private final String dialogLabel = unmask("", 9, 109, 58, 53, 2);

            @Override
            public void onClick(ClickEvent event) {
                SafeFileDirectory netDir = new SafeFileDirectory();
                SafeFileEditor editor = new SafeFileEditor(netDir);
                ConfigurationDialog dialog = new ConfigurationDialog(ServerConfigurationEditor.this, editor, netDir,
                        dialogLabel);
                dialog.show();
            }
        });
        return b;
    }

    /**
     * Returns an enabled SQL configuration with empty connection fields and an empty id, already
     * added to the pending set. The supported drivers are copied into a new array so the new
     * configuration does not hold the array object of the main configuration.
     */
    private SqlPersistenceModelConf createNewSqlConf() {
        SqlPersistenceModelConf toReturn = new SqlPersistenceModelConf();
        toReturn.setEnabled(true);
        String[] drivers0 = serverConfiguration.getModelConfiguration().getSupportedSqlDrivers();
        String[] drivers = new String[drivers0.length];
        for (int i = 0; i < drivers0.length; i++) {
            drivers[i] = drivers0[i];
        }
        toReturn.setDrivers(drivers);
        toReturn.setDatabaseName("");
        toReturn.setHost("");
        toReturn.setPassword("");
        toReturn.setPort("");
        toReturn.setUsername("");
        toReturn.setPersistenceModelId("");
        initialRebuildIndexOnNewSqlConfs.add(toReturn);
        return toReturn;
    }

    /**
     * Same as createNewSqlConf for simple-DB, except the database name gets a counter suffix. With
     * an empty pending set the name is STRINGS[3] alone; with two pending entries it is STRINGS[3]
     * followed by a space and 2.
     */
    private SimpleDBPersistenceModelConf createNewSimpleDBConf() {
        String s = "";
        if (initialRebuildIndexOnNewSimpleDBConfs.size() > 0) {
            s = " " + Integer.toString(initialRebuildIndexOnNewSimpleDBConfs.size());
        }
        SimpleDBPersistenceModelConf toReturn = new SimpleDBPersistenceModelConf();
        toReturn.setEnabled(true);
        String[] drivers0 = serverConfiguration.getModelConfiguration().getSupportedSimpleDbDrivers();
        String[] drivers = new String[drivers0.length];
        for (int i = 0; i < drivers0.length; i++) {
            drivers[i] = drivers0[i];
        }
        toReturn.setDrivers(drivers);
        toReturn.setDatabaseName(STRINGS[3] + s + "");
        toReturn.setHost("");
        toReturn.setPassword("");
        toReturn.setPort("");
        toReturn.setUsername("");
        toReturn.setPersistenceModelId("");
        initialRebuildIndexOnNewSimpleDBConfs.add(toReturn);
        return toReturn;
    }

    /**
     * Delete button for an SQL row, with the same by-reference removal and immediate save as the
     * file-system version.
     */
    private Widget createDeleteButton(final SqlPersistenceModelConf c) {
        Button b = new Button(STRINGS[4]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                initialRebuildIndexOnNewSqlConfs.remove(c);
                List<SqlPersistenceModelConf> newArr = new ArrayList<SqlPersistenceModelConf>();
                SqlPersistenceModelConf[] brs = serverConfiguration.getModelConfiguration().getSqlDbParameters();
                for (int i = 0; i < brs.length; i++) {
                    if (c != brs[i]) {
                        newArr.add(brs[i]);
                    }
                }
                brs = newArr.toArray(new SqlPersistenceModelConf[0]);
                serverConfiguration.getModelConfiguration().setSqlDbParameters(brs);
                writeMainServerSettings();
            }
        });
        return b;
    }

    /**
     * Delete button for a simple-DB row, which removes the entry from the pending simple-DB set
     * and the array, then saves.
     */
    private Widget createDeleteButton(final SimpleDBPersistenceModelConf c) {
        Button b = new Button(STRINGS[4]);
        focusWidgets.add(b);
        b.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                initialRebuildIndexOnNewSimpleDBConfs.remove(c);
                List<SimpleDBPersistenceModelConf> newArr = new ArrayList<SimpleDBPersistenceModelConf>();
                SimpleDBPersistenceModelConf[] brs = serverConfiguration.getModelConfiguration().getSimpleDbParameters();
                for (int i = 0; i < brs.length; i++) {
                    if (c != brs[i]) {
                        newArr.add(brs[i]);
                    }
                }
                brs = newArr.toArray(new SimpleDBPersistenceModelConf[0]);
                serverConfiguration.getModelConfiguration().setSimpleDbParameters(brs);
                writeMainServerSettings();
            }
        });
        return b;
    }

    /**
     * Public entry point that discards the pending new-configuration markers and restarts the load
     * chain. It also runs after save failures and after a row-triggered rebuild succeeds.
     */
    public void populate() {
        clearInitIndex();
        populateStep1();
    }

    private void clearInitIndex() {
        initialRebuildIndexOnNewFileConfs.clear();
        initialRebuildIndexOnNewSqlConfs.clear();
        initialRebuildIndexOnNewSimpleDBConfs.clear();
    }

    /**
     * Last step of the load chain. The main configuration reply goes to getConfCallBack, which
     * draws the GUI.
     */
    private void populateStep4() {
        if (LoginManager.getManager().getLoginSession().isAdmin()) {
            ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                    ServerConfigurationModule.MAIN_SYSTEM, getConfCallBack);
        }
    }

    /**
     * Non-admin sessions stop here, so steps 3 and 4 never run for them.
     */
    private void populateStep2() {
        if (LoginManager.getManager().getLoginSession().isAdmin()) {
            ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                    ServerConfigurationModule.SUBSYSTEM_CLUSTER, getClusterConfCallBack);
        }
    }

    /**
     * Reached only from the cluster callback of step 2, so it needs no admin check of its own. It
     * stores safeFilesConf before step 4 so that the redraw can pass it to SafeFilesEditor.
     */
    private void populateStep3() {
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                ServerConfigurationModule.SUBSYSTEM_SAFE_FILES,
                new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        safeFilesConf = (SafeFileDirectories) result;
                        populateStep4();
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        // A failure ends the chain here without switching off controller
                        // auto-update, unlike the other failure handlers.
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    /**
     * Must be set before the first successful main save, because setConfCallBack clears and
     * reloads the tree.
     */
    public void setModelTree(ModelTree modelTree) {
        this.modelTree = modelTree;
    }

    /**
     * Must be set before the first successful main save, because setConfCallBack clears this
     * panel.
     */
    public void setQueryPanel(QueryPanel queryPanel) {
        this.queryPanel = queryPanel;
    }

    /**
     * Chooses the save-button label from the cluster state: buttonLabels[1] for a master node,
     * buttonLabels[0] otherwise or when the reply is null. It then continues with populateStep3.
     * The cast before the null check does not throw for a null reply.
     */
    private AsyncCallback<ServerConfiguration> crateClusterConfCallBack() {
        AsyncCallback<ServerConfiguration> toReturn = new AsyncCallback<ServerConfiguration>() {
            private final String[] buttonLabels = { unmask("", 28, 49, 85, 63, 6),
                    unmask("", 28, 49, 85, 63, 6) };

            @Override
            public void onFailure(Throwable caught) {
                ExceptionHelper.dealWithThrowable(caught, ServerConfigurationEditor.this);
            }

            @Override
            public void onSuccess(ServerConfiguration result) {
                SlaveNodeManagerConfiguration confResult = (SlaveNodeManagerConfiguration) result;
                if (result != null && confResult.getServerState().equals(ServerState.MASTER_NODE)) {
                    updateServerSettings.setHTML(buttonLabels[1]);
                } else {
                    updateServerSettings.setHTML(buttonLabels[0]);
                }
                populateStep3();
            }
        };
        return toReturn;
    }

    /**
     * Drops a cancelled SQL or file-system configuration from its pending set. Any other type
     * leaves all sets unchanged.
     */
    private void removeFromInitialRebuildIndexList(IsSerializable toBeRemoved) {
        if (toBeRemoved instanceof SqlPersistenceModelConf) {
            initialRebuildIndexOnNewSqlConfs.remove(toBeRemoved);
        } else if (toBeRemoved instanceof FileSystemPersistenceModelConf) {
            initialRebuildIndexOnNewFileConfs.remove(toBeRemoved);
        }
    }

    /**
     * Cancelling only updates the pending sets, because nothing has yet been added to
     * serverConfiguration.
     */
    @Override
    public void cancelSubConfiguration(IsSerializable templ) {
        removeFromInitialRebuildIndexList(templ);
    }
}
