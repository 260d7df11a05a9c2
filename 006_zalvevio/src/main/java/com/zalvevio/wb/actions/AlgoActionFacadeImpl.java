/*
 * Supplies the workbench's algorithm actions through the AlgoActionFacade methods. Alignment
 * actions are delegated to the AlignmentActionFacade singleton. Every other getter returns the
 * action registered under its key in the shared WorkbenchManager's ActionManager, or a newly built
 * instance of an action class when no WorkbenchManager existed at construction. Each result is
 * cast to AlgoAction, so a registered action of another type raises ClassCastException.
 */
package com.zalvevio.wb.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;
import com.zalvevio.wb.actions.assemblesequences.AssembleSequencesAction;
import com.zalvevio.wb.actions.assemblesequences.ReferenceAssembleAction;
import com.zalvevio.wb.actions.nucleotide.ConvertToDnaAction;
import com.zalvevio.wb.actions.nucleotide.ConvertToRnaAction;
import com.zalvevio.wb.actions.nucleotide.ReverseComplementAction;
import com.zalvevio.wb.actions.orf.OpenReadingFramesAction;
import com.zalvevio.wb.actions.sequencestatistics.SequenceStatisticsAction;
import com.zalvevio.wb.actions.spc.SecondaryPeakCallingAction;

import java.util.List;

public class AlgoActionFacadeImpl extends AlgoActionFacade {

    /**
     * Captured once in the constructor. Null means no shared WorkbenchManager existed at that
     * moment, and then every non-alignment getter creates its action directly. A WorkbenchManager
     * that appears later is not picked up.
     */
    private final ActionManager actionManager;
    public AlgoActionFacadeImpl() {
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        if(manager == null) {
            actionManager = null;
        } else {
            actionManager = manager.getActionManager();
        }
    }

    /**
     * The alignment getters ignore actionManager and always delegate to
     * AlignmentActionFacade.getInstance().
     */
    @Override
    public AlgoAction getAlignmentAction() {
        return AlignmentActionFacade.getInstance().getAlignmentAction();
    }

    @Override
    public AlgoAction getAlignmentOfKnownInputAction(List<? extends SequenceSource> input, HistoryEntryEnricher historyEnricher) {
        return AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction(input, historyEnricher);
    }

    @Override
    public AlgoAction getOpenReadingFramesAction() {
        ClcAction action;
        // Without an action manager, each call builds a fresh action instance that is not shared
        // with other callers.
        if(actionManager == null) {
            action = new OpenReadingFramesAction();
        } else {
            action = actionManager.getAction(OPEN_READING_FRAMES_KEY);
        }

        // The cast throws ClassCastException if the key maps to a ClcAction that is not an
        // AlgoAction. A null from getAction passes the cast and is returned as null.
        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getSecondaryPeakCallingAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new SecondaryPeakCallingAction();
        } else {
            action = actionManager.getAction(SECONDARY_PEAK_CALLING_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getTranslateToProteinAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new OpenReadingFramesAction();
        } else {
            action = actionManager.getAction(TRANSLATE_TO_PROTEIN_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getAssembleSequencesAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new AssembleSequencesAction();
        } else {
            action = actionManager.getAction(ASSEMBLE_SEQUENCES_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getAssembleSequencesToReferenceAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new ReferenceAssembleAction();
        } else {
            action = actionManager.getAction(REFERENCE_ASSEMBLE_KEY);
        }

        return (AlgoAction)action;
        
    }

    /**
     * The conversion and reverse-complement getters follow the same lookup-or-create pattern and
     * differ only in key and fallback class.
     */
    @Override
    public AlgoAction getConvertToDnaAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new ConvertToDnaAction();
        } else {
            action = actionManager.getAction(CONVERT_TO_DNA_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getConvertToRnaAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new ConvertToRnaAction();
        } else {
            action = actionManager.getAction(CONVERT_TO_RNA_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getReverseComplementAction() {
        ClcAction action;
        if(actionManager == null) {
            action = new ReverseComplementAction();
        } else {
            action = actionManager.getAction(REVERSE_COMPLEMENT_KEY);
        }

        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getSequenceStatisticsAction() {

        // Same lookup-or-create pattern as the other getters. The cast sits inside the lookup
        // branch because the fallback is already an AlgoAction.
        AlgoAction action;
        if(actionManager == null) {
            action = new SequenceStatisticsAction();
        } else {
            action = (AlgoAction)actionManager.getAction(SEQUENCE_STATISTICS_KEY);
        }

        return action;
    }
}
