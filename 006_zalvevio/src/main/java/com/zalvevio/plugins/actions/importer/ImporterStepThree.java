/*
 * A wizard step that lets the user choose files or folders to import and an import mode:
 * automatic, forced to one importer, or forced as external files. getUI builds the panel once per
 * server or local mode, and getPlugins supplies the importers whose order sets the combo box
 * indexes. setBrowser builds the file selector from the shared ImporterData, and storeData writes
 * the radio, combo and file choices back to it. Each change to the file selection runs commit and
 * then fires a model change, so the step can only be committed while at least one file is
 * selected.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.actions.ServerImportExecuterManager;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectionChangedListener;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorFactory;
import com.zalvevio.api.free.gui.components.fileselector.MultiSourceFileSelector;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.baseimplementation.importplugins.FastaNucleotideImportPlugin;
import com.zalvevio.baseimplementation.importplugins.FastaProteinImportPlugin;
import com.zalvevio.client.thin.model.ServerInformation;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 *
 * The Class ImporterStepThree.
 */
// Step three - pick files and import options
class ImporterStepThree extends ClcWizardStepViewStore {

    /**
     * Turns each local File into a ClcUrlBean when setBrowser seeds the selector from stored local
     * files.
     */
    private ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();

    /** The step panel. */
    private ClcWizardStepLayout stepPanel;

    /** The data store. */
    private final ImporterData dataStore;

    /** The workbench manager. */
    private final WorkbenchManager manager;

    /** The options flipped. */
    private final boolean optionsFlipped = true;

    /** The fasta nucleotide import plugin. */
    private FastaNucleotideImportPlugin fastaNucImportPlugin;

    /** The fasta protein import plugin. */
    private FastaProteinImportPlugin fastaProtImportPlugin;

    /** The file selector. */
    // GUI Components
    private MultiSourceFileSelector fileSelector;

    /** The import type radio buttons. */
    private JRadioButton chooseAuto, chooseManual, chooseExternal;

    /** The plugin combo box. */
    private JComboBox<ClcFileFilter> pluginComboBox;

    /** The plugins. */
    private List<ImportPlugin> plugins;

    /** The browser panel. */
    private JPanel browserPanel;

    /** The flipper. */
    private FlippingTitleComponent flipper;

    /** The model. */
    private final ImporterModel model;

    /** The selection changed listener. */
    private FileSelectionChangedListener selectionChangedListener;

    /**
     * Holds the server or local mode the current panel and plugin list were built for; getUI
     * compares it with the data store to decide whether to rebuild.
     */
    private boolean lastTimeIsExecuteOnServer;

    /**
     * Instantiates a new importer step three.
     *
     * @param modelThree the model
     * @param dataStore the data store
     * @param workbenchManager the workbench manager
     */
    ImporterStepThree(final ImporterModel modelThree, final ImporterData dataStore, final WorkbenchManager workbenchManager) {
        // The same model is kept in the field below, so commit can set its commitable flag and the
        // selection listener can fire changes on it.
        super(modelThree);
        this.model = modelThree;
        this.dataStore = dataStore;
        this.manager = workbenchManager;
    }

    /** {@inheritDoc} */
    public boolean commit() {
        // Stores the current choices before checking the selection, so the data store is up to
        // date whether or not the step can be committed.
        storeData();
        if (fileSelector.getSelectedFiles().isEmpty()) {
            model.setCommitable(false);
            return false;
        } else {
            model.setCommitable(true);
            return true;
        }
    }

    /**
     * Copies the stored state back into widgets that already exist; it expects getUI to have built
     * them first.
     */
    public void updateUI() {
        // Finishing is turned off each time this step is shown, so finishing is only enabled again
        // by code outside this method.
        dataStore.setCanFinish(false);
        this.pluginComboBox.setEnabled(this.dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL);
        final int importerIndex = this.dataStore.getImporterIndex();
        // A stored index outside the combo range, such as 5 when only 3 importers are listed, is
        // ignored and the current combo selection is kept.
        if (importerIndex >= 0 && importerIndex < this.pluginComboBox.getModel().getSize()) {
            this.pluginComboBox.setSelectedIndex(importerIndex);
        }
        switch (this.dataStore.getImportType()) {
        case MANUAL:
            this.chooseManual.setSelected(true);
            break;
        case EXTERNAL:
            this.chooseExternal.setSelected(true);
            break;
        default:
            this.chooseAuto.setSelected(true);
            break;
        }
        this.flipper.setOpen(this.dataStore.getOptionOpen());
    }

    /** {@inheritDoc} */
    public JComponent getUI() {
        // The panel is rebuilt when it was never built, after cleanup, or when the
        // execute-on-server flag changed since the last build. Server and local mode list
        // different importers and file locations.
        if (this.stepPanel == null || this.lastTimeIsExecuteOnServer != this.dataStore.isExecuteOnServer()) {
            this.lastTimeIsExecuteOnServer = this.dataStore.isExecuteOnServer();
            // The flag was updated on the line above, so getPlugins no longer sees a mode change;
            // clearing the cached list here is what makes it reload the importers for the new
            // mode.
            this.plugins = null;
            this.stepPanel = new ClcWizardStepLayout();
            this.stepPanel.setLayout(new BorderLayout());

            this.chooseAuto = new JRadioButton("Automatic import");
            this.chooseManual = new JRadioButton("Force import as type:");
            this.chooseExternal = new JRadioButton("Force import as external file(s)");
            this.browserPanel = new JPanel();
            this.browserPanel.setLayout(new BorderLayout());
            this.browserPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
            final JPanel importerPanel = new JPanel();
            importerPanel.setLayout(new BorderLayout());
            importerPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));

            // The available importers
            final ButtonGroup importTypeChooser = new ButtonGroup();
            importTypeChooser.add(this.chooseAuto);
            importTypeChooser.add(this.chooseManual);
            importTypeChooser.add(this.chooseExternal);
            final List<ClcFileFilter> filters = new ArrayList<ClcFileFilter>();
            // The combo entries follow getPlugins order one for one, so a combo index is also an
            // index into that list when storeData looks up the chosen importer.
            for (final ImportPlugin importPlugin : getPlugins()) {
                filters.add(importPlugin.getImportFormat());
            }

            this.pluginComboBox = new JComboBox<ClcFileFilter>(filters.toArray(new ClcFileFilter[filters.size()]));
            // One listener is shared by all three radio buttons, so the combo box is enabled only
            // while "Force import as type" is selected.
            final ActionListener actionListener = new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent arg0) {
                    ImporterStepThree.this.pluginComboBox.setEnabled(ImporterStepThree.this.chooseManual.isSelected());
                }
            };
            if (this.dataStore.getImportType() == ImporterData.IMPORTTYPE.EXTERNAL) {
                this.chooseExternal.setSelected(true);
            } else if (this.dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL) {
                this.chooseManual.setSelected(true);
                final int importerIndex = this.dataStore.getImporterIndex();
                if (importerIndex >= 0 && importerIndex < this.pluginComboBox.getModel().getSize()) {
                    this.pluginComboBox.setSelectedIndex(importerIndex);
                }
            } else {
                this.chooseAuto.setSelected(true);
            }
            this.chooseAuto.addActionListener(actionListener);
            this.chooseManual.addActionListener(actionListener);
            this.chooseExternal.addActionListener(actionListener);
            this.pluginComboBox.setEnabled(this.dataStore.getImportType() == ImporterData.IMPORTTYPE.MANUAL);

            final JPanel bottomPanel = new JPanel();
            bottomPanel.setBorder(BorderFactory.createTitledBorder(""));

            bottomPanel.setLayout(new GridBagLayout());
            // The three options sit in a column of GridBag rows 0 to 2, and the combo box sits
            // beside the manual option in column 1. The external option spans both columns.
            bottomPanel.add(this.chooseAuto, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 10), 0, 0));
            bottomPanel.add(this.chooseManual, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
            bottomPanel.add(this.pluginComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
            bottomPanel.add(this.chooseExternal, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 10), 0, 0));

            this.flipper = new FlippingTitleComponent("Options", bottomPanel, 2, true, this.optionsFlipped);
            importerPanel.add(this.flipper, BorderLayout.SOUTH);
            // The options panel always starts open here; updateUI later applies the stored open
            // state.
            this.flipper.setOpen(true);
            this.stepPanel.add(this.browserPanel, BorderLayout.CENTER);
            this.stepPanel.add(importerPanel, BorderLayout.SOUTH);

            // Build the file browser and initialize it from the DataStore
            setBrowser();
        }

        return this.stepPanel;
    }

    @Override
    public void cleanup() {
        // Dropping the panel makes the next getUI build a fresh one.
        this.stepPanel = null;
        super.cleanup();
    }

    /**
     * Gives the file selector its format filters, sorted by the filters' natural order. This list
     * is separate from the combo box list, and unlike getPlugins it adds no FASTA importers.
     */
    private List<ClcFileFilter> getFileFilters() {
        final List<ImportPlugin> plugins;
        if (this.dataStore.isExecuteOnServer()) {
            plugins = ServerImportExecuterManager.getExecuter().getImportPlugins(this.manager);
        } else {
            plugins = this.manager.getImportPluginManager().withoutHiddenImporters().getAllImportPlugins(this.manager);
        }

        final List<ClcFileFilter> result = plugins.stream().map(ImportPlugin::getImportFormat).sorted().collect(Collectors.toList());
        return result;
    }

    /**
     * Gets the plugins.
     *
     * @return the plugins
     */
    private List<ImportPlugin> getPlugins() {
        // Reloads when no list is cached or the mode changed; otherwise it returns the cached
        // list, so combo indexes stay valid between calls.
        if (this.plugins == null || this.lastTimeIsExecuteOnServer != this.dataStore.isExecuteOnServer()) {
            List<ImportPlugin> result = new ArrayList<>();
            if (this.dataStore.isExecuteOnServer()) {
                result.addAll(ServerImportExecuterManager.getExecuter().getImportPlugins(this.manager));
            } else {
                final List<ImportPlugin> importPlugins = this.manager.getImportPluginManager().withoutHiddenImporters().getAllImportPlugins(this.manager);
                // In local mode the manager's list is used directly and the two FASTA importers
                // are appended to it. Server mode adds only the importers reported by the server
                // executer.
                result = importPlugins;
                // add FASTA importers
                result.add(getFastaNucImportPlugin());
                result.add(getFastaProtImportPlugin());
            }

            // Sorting by format description fixes the order used for both the combo entries and
            // the index lookup in storeData.
            Collections.sort(result, new Comparator<ImportPlugin>() {
                @Override
                public int compare(final ImportPlugin o1, final ImportPlugin o2) {
                    return o1.getImportFormat().getDescription().compareTo(o2.getImportFormat().getDescription());

                }
            });

            this.plugins = result;
        }
        return this.plugins;
    }

    /**
     * Sets the browser.
     */
    private void setBrowser() {
        // Clears any earlier selector view, so this method can rebuild the browser without
        // stacking a second view.
        this.browserPanel.removeAll();
        final boolean executeOnServer = this.dataStore.isExecuteOnServer();

        final List<ClcFileFilter> fileFilters = getFileFilters();
        final FileSelectorFactory.BrowserFilterBuilder browserFilter = FileSelectorFactory.createFilter().withFileFilters(fileFilters);

        if (executeOnServer) {
            final ServerInformation si = LoginManagerImpl.getManager().getServerInformation();
            // Local disks are offered in server mode only when binary upload is allowed, or when
            // no server information is available. Server and cloud locations are always offered in
            // server mode.
            final boolean uploadAllowed = si == null || si.isBinaryUploadAllowed();
            browserFilter.includeLocalLocations(uploadAllowed).includeServerLocations(true).includeCloudLocations(true).withFilesAndFoldersSelectable();
        } else {
            browserFilter.includeLocalLocations(true).includeCloudLocations(true).includeServerLocations(false).withFilesAndFoldersSelectable();
        }

        this.fileSelector = browserFilter.createFileSelector();
        // The same listener instance is reused, so each selector built here gets one shared
        // callback.
        this.fileSelector.addSelectionChangedListener(getSelectionChangedListener());
        // Initialize from the datastore
        if (this.dataStore.isRemoteFiles()) {
            // Stored remote selections are restored as server URLs with the flag set to true.
            // Local selections are restored below with the flag set to false.
            this.fileSelector.setSelectedFiles(this.dataStore.getServerFiles(), true);
        } else {
            Stream<File> localFileStream = Arrays.stream(this.dataStore.getLocalFiles());
            if (executeOnServer) {
                // When executing on the server, stored directories are dropped and only plain
                // files are restored, matching the directory removal in storeData.
                localFileStream = localFileStream.filter(File::isFile); //Filter directories
            }
            final List<ClcUrlBean> selectedFiles = localFileStream.map(file -> this.parameterFactory.createClcUrl(file, true)).collect(Collectors.toList());
            this.fileSelector.setSelectedFiles(selectedFiles, false);
        }
        this.browserPanel.add(this.fileSelector.getView(), BorderLayout.CENTER);
    }

    /**
     * Gets the selection changed listener.
     *
     * @return the selection changed listener
     */
    private FileSelectionChangedListener getSelectionChangedListener() {
        if (this.selectionChangedListener == null) {
            // Created once on first use. Each selection change stores the data, updates the
            // commitable flag and then notifies the model.
            this.selectionChangedListener = () -> {
                commit();
                this.model.fireModelChanged();
            };
        }
        return this.selectionChangedListener;
    }

    @Override
    public void storeData() {
        // Only the open state is written first; the radio and file choices follow.
        this.dataStore.setOptionsOpen(this.flipper.isOpen());

        if (this.chooseManual.isSelected()) {
            this.dataStore.setImportType(ImporterData.IMPORTTYPE.MANUAL);
            // The index is stored even when nothing is selected, in which case the combo box gives
            // -1. updateUI and getUI skip a negative index when restoring.
            this.dataStore.setImporterIndex(this.pluginComboBox.getSelectedIndex());
            if (this.pluginComboBox.isEnabled() && this.pluginComboBox.getSelectedItem() != null) {
                // The importer is looked up by combo index in getPlugins order, which relies on
                // the combo box having been filled from that same list.
                this.dataStore.setImporter(getPlugins().get(this.pluginComboBox.getSelectedIndex()));
            }
        } else if (this.chooseExternal.isSelected()) {
            this.dataStore.setImportType(ImporterData.IMPORTTYPE.EXTERNAL);
        } else {
            this.dataStore.setImportType(ImporterData.IMPORTTYPE.AUTO);
        }
        final List<ClcUrlBean> selectedFiles = this.fileSelector.getSelectedFiles();
        if (!selectedFiles.isEmpty()) {
            try {
                // Only the first selected entry decides whether the whole selection is stored as
                // local files or as remote server files.
                final boolean localFiles = ((Object) ClcUrlFactory.createClcUrl(selectedFiles.get(0).getUrl()) instanceof ClcLocalFileUrl);
                this.dataStore.setRemoteFiles(!localFiles);
                if (localFiles) {
                    final List<File> files = new ArrayList<>();

                    final List<ClcUrlBean> selectedFilesFiltered = new ArrayList<>(selectedFiles);
                    // The loop walks the full original list while removing entries from a copy, so
                    // removals do not shift the indexes being read.
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        final ClcUrlBean selectedFile =selectedFiles.get(i);
                        final File localFile = ClcUrlFactory.getFileFrom((ClcLocalFileUrl) (Object) ClcUrlFactory.createClcUrl(selectedFile.getUrl()));
                        // Directories are removed only when executing on the server; in local mode
                        // they are kept as files to import.
                        if (localFile.isDirectory() && this.dataStore.isExecuteOnServer()) {
                            selectedFilesFiltered.remove(selectedFile);
                        } else {
                            files.add(localFile);
                        }
                    }
                     // The selector is reset only when something was removed. For example, 3
                     // selected entries with one folder in server mode give a list of 2, so the
                     // selector is narrowed to those 2 files.
                     if(selectedFiles.size() != selectedFilesFiltered.size()) {
                         this.fileSelector.setSelectedFiles(selectedFilesFiltered, false);
                     }
                    // Local and remote storage are kept exclusive: setting the local files clears
                    // the server list, and the branch below does the reverse.
                    this.dataStore.setLocalFiles(files.toArray(new File[0]));
                    this.dataStore.setServerFiles(new ArrayList<>());
                } else {
                    this.dataStore.setLocalFiles(new File[0]);
                    this.dataStore.setServerFiles(selectedFiles);
                }
            } catch (final InvalidClcUrlException e) {
                // A selected URL that cannot be parsed is reported as an unchecked
                // IllegalStateException, which the callers here do not catch.
                throw new IllegalStateException("Invalid File", e);
            }
        }
    }

    /**
     * Gets the fasta protein import plugin.
     * Creates a new one if one is not already set. Initiates the plugin when creating it.
     *
     * @return  The fasta protein import plugin
     */
    private ImportPlugin getFastaProtImportPlugin() {
        // Created and initialised with the workbench manager only on first use. Later calls,
        // including plugin reloads after a mode change, get the same instance.
        if (this.fastaProtImportPlugin == null) {
            this.fastaProtImportPlugin = new FastaProteinImportPlugin();
            this.fastaProtImportPlugin.init(this.manager);
        }
        return this.fastaProtImportPlugin;
    }

    /**
     * Gets the fasta nucleotide import plugin.
     * Creates a new one if one is not already set. Initiates the plugin when creating it.
     *
     * @return  The fasta nucleotide import plugin
     */
    private ImportPlugin getFastaNucImportPlugin() {
        // Works the same way as the protein getter: one lazily created instance, initialised once
        // with the workbench manager.
        if (this.fastaNucImportPlugin == null) {
            this.fastaNucImportPlugin = new FastaNucleotideImportPlugin();
            this.fastaNucImportPlugin.init(this.manager);
        }
        return this.fastaNucImportPlugin;
    }
}
