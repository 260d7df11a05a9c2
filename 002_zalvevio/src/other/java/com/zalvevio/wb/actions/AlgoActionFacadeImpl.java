/*
 * Supplies sequence-analysis actions through AlgoActionFacade. The constructor captures the shared
 * workbench's action manager, or null when there is none. Each non-alignment getter then either
 * looks up the registered action by its key constant or, without a manager, constructs a fresh
 * action object, so callers get an action with or without a workbench. The two alignment getters
 * skip this choice and delegate to the AlignmentActionFacade singleton.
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
import com.zalvevio.wb.actions.nucleotide.ReverseSequenceAction;
import com.zalvevio.wb.actions.orf.OpenReadingFramesAction;
import com.zalvevio.wb.actions.sequencestatistics.SequenceStatisticsAction;
import com.zalvevio.wb.actions.spc.SecondaryPeakCallingAction;

import java.util.List;

public class AlgoActionFacadeImpl extends AlgoActionFacade {

    public static final int UNOBFUSCATED = 0;
    /**
     * Fixed at construction, so a workbench that becomes available later is not picked up by an
     * existing instance.
     */
    private final ActionManager actionManager;

    public AlgoActionFacadeImpl() {
        // A null from getSharedInstance leaves actionManager null, which switches every
        // non-alignment getter to building its own action.
        WorkbenchManager wbManager = WorkbenchManager.getSharedInstance();
        if (wbManager == null) {
            actionManager = null;
        } else {
            actionManager = wbManager.getActionManager();
        }
    }

    @Override
    public AlgoAction getAlignmentAction() {
        return AlignmentActionFacade.getInstance().getAlignmentAction();
    }

    @Override
    public AlgoAction getAlignmentOfKnownInputAction(
            List<? extends SequenceSource> sequenceSources, 
            HistoryEntryEnricher historyEntryEnricher) {
        
        return AlignmentActionFacade.getInstance().getAlignmentOfKnownInputAction(
                sequenceSources, historyEntryEnricher);
    }

    @Override
    public AlgoAction getOpenReadingFramesAction() {
        // Declared as ClcAction, yet the manager branch already casts to AlgoAction and the return
        // casts again; an action registered under OPEN_READING_FRAMES_KEY that is not an
        // AlgoAction fails here with ClassCastException.
        ClcAction action;
        // Without a manager each call builds a new action, so two calls never return the same
        // object; with one, the result is whatever the manager holds for the key.
        if (actionManager == null) {
            action = new OpenReadingFramesAction();
        } else {
            action = (AlgoAction) actionManager.getAction(OPEN_READING_FRAMES_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getSecondaryPeakCallingAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new SecondaryPeakCallingAction();
        } else {
            action = (AlgoAction) actionManager.getAction(SECONDARY_PEAK_CALLING_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getTranslateToProteinAction() {
        ClcAction action;
        if (actionManager == null) {
            // The fallback constructs an OpenReadingFramesAction, the same class
            // getOpenReadingFramesAction builds, while the managed branch looks up the separate
            // TRANSLATE_TO_PROTEIN_KEY.
            action = new OpenReadingFramesAction();
        } else {
            action = (AlgoAction) actionManager.getAction(TRANSLATE_TO_PROTEIN_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getAssembleSequencesAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new AssembleSequencesAction();
        } else {
            action = (AlgoAction) actionManager.getAction(ASSEMBLE_SEQUENCES_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getAssembleSequencesToReferenceAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new ReferenceAssembleAction();
        } else {
            action = (AlgoAction) actionManager.getAction(REFERENCE_ASSEMBLE_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getConvertToDnaAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new ConvertToDnaAction();
        } else {
            action = (AlgoAction) actionManager.getAction(CONVERT_TO_DNA_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getConvertToRnaAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new ConvertToRnaAction();
        } else {
            action = (AlgoAction) actionManager.getAction(CONVERT_TO_RNA_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getReverseComplementAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new ReverseComplementAction();
        } else {
            action = (AlgoAction) actionManager.getAction(REVERSE_COMPLEMENT_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getReverseSequenceAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new ReverseSequenceAction();
        } else {
            action = (AlgoAction) actionManager.getAction(REVERSE_SEQUENCE_KEY);
        }
        return (AlgoAction) action;
    }

    @Override
    public AlgoAction getSequenceStatisticsAction() {
        // Typed as AlgoAction from the start, so only the manager lookup needs a cast and the
        // return has none.
        AlgoAction action;
        if (actionManager == null) {
            action = new SequenceStatisticsAction();
        } else {
            action = (AlgoAction) actionManager.getAction(SEQUENCE_STATISTICS_KEY);
        }
        return action;
    }
}
