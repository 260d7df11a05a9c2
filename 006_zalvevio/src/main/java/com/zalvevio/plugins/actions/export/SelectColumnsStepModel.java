/*
 * Holds the state of the column-selection wizard page. It records whether the page may currently
 * be committed, whether the open editor is a table, and whether execution is local. The view
 * drives the commit flag: it clears the flag while columns load and sets it again once the
 * checkboxes exist. The other two answers decide whether the "export as shown" option can be used.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExporter;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.function.BooleanSupplier;

/**
 * Wizard step model for selecting which columns to export.
 */
class SelectColumnsStepModel extends WizardStepModelBase {
    /**
     * Starts true; the view sets it false while column headers load in the background and back to
     * true when they are displayed.
     */
    private boolean isCommitable = true;
    private final Editor editor;
    /**
     * The supplier is evaluated on every call, so the answer follows the current choice of
     * execution environment.
     */
    private BooleanSupplier isLocalEnvironment;


    public SelectColumnsStepModel(AlgoParameters defaultParameters,
                                  ClcWizardStepModel nextStep, Editor editor, ColumnSelectableExporter exporter,
                                  BooleanSupplier isLocalEnvironment) {
        super(defaultParameters, nextStep, exporter);
        this.editor = editor;
        this.isLocalEnvironment = isLocalEnvironment;
    }

    public final boolean editorIsTable() {
        return (editor instanceof GeneralTableEditor);
    }

    public String getShortDescription() {
        return "Select which columns to extract";
    }

    public String getUniqueStepID() {
        return "select-columns-step";
    }

    @Override
    public boolean isCommitable() {
        return isCommitable;
    }

    public void setIsCommitable(boolean isCommitable) {
        this.isCommitable = isCommitable;
    }

    public final boolean isLocalExecutionEnvironment() {
        return isLocalEnvironment.getAsBoolean();
    }
}
