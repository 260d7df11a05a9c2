/*
 * Wraps one export plugin as a workbench algorithm action: it builds the export wizard, limits
 * which selected objects may be exported, and creates the algorithm that runs the export.
 * getFirstStep puts the user-facing steps in front of a final folder-selection step. Those steps
 * are an optional column-selection step and a parameter step holding basic options, extra keys and
 * a file-name widget with preview fields. The wizard state and export parameters made there are
 * kept in fields and read later by enablement callbacks, addExtraKeys and the save step, so
 * getFirstStep must run before any of them is used. createAlgo tries to give each run its own
 * initialized copy of the plugin.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExporter;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.GuidedTextInputComponent;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.fileselector.BrowserFilter;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorFactory;
import com.zalvevio.api.free.gui.components.fileselector.MultiSourceFileSelector;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.base.algo.export.ExportAlgo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Algo action for export tasks
 */
public class ExportAlgoAction extends RemoteAlgoAction {

    /**
     * Key used for properties and other registers concerning this class
     */
    public static final String BASE_ACTION_CLASS_KEY = "com.zalvevio.genomics.actions.export.ExportAlgoAction$";

    private static final long serialVersionUID = 1L;
    /**
     * The wrapped plugin; names, help IDs, file formats and every can-export check are delegated
     * to it.
     */
    private final ExportPlugin exporter;
    /**
     * Set in getFirstStep and shared by the enablement callbacks, addExtraKeys and the file-name
     * widget, so they see the same key objects the wizard edits.
     */
    private ExportAlgoParameters exportParameters;
    private SaveInExportFolderStep algoSaveStep;
    /**
     * Set in getFirstStep before addExtraKeys is called, which relies on it when building its
     * constraint.
     */
    private WizardState wizardState;

    public ExportAlgoAction(ExportPlugin exporter) {
        this.exporter = exporter;
    }

    @Override
    public String getToolTip() {
        return exporter.getDescription();
    }

    @Override
    public String getClassKey() {
        // Prefixes the plugin's own key with BASE_ACTION_CLASS_KEY, so each plugin yields a
        // distinct action key.
        return getClassKey(exporter.getClassKey());
    }

    /**
     * Gets the new classKey
     */
    public static String getClassKey(String exporterClassKey) {
        return BASE_ACTION_CLASS_KEY + exporterClassKey;
    }

    @Override
    protected String getHelpPropertyID() {
        // Falls back to the "Data_export" help entry when the plugin supplies no help ID.
        return exporter.getHelpID().orElse("Data_export");
    }

    @Override
    public String getHelpSetName() {
        return exporter.getHelpSetName().orElse(super.getHelpSetName());
    }

    private Editor getCurrentEditor() {
        return getManager().getEditorManager().getCurrentEditor();
    }


    /**
     * Overridden with an empty body, so nothing is added to an action group from this method.
     */
    @Override
    protected void addToActionGroup() {
    }

    @Override
    public Algo createAlgo() {
        // Starts with the shared plugin so that, if the reflective copy below fails, the export
        // still runs with the original instance after the failure is logged.
        ExportPlugin newExporter = exporter;
        try {
            // The copy needs a declared no-argument constructor and is initialized with the
            // original's application context.
            newExporter = exporter.getClass().getDeclaredConstructor().newInstance();
            newExporter.init(exporter.getApplicationContext());
        } catch (Exception e) {
            ClcLogger.getLogger(ClcLogger.Algo, "Failed to make a copy of the exporter " + newExporter.getName() + ". "
                    + "This could potentially introduce race conditions."
                    + " Please rewrite the exporter with a public "
                    + "constructor."
                    + " Error message was: " + e.getMessage());
        }
        return new ExportAlgo(super.getManager(), newExporter);
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/export");
    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
        // Created first because the wizard builder takes it as the step that follows the built
        // steps; its file key and state are filled in below, once the parameter step exists.
        algoSaveStep = new SaveInExportFolderStep(parameters);

        WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();

        WizardBuilder psBuilder = WizardFacade.getInstance().createWizardBuilder(parameters, algoSaveStep, new String[]{"outputdst"});

        if (exporter instanceof ColumnSelectableExporter) {

            // The column step is prepended before the parameter step is, so the parameter step
            // ends up ahead of it and the column step runs just before folder selection.
            psBuilder.prependPreBuiltStep(new SelectColumnsBranchingStep(parameters, (ColumnSelectableExporter) exporter, algoSaveStep, getCurrentEditor(), () -> isWorkbenchExecutionEnvironment()));
        }

        WizardStepBuilder wizardStepBuilder = psBuilder.prependStep("parameter_step", "Specify export parameters");
        wizardState = wizardStepBuilder.getState();

        // The plugin reads its parameter view from the wizard state's parameters, so the widgets,
        // the save step and the callbacks all work on the same keys.
        exportParameters = exporter.getParameters(wizardState.getParameters());
        algoSaveStep.setFileKey(exportParameters.outputDestination);
        algoSaveStep.setWizardState(wizardState);
        String[] fileExtensions = getFileExtensions(exporter);
        List<Key<?>> extraKeysBeforeBasic = exportParameters.getExtraKeysBeforeBasicParameters();
        if (extraKeysBeforeBasic.size() > 0) {
            addExtraKeys(extraKeysBeforeBasic, wizardStepBuilder, wcf);
        }
        WizardGroupBuilder basicGroup = wizardStepBuilder.appendGroup("Basic export parameters");
        if (exportParameters.oneFile != null) {
            // The one-file option is enabled only while the plugin can export the classes of all
            // selected objects together. When it cannot, the value is also forced to false so a
            // disabled checkbox cannot keep a true setting. Models other than a select-objects
            // model leave it enabled.
            WizardState oneFileEnabledState = wizardState.enabledWhen(new Source<Boolean>() {
                @Override
                public Boolean get() {
                    boolean result = true;

                    ClcWizardModel model = wizardState.getStepModel().getModel();
                    if (model instanceof AlgoAction.SelectObjectsWizardModel) {
                        ClcObject[] objects = ((AlgoAction.SelectObjectsWizardModel) model).getSelectedObjects();
                        Class<?>[] objectClasses = new Class[objects.length];
                        for (int i = 0; i < objects.length; i++) {
                            objectClasses[i] = objects[i].getClass();
                        }
                        result = exporter.canExport(objectClasses);
                    }
                    if (!result) {
                        exportParameters.oneFile.put(false);
                    }
                    return result;
                }
            });
            basicGroup.appendWidget(wcf.widget(oneFileEnabledState, (Key) exportParameters.oneFile));
        }
        // The compression choice is offered unless the first extension is "zip": {"zip"} hides it,
        // while {} or {"csv"} shows it.
        if (fileExtensions.length == 0 || !"zip".equals(fileExtensions[0])) {
            basicGroup.appendWidget(wcf.widget(wizardState, exportParameters.compression));
        }
        if (exporter instanceof ColumnSelectableExporter) {
            //The "allColumns" Boolean key
            final Key<Boolean> key = (Key) ((ColumnSelectableExporter) exporter).getParameters(wizardState.getParameters()).exportAllColumns;
            // Enables the all-columns checkbox only if every selected object supports column
            // selection; at the first one that does not, all-columns is forced to true and the box
            // is disabled. An empty selection keeps it enabled.
            Predicate<ClcObject[]> p = new Predicate<ClcObject[]>() {
                @Override
                public boolean isSatisfiedBy(ClcObject[] t) {
                    for (ClcObject input : t) {
                        if (!((ColumnSelectableExporter) exporter).supportsColumnSelection(input)) {
                            key.put(true);
                            return false;
                        }
                    }
                    return true;
                }
            };
            WizardWidget w = wcf.widget(wizardState.enabledWhen(p), key);
            basicGroup.appendWidget(w);
        }
        List<Key<?>> extraKeysAfter = exportParameters.getExtraKeysAfterBasicParameters();
        if (extraKeysAfter.size() > 0) {
            addExtraKeys(extraKeysAfter, wizardStepBuilder, wcf);
        }
        WizardGroupBuilder filenameGroup = wizardStepBuilder.appendGroup("File name");
        // The current user name is handed over so the preview can fill it into the file-name
        // pattern.
        filenameGroup.appendWidget(new StringKeyWithHelp(wizardState, exporter, exportParameters, fileExtensions, exporter.getApplicationContext().getUserContext().getUsername()));
        if (!exportParameters.getExtraStepsKeysBeforeBasicParametersStep().isEmpty()) {
            // Extra whole steps are prepended to the builder after everything else, so they come
            // first in the wizard.
            psBuilder.prepend(WizardFacade.getInstance().createDefaultWizardPrepender(exportParameters.createKeyChecker(getManager()), exportParameters.getExtraStepsKeysBeforeBasicParametersStep()), wcf);
        }
        return psBuilder.getFirstStep();
    }

    /**
     * Splits the keys into parameter-group trees and appends one section per root node holding all
     * its keys recursively. It then adds a step constraint built from one key checker over the
     * same keys. It needs the wizardState field to be set already.
     */
    private void addExtraKeys(List<Key<?>> extraKeys, WizardStepBuilder wizardStepBuilder, WizardContentsFactory wcf) {
        KeyChecker extraKeysKeyChecker = exportParameters.createKeyChecker(getManager());
        List<ParameterGroupForest.ParameterGroupNode> parameterGroupNodes = ParameterGroupForest.buildFull(extraKeys);
        WizardFacade wizardFacade = WizardFacade.getInstance();
        for (ParameterGroupForest.ParameterGroupNode parameterGroupNode : parameterGroupNodes) {
            WizardStepAppender stepAppender = wizardFacade.createDefaultStepAppender(extraKeysKeyChecker, parameterGroupNode.getKeysRecursive());
            wizardStepBuilder.append(stepAppender, wcf);
        }
        wizardStepBuilder.addConstraint(wcf.constraints(wizardState).asSpecified(extraKeysKeyChecker, extraKeys));
    }


    /**
     * Multi-output plugins get every extension of their format; single-output plugins get exactly
     * one entry, the extension at the plugin's index, or "" if the format has none or the index is
     * too large. For example, with {"csv","txt"}, index 1 gives {"txt"} and index 2 gives {""}.
     */
    private static final String[] getFileExtensions(ExportPlugin exportPlugin) {
        ClcFileFilter exportFormat = exportPlugin.getExportFormat();
        String[] fileExtensions;
        if (exportPlugin.generatesMultipleOutputs()) {
            fileExtensions = exportFormat.getFileExtension();
        } else {
            String extension = "";
            int fileExtensionsCount = exportPlugin.getExportFormat().getFileExtension().length;
            if (fileExtensionsCount > 0 && exportPlugin.getExportFileExtensionIndex() < fileExtensionsCount) {
                extension = exportFormat.getFileExtension()[exportPlugin.getExportFileExtensionIndex()];
            }
            fileExtensions = new String[]{extension};
        }
        return fileExtensions;
    }

    /**
     * Limits selection to the type of the plugin's default input channel. A candidate is then
     * accepted if the plugin can export its class alone, or else if it can export the current
     * selection with the candidate appended.
     */
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        InputChannel<?> channel = exporter.canExport().createDefaultInputChannel();

        MultiSelectClassRestrictor restrictor = new MultiSelectClassRestrictor(new Class[]{channel.getType()}, "Select " + channel.getName()) {
                    @Override
					public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
						boolean result = super.canAddObject(currentSelectedObjects, candidateObject);

						// A rejection by the class check returns quietly; only a rejection by the
						// plugin's own check shows a warning.
						if (!result) {
							return false;
						}
						result = exporter.canExport(new Class[]{candidateObject.getClass()});
						if (!result) {
                            Class<?>[] objectClasses = new Class[currentSelectedObjects.length + 1];
                            for (int i = 0; i < currentSelectedObjects.length; i++) {
                                objectClasses[i] = currentSelectedObjects[i].getClass();
                            }
                            objectClasses[currentSelectedObjects.length] = candidateObject.getClass();
                            result = exporter.canExport(objectClasses);
                        }
                        if (!result) {
                            warningReceptor.showAddingWarning("The selected element of type " + candidateObject.getTypeName() + " cannot be exported.");
                        }


                        return result;
                    }
                };
        return restrictor;
    }


    @Override
    public String getName() {
        // Strips a trailing "exporter" in any case, so a plugin named "CSV Exporter" becomes
        // "Export CSV " with its space kept.
        return "Export " + exporter.getName().replaceAll("(?i)exporter$", "");
    }

    /**
     * Final wizard step where the user picks one output folder, which is written straight into the
     * export parameters' file key. setFileKey and setWizardState must be called before
     * isCommitable or getView, because both read these fields.
     */
    public class SaveInExportFolderStep extends AlgoWizardStepModel {

        private ClcWizardStepView view = null;

        private WizardState wizardState;
        private FileKey file;

        /**
         * Constructor. Creates the step.
         *
         * @param parameters The parameter to bind to the new step.
         */
        public SaveInExportFolderStep(AlgoParameters parameters) {
            super(parameters, null);
        }

        public void setWizardState(WizardState wizardState) {
            this.wizardState = wizardState;
        }

        public void setFileKey(FileKey file) {
            this.file = file;
        }


        @Override
        public String getShortDescription() {
            return "Select output folder";
        }

        @Override
        public final String getUniqueStepID() {
            return "save_in_export_folder_step";
        }

        @Override
        public String getDescription() {
            return "Select output folder";
        }

        @Override
        public boolean isCommitable() {
            try {
                // The step can finish once a folder is set; an IllegalArgumentException while
                // reading the key counts as no folder.
                return file.get() != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public void restoreToFactory() {
        }

        @Override
        public final ClcWizardStepView getView() {
            // The view is built once on first request and reused afterwards.
            if (view == null) {
                view = new ClcWizardStepView(this) {
                    @Override
                    public final boolean commit() {
                        // Always succeeds, because the selection listener already stored the
                        // chosen folder in the key.
                        return true;
                    }

                    @Override
                    public final void updateUI() {
                        // does not match the concept of this view. Listeners react immediately when the user does something
                    }

                    @Override
                    public final JComponent getUI() {
                        // A null remote flag counts as local. Remote runs show server locations
                        // and browse in server context, while local runs show local locations;
                        // cloud locations are shown in both.
                        boolean remote = Boolean.TRUE.equals(wizardState.isRemote());

                        MultiSourceFileSelector fileSelector = FileSelectorFactory.createFilter()
                                .withOnlyFoldersSelectable()
                                .forSingleSelection()
                                .includeCloudLocations(true)
                                .includeLocalLocations(!remote)
                                .includeServerLocations(remote)
                                .executionContext(remote ? BrowserFilter.ExecutionContext.SERVER : BrowserFilter.ExecutionContext.WORKBENCH)
                                .createFileSelector();
                        if (file.get() != null) {
                            // Pre-selects a folder chosen earlier so reopening the step keeps it.
                            fileSelector.setSelectedFiles(List.of((ClcUrlBean) file.get()), true);
                        }
                        fileSelector.addSelectionChangedListener(() -> {
                            // Stores the first selected folder, or null when the selection is
                            // emptied, then fires a model change so the wizard re-checks
                            // isCommitable.
                            ClcUrlBean selected = fileSelector.getSelectedFiles().stream().findFirst().orElse(null);
                            file.put(selected);
                            SaveInExportFolderStep.this.fireModelChanged();

                        });
                        JComponent result = fileSelector.getView();
                        result.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
                        return result;
                    }
                };
            }
            return view;
        }
    }

    /**
     * Wizard widget for the file-name pattern, with one read-only preview field per output
     * extension. Each edit refreshes the previews and notifies the wizard state; only
     * updateParameters writes the pattern back to its key.
     */
    private final static class StringKeyWithHelp implements WizardWidget {

        private static final String HORIZONTAL_ELLIPSIS = "\u2026";
        private static final int MAX_EXAMPLE_NAMES_TO_GENERATE_FOR_TOOLTIP = 10;
        private final GuidedStringKey fileNamePattern;
        private final GuidedTextInputComponent widget;
        private final WizardState state;
        private final ExportPlugin exportPlugin;
        /**
         * Each pair holds a preview field and the extension it was created for, which serves as a
         * fallback when the plugin later reports fewer extensions.
         */
        private final List<Pair<JTextField, String>> exampleStrings = new ArrayList<Pair<JTextField, String>>(1);
        private final EnumKey<ExportAlgoParameters.Compression> compression;
        private final BooleanKey oneFile;
        private final String userName;

        public StringKeyWithHelp(WizardState state, ExportPlugin exportplugin, ExportAlgoParameters parameters, String[] extensions, String userName) {
            this.state = state;
            this.exportPlugin = exportplugin;
            this.fileNamePattern = parameters.fileNamePattern;
            this.compression = parameters.compression;
            this.oneFile = parameters.oneFile;
            this.widget = new GuidedTextInputComponent("", false) {
                private static final long serialVersionUID = 1L;


                @Override
                protected List<SearchGuide> getGuides() {
                    return fileNamePattern.getGuides();
                }

            };
            widget.setToolTipText(StringTools.getTooltipText(parameters.fileNamePattern.getLongDescription()));
            // One preview per extension passed in; a single-output plugin therefore gets exactly
            // one field.
            for (String extension : extensions) {
                JTextField exampleString = new JTextField();
                exampleString.setEditable(false);
                exampleStrings.add(Pair.of(exampleString, extension));
            }

            widget.addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    update();
                }

                // All three document events route here so any edit refreshes the previews and
                // tells the state the widget changed.
                private final void update() {
                    updateExampleString();
                    state.widgetChanged(StringKeyWithHelp.this);
                }
            });
            this.userName = userName;
        }

        @Override
        public void addTo(WizardWidgetContainer wwc) {
            for (Pair<JTextField, String> exampleString : exampleStrings) {
                wwc.addLabeled("Output file name", exampleString.left(), WizardWidgetContainer.Modifier.HORZ_EXPAND);
            }
            wwc.addLabeled(fileNamePattern.getShortDescription(), widget, WizardWidgetContainer.Modifier.HORZ_EXPAND);
        }

        @Override
        public void updateWidget() {
            widget.setText(fileNamePattern.get());
            widget.setEnabled(state.isEnabled());
            updateExampleString();
        }

        @Override
        public void updateParameters(WizardErrorHandler errorHandler) {
            // Copies the text as typed; no check of the pattern happens at this point.
            fileNamePattern.put(widget.getText());
        }

        @Override
        public Set<String> getParameterKeys() {
            return CreateSet.of(fileNamePattern.getUniqueKey());
        }

        /**
         * Rereads the plugin's extensions on each call and uses each pair's stored extension where
         * the new list is shorter. Under ZIP compression only the first preview is filled and the
         * rest are cleared. Filled previews get a tooltip listing up to ten names, or "No output"
         * when the text is empty. The caret goes back to 0 so the start of the name stays visible.
         */
        private void updateExampleString() {
            boolean isZip = compression.get() == ExportAlgoParameters.Compression.ZIP;
            boolean firstEntry = true;

            String[] fileExtensions = getFileExtensions(exportPlugin);

            for (int i = 0; i < exampleStrings.size(); i++) {
                Pair<JTextField, String> exampleString = exampleStrings.get(i);
                final String fileExtension = i < fileExtensions.length ? fileExtensions[i] : exampleString.right();
                if (firstEntry || !isZip) {
                    exampleString.left().setText(calculateExample(1, ", ", fileExtension));
                    if (exampleString.left().getText().length() > 0) {
                        exampleString.left().setToolTipText("<html>" + calculateExample(MAX_EXAMPLE_NAMES_TO_GENERATE_FOR_TOOLTIP, "<br>", fileExtension) + "</html>");

                    } else {
                        exampleString.left().setToolTipText("No output");
                    }
                } else {
                    exampleString.left().setText("");
                }
                exampleString.left().setCaretPosition(0);
                firstEntry = false;

            }

        }

        /**
         * Builds sample names from the pattern currently typed, not the stored key. Without a
         * selection it uses "Example Element". ZIP or one-file mode uses only the first object.
         * Otherwise it uses one name per object up to the limit: 15 objects with a limit of 10
         * give names 1 to 10, then the separator and an ellipsis.
         */
        private String calculateExample(int maxNamesToGenerate, String separator, String fileExtension) {
            String pattern = widget.getText();

            boolean addDotDotDot = false;
            ClcWizardModel model = state.getStepModel().getModel();
            String[] exampleObjNames = new String[]{"Example Element"};
            if (model instanceof AlgoAction.SelectObjectsWizardModel) {

                ClcObject[] objects = ((AlgoAction.SelectObjectsWizardModel) model).getSelectedObjects();
                if (objects != null && objects.length > 0) {
                    int namesToGenerate = objects.length;
                    if ((compression.get() == ExportAlgoParameters.Compression.ZIP)
                            || (oneFile != null && oneFile.get() != null && oneFile.get())) {
                        namesToGenerate = 1;
                    } else if (namesToGenerate > maxNamesToGenerate)
                    {
                        namesToGenerate = maxNamesToGenerate;
                        addDotDotDot = true;
                    }

                    exampleObjNames = new String[namesToGenerate];
                    for (int i = 0; i < namesToGenerate; i++) {
                        exampleObjNames[i] = objects[i].getName();
                    }
                }
            }

            StringBuffer example = new StringBuffer();
            for (int i = 0; i < exampleObjNames.length; i++) {
                if (i > 0) {
                    example.append(separator);
                }
                // The counter passed on starts at 1, so the first object is number 1.
                example.append(getExampleString(pattern, exampleObjNames[i], fileExtension, i + 1));


            }
            if (addDotDotDot) {
                example.append(separator);
                example.append(HORIZONTAL_ELLIPSIS);
            }
            return example.toString();

        }

        /**
         * Fills the pattern through the same replacement the export algorithm uses, appends "."
         * and the compression extension when that extension is non-empty, and then makes the
         * result a legal name.
         */
        private String getExampleString(String input, String objName, String fileExtension, int counter) {
            String result = ExportAlgo.replaceFileNameForExport(input, userName, objName, fileExtension, counter);

            String compressionExtension = compression.get().getExtension();
            if (!compressionExtension.isEmpty()) {
                result = result + "." + compressionExtension;
            }
            return ContainerUtils.getLegalName(result, false);
        }
    }
}
