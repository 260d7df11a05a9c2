/*
 * Offers consensus-sequence extraction from one read mapping or BLAST result as a menu action.
 * Wizard steps, the save step, the name and the icon all come from a
 * ConsensusSequenceExtractionSupport instance kept in stepProvider. The restrictor lets the user
 * add only one object. It then rejects a BLAST output or list that the support class reports as
 * unsupported, and shows a warning. createAlgo supplies an ExtractConsensusSequenceAlgo, and
 * getLogHistoryEntry writes its parameters into the history.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;

public class ExtractConsensusSequenceAction extends RemoteAlgoAction {
    private static final long serialVersionUID = 3390298475370849809L;
    public static final String ACTION_KEY = "extract_consensus_sequence_action";
    public static final String PLUGIN_GROUP = "free";

    /**
     * An anonymous subclass with no overrides; it is kept per action so getFirstStep,
     * getAlgoSaveWizardStepModel and getName all delegate to the same object.
     */
    private final ConsensusSequenceExtractionSupport stepProvider = new ConsensusSequenceExtractionSupport() {};

    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel model) {
        return stepProvider.createWizardStep(parameters, model);
    }

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
        return stepProvider.createSaveStep(parameters, getManager());
    }

    @Override
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.NGS_BASIC_ACTIONGROUP_KEY).addAction(this);
    }

    /**
     * Adding is limited by canAddObject, and verifySelection then decides whether the final
     * selection can be used.
     */
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        return new MultiSelectClassRestrictor(new Class[] {SequenceMappingObject.class},
                "Select a read mapping or BLAST result") {
            @Override
            public boolean canAddObject(ClcObject[] list, ClcObject object) {
                // An object is accepted only while the list is empty, so the user can add at most
                // one object.
                return list.length == 0;
            }

            public boolean verifySelection(ClcObject[] listOfObjects) {
                // A selection is valid only with exactly one object; an empty selection fails here
                // without a warning.
                boolean result = listOfObjects.length == 1;
                if (result) {
                    // A single BlastOutput is tested with isSupportedOutput and a BlastOutputList
                    // with isSupportedList. Both failures give the same warning about query and
                    // hit types.
                    if ((listOfObjects[0] instanceof BlastOutput)
                            && !ConsensusSequenceExtractionSupport.isSupportedOutput((BlastOutput)listOfObjects[0])) {
                        result = false;
                        warningReceptor.showAddingWarning("Unable to process Blast results where query and hits are not of the same type.");

                    } else if ((listOfObjects[0] instanceof BlastOutputList)
                            && !ConsensusSequenceExtractionSupport.isSupportedList((BlastOutputList)listOfObjects[0])) {
                        result = false;
                        warningReceptor.showAddingWarning("Unable to process Blast results where query and hits are not of the same type.");
                    }
                }
                return result;
            }
        };
    }

    @Override
    protected ClcIcon createIcon() {
        return ConsensusSequenceExtractionSupport.createIcon();
    }

    public Algo createAlgo() {
        return new ExtractConsensusSequenceAlgo(getManager());
    }

    @Override
    public String getHelpID() {
        return "ExtractConsensus";
    }

    public String getToolTip() {
        return "Extract a consensus sequence for all kinds of read mappings, including those generated from de novo assembly, as from a BLAST result";
    }

    public String getClassKey() {
        return ACTION_KEY;
    }

    public int getPreferredMenuLocation() {
        return 90;
    }

    public String getName() {
        return stepProvider.getName();
    }

    /**
     * Builds the standard entry with the referred objects, then lets the parameter interpreter add
     * the parameters that apply, using the manager.
     */
    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        final ExtractConsensusSequenceParameterInterpreter parameters =
                new ExtractConsensusSequenceParameterInterpreter(algo.getParameters());
        parameters.enrichHistoryEntryWithRelevantParameters(historyEntry, getManager(), null);
        return historyEntry;
    }

}
