/*
 * Third wizard step, where the user picks the files to import and how to import them. Files come
 * from the local disk or from a server file browser. The import is automatic, forced to one
 * importer format, or done as external files. getUI builds the panel, and rebuilds it when the
 * execute-on-server flag differs from the previous build. setBrowser then inserts the matching
 * browser and restores earlier selections from the shared ImporterData. Browser listeners call
 * commit, which runs storeData and sets whether the model can be committed, and then fire a model
 * change. updateUI and storeData use widgets that getUI creates.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.actions.wizards.ClcFileImportChooser;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.safefiles.SafeFileBrowser;
import com.zalvevio.api.free.gui.components.safefiles.SafeFileBrowserFactory;
import com.zalvevio.api.free.gui.components.safefiles.SelectionChangedListener;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.FastaNucleotideImportPlugin;
import com.zalvevio.baseimplementation.importplugins.FastaProteinImportPlugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * The third step in the Importer wizard
 */
class ImporterStepThree extends ClcWizardStepViewStore {

    /**
     * Null means the panel must be built. cleanup resets it, and getUI checks it.
     */
    private ClcWizardStepLayout stepPanel;

    private final ImporterData dataStore;

    private final WorkbenchManager manager;

    private final boolean optionsFlipped = true;

    /**
     * The two FASTA importers are created once and reused, so rebuilding the plugin list does not
     * create and initialise them again.
     */
    private FastaNucleotideImportPlugin fastaNucImportPlugin;
    private FastaProteinImportPlugin fastaProtImportPlugin;
    private SafeFileBrowser safeFileBrowser;
    private ClcFileImportChooser localFileBrowser;
    private JRadioButton chooseAuto;
    private JRadioButton chooseManual;
    private JRadioButton chooseExternal;
    /**
     * The combo lists import formats in the same order as getPlugins(), so a combo index is also
     * an index into that list.
     */
    private JComboBox<ClcFileFilter> pluginComboBox;
    /**
     * Cached plugin list for the current environment. getUI sets it to null on every rebuild.
     */
    private List<ImportPlugin> plugins;
    private JPanel browserPanel;
    private FlippingTitleComponent flipper;
    private final ImporterStepModel model;
    /**
     * Listeners are created once and cached, so the same instance can be removed from one chooser
     * and added to the next.
     */
    private PropertyChangeListener localFileBrowserListener;
    private SelectionChangedListener safeFileBrowserListener;
    // last time getUI was called.
    private boolean lastTimeIsExecuteOnServer;

    ImporterStepThree(ImporterStepModel model, ImporterData dataStore, WorkbenchManager manager) {
        super(model);
        // The model is kept so commit can switch its committable flag.
        this.model = model;
        this.dataStore = dataStore;
        this.manager = manager;
    }

    /**
     * <b>Description : </b> Store the entered data and update whether the step can be committed
     */
    public boolean commit() {
        // Storing first means the checks below read ImporterData as it matches the widgets right
        // now.
        storeData();
        
        // The login check comes before the browser access. safeFileBrowser is created only when
        // setBrowser runs with remote files while logged in, so without a login it may still be
        // null.
        if (dataStore.isRemoteFiles() && ServerImportExecuterManager.getExecuter().isLoggedIn() && !safeFileBrowser.getSelectedFiles().isEmpty()) {
            model.setCommitable(true);
            return true;
        } else if (!dataStore.isRemoteFiles() && localFileBrowser.getSelectedFiles().length > 0) {
            // Under server execution the local chooser is files-only, and any directory still
            // selected makes the step fail. For example, one file and one folder selected gives
            // false. Local execution accepts directories.
            if(dataStore.isExecuteOnServer()){
                File[] selectedFiles = localFileBrowser.getSelectedFiles();
                for(File file : selectedFiles){
                    if(file.isDirectory()){
                        model.setCommitable(false);
                        return false;
                    }
                }
            }
            
            model.setCommitable(true);
            return true;
        } else {
            // This branch covers remote files without a login, and a browser with nothing
            // selected.
            model.setCommitable(false);
            return false;
        }

    }

    public void updateUI() {
        dataStore.setCanFinish(false);
        // The combo is enabled only while the stored type is MANUAL, which matches what the radio
        // listener does.
        pluginComboBox.setEnabled(dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL);
        int importerIndex = dataStore.getImporterIndex();
        // The stored index is applied only when it fits the current combo. A stored index of 5
        // with three formats, or an index of -1, leaves the selection as it is.
        if(importerIndex >= 0 && importerIndex < pluginComboBox.getModel().getSize()){
            pluginComboBox.setSelectedIndex(importerIndex);
        }
        switch (dataStore.getImportType()) {
        case MANUAL:
            chooseManual.setSelected(true);
            break;
        case EXTERNAL:
            chooseExternal.setSelected(true);
            break;
        // Any type other than MANUAL or EXTERNAL is shown as automatic.
        default:
            chooseAuto.setSelected(true);
            break;
        }
        flipper.setOpen(dataStore.getOptionOpen());
    }


    public JComponent getUI() {
        // The panel is rebuilt on the first call and whenever the execute-on-server flag has
        // changed, because the plugin list and the chooser's filters depend on it.
        if(stepPanel == null || lastTimeIsExecuteOnServer != dataStore.isExecuteOnServer()){
            lastTimeIsExecuteOnServer = dataStore.isExecuteOnServer();
            // lastTimeIsExecuteOnServer has just been updated, so the comparison in getPlugins no
            // longer sees a change. Clearing plugins is what forces the reload.
            plugins = null;
            // IMPORTANT make sure UI is recreated when server status changes
            stepPanel = new ClcWizardStepLayout();
            stepPanel.setLayout(new BorderLayout());

            chooseAuto = new JRadioButton("Automatic import");
            chooseManual = new JRadioButton("Force import as type:");
            chooseExternal = new JRadioButton("Force import as external file(s)");

            browserPanel = new JPanel();
            browserPanel.setLayout(new BorderLayout());

            JPanel pnlOptions = new JPanel();
            pnlOptions.setLayout(new BorderLayout());

            ButtonGroup typeGroup = new ButtonGroup();

            typeGroup.add(chooseAuto);
            typeGroup.add(chooseManual);
            typeGroup.add(chooseExternal);

            // Formats are collected in getPlugins() order, which keeps combo index i pointing at
            // getPlugins().get(i). storeData relies on this.
            List<ClcFileFilter> formats = new ArrayList<ClcFileFilter>();
            for (ImportPlugin importPlugin : getPlugins()) {
                formats.add(importPlugin.getImportFormat());
            }

            pluginComboBox = new JComboBox<ClcFileFilter>(formats.toArray(new ClcFileFilter[formats.size()]));
            // A shared listener on all three radio buttons enables the combo only while the manual
            // option is selected.
            ActionListener typeGroupAction = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    pluginComboBox.setEnabled(chooseManual.isSelected());
                }
            };

            // setSelected does not fire action events, so the combo's enabled state is set
            // directly below instead of through the listener.
            if (dataStore.getImportType() == ImporterData.IMPORTTYPE.EXTERNAL) {
                chooseExternal.setSelected(true);
            } else if (dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL) {
                chooseManual.setSelected(true);
                int importerIndex = dataStore.getImporterIndex();
                if(importerIndex >= 0 && importerIndex < pluginComboBox.getModel().getSize()){
                    pluginComboBox.setSelectedIndex(importerIndex);
                }
            } else {
                chooseAuto.setSelected(true);
            }

            chooseAuto.addActionListener(typeGroupAction);
            chooseManual.addActionListener(typeGroupAction);
            chooseExternal.addActionListener(typeGroupAction);

            pluginComboBox.setEnabled(dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL);

            JPanel pnlOptionContainer = new JPanel();
            pnlOptionContainer.setBorder(BorderFactory.createTitledBorder(""));
            pnlOptionContainer.setLayout(new GridBagLayout());
            // Layout: the radio buttons sit in column 0, indented 30 pixels. The combo sits beside
            // the manual option in column 1. The external option spans both columns on row 2.
            pnlOptionContainer.add(chooseAuto, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 10), 0, 0));
            pnlOptionContainer.add(chooseManual, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
            pnlOptionContainer.add(pluginComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
            pnlOptionContainer.add(chooseExternal, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 10), 0, 0));

            flipper = new FlippingTitleComponent("Options", pnlOptionContainer, 2, optionsFlipped, true);
            pnlOptions.add(flipper, BorderLayout.SOUTH);

            // The options section opens on every rebuild. updateUI later applies the stored open
            // state.
            flipper.setOpen(true);

            stepPanel.add(browserPanel, BorderLayout.CENTER);
            stepPanel.add(pnlOptions, BorderLayout.SOUTH);
        }
        // Runs on every call, even without a rebuild, so the browser always matches the current
        // local or remote choice.
        setBrowser();

        return stepPanel;
    }

    @Override
    public void cleanup() {
        // Clearing the panel forces a full rebuild the next time getUI is called.
        stepPanel = null;
        super.cleanup();
    }

    /**
     * @return list of chooseable plugins. This is filtered based on the execution environment.
     */
    private List<ImportPlugin> getPlugins(){
        // The list is rebuilt when the cache is empty or the environment differs from the last
        // build.
        if(plugins == null || lastTimeIsExecuteOnServer != dataStore.isExecuteOnServer()){
            List<ImportPlugin> importPlugins = new ArrayList<>();
            // On the server, the importers come from the server executer. Locally, they are the
            // non-hidden importers plus the two FASTA importers.
            if(dataStore.isExecuteOnServer()){
                importPlugins.addAll(ServerImportExecuterManager.getExecuter().getImportPlugins(manager));
            } else {
                importPlugins = manager.getImportPluginManager().withoutHiddenImporters().getAllImportPlugins(manager);

                // Add CLC based fasta importers.
                importPlugins.add(getFastaNucImportPlugin());
                importPlugins.add(getFastaProtImportPlugin());
            }
            // Sorting by format description makes the combo order stable. String.compareTo orders
            // uppercase before lowercase, so "Zeta" comes before "alpha".
            Collections.sort(importPlugins, new Comparator<ImportPlugin>() {
                @Override
                public int compare(ImportPlugin o1, ImportPlugin o2) {
                    return o1.getImportFormat().getDescription().compareTo(o2.getImportFormat().getDescription());
                }
            });
            plugins = importPlugins;
        }
        return plugins;
    }

    private void setBrowser() {
        // The previous browser is removed first, so only one browser is shown after the switch.
        browserPanel.removeAll();
        if (dataStore.isRemoteFiles()) {
            if (ServerImportExecuterManager.getExecuter().isLoggedIn()) {
                // The server browser is created once and kept, together with its listener, across
                // later calls.
                if (safeFileBrowser == null) {
                    safeFileBrowser = SafeFileBrowserFactory.createSafeFileBrowser();
                    safeFileBrowser.setSelectionChangedListener(getSafeFileBrowserListener());
                }
                browserPanel.add(safeFileBrowser.getView(), BorderLayout.CENTER);
            } else {
                JLabel notLoggedInLabel = new JLabel("You have to connect to the server to browse it files");
                browserPanel.add(notLoggedInLabel);
            }
        } else {
            // The listener is detached before the chooser is replaced. An old chooser then no
            // longer calls commit, and if the same chooser is returned, the listener is not added
            // twice.
            if(localFileBrowser != null){
                localFileBrowser.removePropertyChangeListener(getLocalFileBrowserListener());
            }
            localFileBrowser = ClcFileImportChooser.getInstance(manager, "File chooser", dataStore.getLocalPath());
            localFileBrowser.setMultiSelectionEnabled(true);

            localFileBrowser.setControlButtonsAreShown(false);
            // The first text field found inside the chooser is made read-only, so files can be
            // picked only by browsing.
            JTextField safeFileField = getTexField(localFileBrowser);
            if (safeFileField != null) {
                safeFileField.setEditable(false);
            }
            
            // Under server execution, the filters become the server importers' formats. The filter
            // active before is put back, and only files can be selected.
            if(dataStore.isExecuteOnServer()){
                FileFilter workingFilter = localFileBrowser.getFileFilter();
                localFileBrowser.resetChoosableFileFilters();
                for(ImportPlugin importPlugin : getPlugins()){
                    localFileBrowser.addChoosableFileFilter(importPlugin.getImportFormat());
                }
                localFileBrowser.setFileFilter(workingFilter);
                localFileBrowser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            } else {
                localFileBrowser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);    
            }
            browserPanel.add(localFileBrowser);

            localFileBrowser.addPropertyChangeListener(getLocalFileBrowserListener());
        }
        if (dataStore.isRemoteFiles() && ServerImportExecuterManager.getExecuter().isLoggedIn()) {
            List<String> serverFilesPath = new LinkedList<String>();
            // A raw double cast treats the stored server files as a list of ClcUrlBean.
            for (ClcUrlBean remote : (List<ClcUrlBean>) (List) dataStore.getServerFiles()) {
                serverFilesPath.add(remote.getUrl());
            }
            if (dataStore.getServerPath() != null) {
                // The stored path is split on '/', which mirrors how storeData joins it. For
                // example, "a/b/c" becomes [a, b, c]. Edt.execute runs the selection.
                Edt.execute(new Runnable() {
                    @Override
                    public void run() {
                        safeFileBrowser.setSelectedElement(StringTools.splitAsList(dataStore.getServerPath(), '/'));
                    }
                });
            }
        } else if (!dataStore.isRemoteFiles()) {
            // Earlier local files are reselected in the new chooser, and the saved extension is
            // turned back into a filter.
            localFileBrowser.setSelectedFiles(dataStore.getLocalFiles());
            if (dataStore.getFileFilter() != null) {
                localFileBrowser.setFileFilter(manager.getImportPluginManager().getFilterFromExtension(dataStore.getFileFilter()));
            }
        }
    }

    /**
     * Depth-first search in component order. It returns the first JTextField found at any depth,
     * or null if there is none.
     */
    private static final JTextField getTexField(Container container) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof JTextField) {
                return (JTextField)c;
            }
            if (c instanceof Container) {
                JTextField textField = getTexField((Container)c);
                if (textField != null) {
                    return textField;
                }
            }
        }
        return null;
    }

    /**
     * The server browser reports only that the selection changed, so the whole step is stored and
     * rechecked each time.
     */
    private SelectionChangedListener getSafeFileBrowserListener() {
        if (safeFileBrowserListener == null) {
            safeFileBrowserListener = new SelectionChangedListener() {
                public void selectionChanged() {
                    // naive change in content
                    commit();
                    model.fireModelChanged();
                }

            };
        }
        return safeFileBrowserListener;
    }

    private PropertyChangeListener getLocalFileBrowserListener() {
        if (localFileBrowserListener == null) {
            localFileBrowserListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only selection-change properties trigger commit, so other chooser property
                    // changes, such as a directory change, do nothing.
                    if (ClcFileImportChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName()) 
                            || ClcFileImportChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
                        commit();
                        model.fireModelChanged();
                    }

                }
            };
        }
        return localFileBrowserListener;
    }

    @Override
    public void storeData() {
        // The open state of the options section is stored too, so updateUI can restore it.
        dataStore.setOptionsOpen(flipper.isOpen());
        if (chooseManual.isSelected()) {
            dataStore.setImportType(ImporterData.IMPORTTYPE.MANUAL);
            dataStore.setImporterIndex(pluginComboBox.getSelectedIndex());
            // The importer is set only when the combo is enabled and has a selection. Its index
            // maps into getPlugins(), whose order matches the combo.
            if(pluginComboBox.isEnabled() && pluginComboBox.getSelectedItem() != null){
                dataStore.setImporter(getPlugins().get(pluginComboBox.getSelectedIndex()));                
            }
        } else if (chooseExternal.isSelected()) {
            dataStore.setImportType(ImporterData.IMPORTTYPE.EXTERNAL);
        } else {
            dataStore.setImportType(ImporterData.IMPORTTYPE.AUTO);
        }
        if (dataStore.isRemoteFiles() && ServerImportExecuterManager.getExecuter().isLoggedIn()) {
            dataStore.setServerFiles(safeFileBrowser.getSelectedFiles());
            // The path is taken from the first selected element only and joined with '/'. For
            // example, names [a, b, c] become "a/b/c". Without a selection, the old path is kept.
            if (safeFileBrowser.getSelectedFiles().size() > 0 && safeFileBrowser.getNamesPathToFirstSelectedElement() != null && safeFileBrowser.getNamesPathToFirstSelectedElement().size() > 0) {
                String path = StringTools.concatenateWithSeparator("/", safeFileBrowser.getNamesPathToFirstSelectedElement().iterator());
                dataStore.setServerPath(path);
            }
        } else if (!dataStore.isRemoteFiles()) {
            dataStore.setLocalFiles(localFileBrowser.getSelectedFiles());
            dataStore.setLocalPath(localFileBrowser.getCurrentDirectory().getAbsolutePath());
            FileFilter fileFilter = localFileBrowser.getFileFilter();
            // The first extension of a ClcFileFilter is stored. A filter that is not a
            // ClcFileFilter, or one with no extensions, stores null.
            if (fileFilter instanceof ClcFileFilter && ((ClcFileFilter)fileFilter).getFileExtension().length > 0) {
                dataStore.setFileFilter(((ClcFileFilter)fileFilter).getFileExtension()[0]);
            } else {
                dataStore.setFileFilter(null);
            }
        }

    }

    private ImportPlugin getFastaProtImportPlugin() {
        // Created and initialised with the manager only on first use, then reused.
        if (fastaProtImportPlugin == null) {
            fastaProtImportPlugin = new FastaProteinImportPlugin();
            fastaProtImportPlugin.init(manager);
        }
        return fastaProtImportPlugin;
    }

    private ImportPlugin getFastaNucImportPlugin() {
        // Same lazy pattern as the protein importer: built and initialised once, then returned
        // from the cache.
        if (fastaNucImportPlugin == null) {
            fastaNucImportPlugin = new FastaNucleotideImportPlugin();
            fastaNucImportPlugin.init(manager);
        }
        return fastaNucImportPlugin;
    }
}
