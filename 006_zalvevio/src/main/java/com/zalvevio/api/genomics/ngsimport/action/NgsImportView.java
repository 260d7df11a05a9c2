/*
 * Builds the file-selection wizard step for sequencing-read import. The step shows a file browser
 * above a parameter area. That area holds a warning label, the shared read options and a panel
 * supplied by the subclass. The Swing check boxes mirror fields of the parameter interpreter taken
 * from the model: updateUI copies model values into the widgets, and commit copies them back after
 * the selected files are checked. Each selection change, check-box click and commit reruns the
 * same validation, which writes a message to the label and stores the outcome on the model. getUI
 * or getCommonParamsUI creates the widgets lazily, so updateUI and isPaired expect one of them to
 * have run first.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsPaired;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorFactory;
import com.zalvevio.api.free.gui.components.fileselector.MultiSourceFileSelector;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the standard view that is used wen doing NGS import.
 */
public abstract class NgsImportView extends ClcWizardStepView {
    /* used for model and for drawing image */
    protected ClcWizardStepLayout main;

    /**
     * Created only when the parameters are the paired variant, so it stays null otherwise; code in
     * this class reads it only behind an isPairedEnd check.
     */
    protected JCheckBox pairedEndReads;

    private JCheckBox discardSequenceNames;
    private JCheckBox discardQualityScores;

    /* the components to show */
    private JPanel interchangeableFileChooserPanel;
    /**
     * Top-level panel returned by getUI; while it is null, getUI knows the GUI has not been built.
     */
    private JPanel mainFileChooserPanel;
    /**
     * Grid-bag area under the browser that holds the warning label, the common options and the
     * subclass panels.
     */
    private JPanel mixedParameterPanel;

    private NgsImportModel model;
    private JLabel warningLabel;

    private MultiSourceFileSelector combinedFileBrowser;
    /**
     * True only while updateCommitableStateOnModel runs; in that window updateUI returns at once
     * instead of copying parameters into the widgets.
     */
    private boolean skipUpdate = false;

    /**
     * Compares by bare name and ignores the directory, so /x/reads.fq and /y/reads.fq count as one
     * entry in a set built with it.
     */
    private static final Comparator<File> BY_FILENAME = Comparator.comparing(File::getName);
    /**
     * Environment the current combinedFileBrowser was built for; each access compares it with the
     * model's environment to decide whether to rebuild the selector.
     */
    private AlgoExecutionEnvironment browserEnvironment;

    /**
     * The constructor, that will save the model.
     *
     * @param model the model that will be saved
     */
    public NgsImportView(AlgoWizardStepModel model) {
        super(model);
        // The cast assumes the step model is an NgsImportModel; any other model type throws
        // ClassCastException here.
        this.model = (NgsImportModel) model;
        // getFileFilter is abstract, so the subclass override runs here, before the subclass
        // constructor body has set its own fields.
        model.setDescription(getStepDescription());
    }

    /**
     * Gets the parameters.
     *
     * @return the parameters
     */
    protected NgsImportParamsInterpreter getParameters() {
        AlgoParameters parameters = model.getParameters();
        // The subclass decides which interpreter type wraps the parameters; isPairedEnd and the
        // paired casts depend on the type it returns.
        return getNgsInterpreter(parameters);
    }

    protected boolean isPairedEnd() {
        // Paired support comes from the interpreter's type, not from the check box; isPaired
        // combines both.
        return getParameters() instanceof NgsImportParamsPaired;
    }

    /**
     * Gets a new interpreter and casts it to a NgsImportParamsInterpreter
     * interpreter
     *
     * @param parameters the parameters
     * @return a new interpreter
     */
    protected abstract NgsImportParamsInterpreter getNgsInterpreter(
            AlgoParameters parameters);

    /*
     * (non-Javadoc)
     *
     * @see com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView#commit()
     */
    @Override
    public boolean commit() {
        // Validation runs first, so the model's selection flag and the warning label match the
        // current files before anything is written.
        updateCommitableStateOnModel();
        if (model.isSelectionOk()) {
            // doCommit always returns true, so the result comes from submitParams, which is false
            // when the subclass rejects its own inputs.
            return doCommit() ? submitParams() : false;
        }
        // With an invalid selection, nothing is written to the parameters and true is returned;
        // the warning label already shows the reason.
        return true;
    }

    /**
     * Determines if is empty file selection
     *
     * @return true, if is empty file selection
     */
    protected boolean isEmptyFileSelection() {
        return getCombinedFileBrowser().getSelectedFiles().isEmpty();
    }

    /**
     * Check if all selected files pass the filter
     *
     * @param filter the filter the selected files are checked against
     * @return true, if all selected files are accepted by the filter
     */
    protected boolean allFilesMatch(ClcFileFilter filter) {
        List<ClcUrlBean> files = getCombinedFileBrowser().getSelectedFiles();
        try {
            for (ClcUrlBean urlBean : files) {
                ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                if (!filter.accept(new File(clcUrl.getResource().toString()))) {
                    return false;
                }
            }
            // An empty selection passes, because no file is rejected.
            return true;
        } catch (InvalidClcUrlException e) {
            // One unparseable URL fails the whole check instead of skipping that file.
            return false;
        }
    }

    /**
     * Returns true only when no message was produced, and as a side effect shows or clears the
     * warning label; a null or empty selection yields the prompt to select a file.
     */
    private boolean getSelectionOkUpdateErrorLabel() {
        String errorMsg = "";
        final List<ClcUrlBean> selectedFiles = getCombinedFileBrowser().getSelectedFiles();
        if (selectedFiles != null && selectedFiles.size() != 0) {
            // Holds the selected entries as Files, deduplicated and sorted by name through
            // BY_FILENAME, before they reach the subclass validator.
            Set<File> filesSet = new TreeSet<>(BY_FILENAME);
            try {
                boolean allAreLocal = true;
                for (ClcUrlBean selectedFile : selectedFiles) {
                    ClcUrl<?> url = ClcUrlFactory.createClcUrl(selectedFile.getUrl());
                    File urlAsFile = new File(url.getResource().toString());
                    filesSet.add(urlAsFile);
                    // Stays true only if every URL seen is local; one remote file turns it false
                    // for the rest of the loop.
                    allAreLocal &= url instanceof ClcLocalFileUrl;
                    // Readability is checked only for local files. The first unreadable one sets
                    // the message and stops the loop, but the validator below still runs, and a
                    // message it returns replaces this one.
                    if (url instanceof ClcLocalFileUrl && !urlAsFile.canRead()) {
                        errorMsg = "The file " + urlAsFile.getName() + " cannot be read";
                        break;
                    }
                }
                // Passes the files in name order, the current paired and discard-quality states,
                // and whether all files are local; a null result means the subclass found nothing
                // wrong.
                final String selectionValidateMessage = validateSelectionsOk(new ArrayList<>(filesSet), isPaired(), isDiscardQuals(), allAreLocal);
                if (selectionValidateMessage != null) {
                    errorMsg = selectionValidateMessage;
                }
            } catch (InvalidClcUrlException ignored) {
            }
        } else {
            errorMsg = "Please select a file";
        }


        // An empty message means success; for example, two readable local files with a null
        // validator result clear the label and return true.
        if (errorMsg.equals("")) {
            clearWarningAndErrorLabel();
        } else {
            showWarning(errorMsg);
        }

        return errorMsg.equals("");
    }

    private void updateCommitableStateOnModel() {
        // Raises skipUpdate around the validation and the model write, so an updateUI reached in
        // between does not copy model values back over the widgets mid-check.
        skipUpdate = true;
        boolean selectionOk = getSelectionOkUpdateErrorLabel();
        model.setSelectionOk(selectionOk);
        skipUpdate = false;
    }

    private boolean doCommit() {
        List<ClcUrlBean> refs = getCombinedFileBrowser().getSelectedFiles();
        // Stores the selected URL beans as the objects to import; the return value is fixed at
        // true.
        getParameters().setImportObjects(refs);
        return true;
    }

    protected NgsImportModel getAlgoWizardStepModel() {
        return (NgsImportModel) getModel();
    }

    private boolean submitCommonParamsToModel() {
        // The paired flag exists only on the paired interpreter, so it is written only in that
        // case.
        if (isPairedEnd()) {
            ((NgsImportParamsPaired) getParameters()).pairedEndReads.put(pairedEndReads.isSelected());
        }

        // saves the two check boxes
        getParameters().discardSequenceNames.put(
                discardSequenceNames.isSelected());
        getParameters().discardQualityScores.put(
                discardQualityScores.isSelected());

        // Always true; submitParams combines it with the subclass result.
        return true;
    }

    /**
     * Gets parameters from model and updates the gui for it.
     */
    public final void updateUI() {
        // Returns early during a validation pass; see skipUpdate.
        if (skipUpdate) {
            return;
        }

        NgsImportParamsInterpreter params = getParameters();

        if (isPairedEnd()) {
            pairedEndReads.setSelected((Boolean) ((NgsImportParamsPaired) getParameters()).pairedEndReads.get());
        }

        // updates the two checkboxes
        discardSequenceNames.setSelected((Boolean) params.discardSequenceNames.get());
        // When the subclass hides quality scores, the box is also cleared. isDiscardQuals then
        // reports false to the validator, and false is later written to the parameters.
        if (showDiscardQualityScores()) {
            discardQualityScores.setVisible(true);
            discardQualityScores.setSelected((Boolean) params.discardQualityScores.get());
        } else {
            discardQualityScores.setVisible(false);
            discardQualityScores.setSelected(false);
        }

        model.setDescription(getStepDescription());
        // Subclass widgets are refreshed before the validation below, so a validator that reads
        // them sees current values.
        updateUiSpecificParams();

        // should work on all the numerous ways that this might be reached from
        getSelectionOkUpdateErrorLabel();
    }

    /**
     * Gets the part of the Gui that is common for all NGS imports.
     *
     * @return the part of the user interface with the general options
     */
    public JComponent getCommonParamsUI() {
        // Built once; later calls return the same panel, which is why its widgets can be kept as
        // fields and reused by updateUI.
        if (main == null) {
            NgsImportParamsInterpreter params = getParameters();
            main = new ClcWizardStepLayout();
            StandardLayout pairedPanel = new StandardLayout();

            // add a check box for paired end reads
            if (isPairedEnd()) {
                // Created only for paired parameters, which leaves the field null otherwise.
                pairedEndReads = new JCheckBox("Paired reads");
                pairedEndReads.setToolTipText("Data consists of paired reads");
                pairedPanel.addComp(pairedEndReads);
            }

            // checkbox for discarding sequence names
            discardSequenceNames = new JCheckBox("Discard read names");
            discardSequenceNames.setToolTipText("The names of the reads can take up a lot of disk space. Select this option to discard the read names during import.");
            pairedPanel.addComp(discardSequenceNames);

            // checkbox for discarding quality scores
            discardQualityScores = new JCheckBox("Discard quality scores");
            discardQualityScores.setToolTipText("Quality scores can take up a lot of disk space. Select this option to discard the quality scores during import.");
            pairedPanel.addComp(discardQualityScores);

            // add the paired panel
            main.addComponentGroup("General options", pairedPanel);

            // create a common action listener for the paired,
            // discardSequenceNames and discardQualityScores
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // All three boxes share this listener, which writes the common options to the
                    // parameters and revalidates the selection.
                    commonParametersChanged();
                }
            };

            if (isPairedEnd()) {

                // sets selection state and add the action listener
                pairedEndReads.setSelected((Boolean) ((NgsImportParamsPaired) getParameters()).pairedEndReads.get());
                pairedEndReads.addActionListener(listener);
            }

            // sets selection states for discardSequenceNames and
            // discardQualityScores.
            // overwrites the selection states of the checkboxes, when
            // updateUI is later called from the super class
            // also adds action listeners
            discardSequenceNames.setSelected((Boolean) params.discardSequenceNames.get());
            discardQualityScores.setSelected((Boolean) params.discardQualityScores.get());
            // Visibility comes from the subclass; updateUI later reapplies both visibility and
            // value.
            discardQualityScores.setVisible(showDiscardQualityScores());
            discardSequenceNames.addActionListener(listener);
            discardQualityScores.addActionListener(listener);
        }
        return main;
    }

    private boolean submitParams() {
        // The && short-circuits, so subclass parameters are written only after the common ones
        // report success, which submitCommonParamsToModel always does.
        return submitCommonParamsToModel() && submitSpecificParamsToModel();
    }

    /**
     * Gets the user interface for the model.
     *
     * @return the user interface for the model
     */
    public JComponent getUI() {
        // The GUI is built on the first request only; later calls reuse the same panel tree.
        if (mainFileChooserPanel == null) {
            createGui();
        }
        mainFileChooserPanel.requestFocusInWindow();
        return mainFileChooserPanel;
    }

    private void createGui() {

        // Called first so that the common widgets exist before the closing validation reads their
        // states.
        JComponent commonParmsUi = getCommonParamsUI();

        warningLabel = new JLabel();
        // The label starts hidden, so no message shows until the first validation.
        clearWarningAndErrorLabel();
        if (mainFileChooserPanel == null) {
            mainFileChooserPanel = new JPanel(new BorderLayout());
        }
        if (mixedParameterPanel == null) {
            mixedParameterPanel = new JPanel(new GridBagLayout());
        }



        // - - - - - - - - - - - - - - - - - - -
        // Sets GUI.
        //
        JComponent comp1;
        JComponent comp2;
        // With orientation support and paired parameters, the paired-read panel takes the
        // top-right cell and the subclass panel moves to a full-width row below. Otherwise the
        // subclass panel takes the top-right cell and the third row stays empty.
        if (isPairedEnd() && this instanceof NgsImportViewReadOrientation) {
            // Has orientation options
            comp1 = ((NgsImportViewReadOrientation) this).getPairedUI();
            comp2 = getSpecificUI();
        } else {
            // Does not have orientation options
            comp1 = getSpecificUI();
            comp2 = null;
        }

        // One constraints object is reused, so each block below overrides only the fields it
        // needs; for example, the weighty of 1.0 set for the common panel carries into later
        // cells.
        GridBagConstraints gbc = new GridBagConstraints();



        // Warning label
        gbc.insets = new Insets(4, 8, 4, 0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        // Row 0 spans both columns so that messages can use the full width.
        mixedParameterPanel.add(warningLabel, gbc);



        // Common panel
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weighty = 1.0;
        mixedParameterPanel.add(commonParmsUi, gbc);



        // Specific panel
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // HORIZONTAL fill with a NORTH anchor keeps the subclass panel at its preferred height,
        // pinned to the top of row 1 beside the common options.
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        if (comp1 != null) {
            mixedParameterPanel.add(comp1, gbc);
        }



        // Orientation panel
        if (comp2 != null) {
            // BOTH fill, together with the weighty carried over from the common panel, lets this
            // full-width row grow vertically.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 1.0;
            gbc.gridwidth = 2;
            mixedParameterPanel.add(comp2, gbc);
        }



        // Browser
        interchangeableFileChooserPanel = new JPanel(new BorderLayout());
        // Reading the browser here creates it for the current environment; a later environment
        // change swaps the view inside this same panel.
        interchangeableFileChooserPanel.add(getCombinedFileBrowser().getView());
        interchangeableFileChooserPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));



        // Main panel
        mainFileChooserPanel.add(interchangeableFileChooserPanel, BorderLayout.CENTER);
        mainFileChooserPanel.add(mixedParameterPanel, BorderLayout.SOUTH);
        // Validation runs once the layout is complete, so the model flag and the label are correct
        // before the user acts.
        updateCommitableStateOnModel();

    }

    private String getStepDescription() {
        // For example, a filter described as "FASTQ" gives the description "Select files of types
        // FASTQ".
        return "Select files of types " + getFileFilter().getDescription();
    }

    public boolean isDiscardSequenceNames() {
        // The box is null until the common UI is built, and false is reported in that case.
        if (discardSequenceNames != null) {
            return discardSequenceNames.isSelected();
        }
        return false;
    }

    public boolean isDiscardQuals() {
        if (discardQualityScores != null) {
            return discardQualityScores.isSelected();
        }
        return false;
    }

    public boolean isPaired() {
        // True only when the parameters support pairing and the box is ticked.
        return isPairedEnd() && pairedEndReads.isSelected();
    }

    public abstract JComponent getSpecificUI();

    public abstract boolean submitSpecificParamsToModel();

    protected abstract void updateUiSpecificParams();

    /**
     * Hook called after each selection change, right after revalidation; it does nothing by
     * default.
     */
    protected void fileSelectionChanged() {

    }

    public abstract boolean showDiscardQualityScores();

    /**
     * Returns a message to show, with newlines turned into line breaks, or null when the selection
     * is acceptable; the files arrive deduplicated by name and sorted.
     */
    public abstract String validateSelectionsOk(List<File> listOfFiles, boolean paired, boolean discardQuals,
            boolean onlyLocalFiles);

    /**
     * Used both to restrict the file selector and to build the step description.
     */
    public abstract ClcFileFilter getFileFilter();

    public void commonParametersChanged() {
        // When 'paired' is checked/unchecked, need to enable/disable orientation panels.
        submitCommonParamsToModel();
        // Parameters are written before revalidation, so a subclass that reads them sees the new
        // check-box values.
        updateCommitableStateOnModel();
    }

    /**
     * Gets the combinedFileBrowser, recreating it when the execution environment has changed
     *
     * @return the file selector for the current execution environment
     */
    private MultiSourceFileSelector getCombinedFileBrowser() {
        AlgoExecutionEnvironment executionEnvironment = model.getExecutionEnvironment();
        // The selector is rebuilt whenever the model reports a different execution environment;
        // Objects.equals makes two null environments count as equal.
        if (combinedFileBrowser == null || !Objects.equals(browserEnvironment, executionEnvironment)) {
            final MultiSourceFileSelector old = combinedFileBrowser;
            browserEnvironment = executionEnvironment;

            combinedFileBrowser = FileSelectorFactory.createFilter().forEnvironment(browserEnvironment)
                                                     .withFileFilter(getFileFilter()).createFileSelector();

            // On replacement, the old selection is copied over and the new view is swapped into
            // the existing panel; on first creation the panel is left alone, because createGui
            // adds the view itself.
            if (old != null) {

                // saves the selection
                combinedFileBrowser.setSelectedFiles(old.getSelectedFiles(), true);

                // replaces the view
                interchangeableFileChooserPanel.removeAll();
                interchangeableFileChooserPanel.add(combinedFileBrowser.getView());
                interchangeableFileChooserPanel.revalidate();
                interchangeableFileChooserPanel.repaint();
            }

            // sets the selection listener for the combinedFileBrowser
            combinedFileBrowser.addSelectionChangedListener(() -> {
                // Each new selector gets its own listener, which revalidates and then calls the
                // subclass hook.
                updateCommitableStateOnModel();
                fileSelectionChanged();
            });
        }
        return combinedFileBrowser;
    }

    private void showWarning(String warning) {
        // Newlines become HTML breaks so that multi-line messages wrap; for example, "a\nb" shows
        // as two lines.
        String htmlWarn = warning.replaceAll("\n", "<br>");
        warningLabel.setForeground(Color.red);
        warningLabel.setText("<html>" + htmlWarn + "</html>");
        warningLabel.setIcon(new DefaultClcIcon("messages/alert_or_warning_1"));
    }

    private void clearWarningAndErrorLabel() {
        // Hides the message by painting text in the background colour and using an empty icon,
        // which keeps the label's place in the layout.
        warningLabel.setForeground(warningLabel.getBackground());
        warningLabel.setText("<html></html>");
        warningLabel.setIcon(EmptyIcon.getInstance());
    }
}
