/*
 * Wizard step model for the local BLAST setup that can only be committed once a sequence database
 * has been chosen. Its reset clears the program, genetic code and database choices held on the
 * owning algorithm.
 */
package com.zalvevio.api.progene.algorithms.blast;

import com.zalvevio.api.free.algorithms.framework.Algorithm;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class LocalOnTheFlyNCBIBlastAlgorithm$2 extends AlgorithmWizardStepModel {

    public boolean isCommitable() {
        int flag = LocalOnTheFlyNCBIBlastAlgorithm.flag;
        // With a zero flag the superclass checks must pass too; a null seqDB blocks committing in
        // either case.
        if(flag == 0 && !super.isCommitable())
            return false;
        return algorithm.seqDB != null;
    }

    public void restoreToFactory() {
        algorithm.selectedProgramIndex = 0;
        algorithm.selectedDbGeneticCodeIndex = 0;
        algorithm.selectedQueryGeneticCodeIndex = 0;
        algorithm.seqDB = null;
        algorithm.recentSeqDBNucleotideCompatible = null;
        algorithm.recentSeqDBProteinCompatible = null;
        // Notifies model listeners after the reset so views pick up the cleared values.
        super.fireModelChanged();
    }

    final LocalOnTheFlyNCBIBlastAlgorithm algorithm;

    LocalOnTheFlyNCBIBlastAlgorithm$2(LocalOnTheFlyNCBIBlastAlgorithm local, Algorithm algorithm1, WorkbenchManager workbenchmanager, ClcWizardStepModel clcwizardstepmodel) {
        algorithm=local;
    	super(algorithm1, workbenchmanager, clcwizardstepmodel);
    }
}
