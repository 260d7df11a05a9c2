/*
 * Acts as the wizard step model for choosing import files and options. It can be committed only
 * after setSelectionOk(true). It also looks up the execution environment from the provider it was
 * given.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironmentProvider;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

/**
 * AlgoStepModel class for NGS Import
 */
public final class NgsImportModel extends AlgoWizardStepModel {

    private boolean selectionOk;
    /**
     * The provider is queried on every call to getExecutionEnvironment, so the result reflects the
     * environment at that moment.
     */
    private final AlgoExecutionEnvironmentProvider algoEnvProvider;


    public NgsImportModel(AlgoParameters defaultParms, ClcWizardStepModel nextStep, AlgoExecutionEnvironmentProvider algoEnvProvider) {
        super(defaultParms, nextStep);
        this.algoEnvProvider = algoEnvProvider;
        // The step starts out uncommittable until a caller reports a valid selection.
        this.selectionOk = false;
    }


    public String getShortDescription() {
        return "Import files and options";
    }


    public String getUniqueStepID() {
        return "ngs algo import options";
    }


    public boolean isSelectionOk() {
        // Both this method and isCommitable report the same flag, so they cannot disagree.
        return isCommitable();
    }


    public void setSelectionOk(boolean selectionOk) {
        this.selectionOk = selectionOk;
        // Firing the change event lets listeners re-check isCommitable after the flag changes.
        fireModelChanged();
    }


    @Override
    public boolean isCommitable() {
        return selectionOk;
    }

    public AlgoExecutionEnvironment getExecutionEnvironment() {
        return algoEnvProvider.getAlgoExecutionEnvironment();
    }
}
