/*
 * Holds the logic shared by the toolbox and context-menu reassemble actions. Subclasses supply the
 * group registration, menu position, class key and isToolBoxAction. The wizard forks into two
 * branches: one reuses AssembleSequencesAction's parameter step, the other reuses
 * ReferenceAssembleAction's steps. A joining step picks one branch from reassembleMethod. The save
 * step and the history entry follow the same mode, so the output options and the logged parameters
 * match the chosen algorithm. Input is limited to one assembly contig with at most 10000 reads.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReassembleContigParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.ReassembleContigAlgo;

abstract class ReassembleContigAction extends AlgoAction {

    private static final long serialVersionUID = 3730713432554550117L;

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel currentWizardStepModel) {
        // Declared final because the anonymous Source below reads reassembleMethod each time a
        // branch is chosen.
        final ReassembleContigParameters reassembleParameters = new ReassembleContigParameters(parameters);
        
        WizardContentsFactory wizardContentsFactory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, currentWizardStepModel);
        
        // Two forked builders hold the alternative step sequences; the joining step below picks
        // one of them.
        WizardBuilder assembleSequencesBuilder = builder.fork();
        assembleSequencesBuilder.prepend(AssembleSequencesAction.parametersPrepender, wizardContentsFactory);
        
        WizardBuilder assembleToReferenceBuilder = builder.fork();
        assembleToReferenceBuilder.prepend(ReferenceAssembleAction.assemblyParametersPrepender, wizardContentsFactory);
        // Reference options get their own step in this branch only, filled by
        // ReferenceAssembleAction.referenceOptionsAppender.
        WizardStepBuilder step = assembleToReferenceBuilder.prependStep("reference_parameters", "Set reference parameters");
        WizardState state = step.getState();
        WizardGroupBuilder group = step.appendGroup("Reference options");
        group.append(ReferenceAssembleAction.referenceOptionsAppender, state, wizardContentsFactory);
        
        // The "assembly-method" step offers both branches and resolves the current one through the
        // Source below. The default step appender is then added after the join, using the
        // parameters' key checker and key objects.
        builder.prependJoiningStep("assembly-method", "Assembly algorithm",
                new Source<WizardBuilder>() {
                    @Override
                    public WizardBuilder get() {
                        switch (reassembleParameters.reassembleMethod.get()) {
                        case ASSEMBLE_SEQUENCES: return assembleSequencesBuilder;
                        case ASSEMBLE_SEQUENCES_TO_REFERENCE: return assembleToReferenceBuilder;
                        }
                        // The switch has no default, so Java needs a throw here; an enum constant
                        // not handled above ends up at this line.
                        throw new AssertionError("Unexpected reassemble algorithm");
                    }
                },
                assembleSequencesBuilder, assembleToReferenceBuilder
        ).append(WizardFacade.getInstance().createDefaultStepAppender(reassembleParameters.createKeyChecker(getManager()), reassembleParameters.getKeyObjects()), wizardContentsFactory);
        
        return builder.getFirstStep();
    }

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
        final ReassembleContigParameters saveParameters = new ReassembleContigParameters(parameters);
        
        WizardFacade wizardFacade = WizardFacade.getInstance();
        WizardSaveStepBuilder builder = wizardFacade.createSaveStepBuilder(parameters);
        // The save options and their at-least-one constraint are tied to a state enabled only
        // while reassembleMethod equals ASSEMBLE_SEQUENCES. The reference branch has no
        // fullContigs/consensus choice.
        WizardState state = builder.getState().enabledWhen(
                Sources.equals(ReassembleContigParameters.ReassembleContigMode.ASSEMBLE_SEQUENCES, saveParameters.reassembleMethod)
        );
        builder.append(AssembleSequencesAction.saveOptionsAppender, state, wizardFacade.getWizardContentsFactory());
        
        return builder.finish();
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final WarningReceptor warningReceptor) {
        final MultiSelectClassRestrictor classRestrictor = new MultiSelectClassRestrictor(
                new Class[] { AssemblySequenceCluster.class },
                "Select a single contig") {
            @Override
            public boolean canAddObject(ClcObject[] currentObjects, ClcObject candidate) {
                // The candidate is cast to SequenceCluster to read its read count.
                int matchCount = ((SequenceCluster) candidate).getMatchCount();
                int threshold = Math.min(10000, 10000);
                // For example, a contig with 10,001 reads is rejected with the warning, while one
                // with exactly 10,000 reaches the class check.
                if (matchCount > threshold) {
                    warningReceptor.showAddingWarning("Contigs with more than " + threshold + " reads cannot be reassembled");
                    return false;
                }
                return super.canAddObject(currentObjects, candidate);
            }
        };
        // Limits the selection to a single contig.
        classRestrictor.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
        return classRestrictor;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/reassemble");
    }

    @Override
    public String getName() {
        return "Reassemble Contig";
    }

    @Override
    public Algo createAlgo() {
        return new ReassembleContigAlgo(manager);
    }

    /**
     * ReassembleContigToolBoxAction returns true and ReassembleContigContextAction returns false.
     */
    public abstract boolean isToolBoxAction();
    
    /**
     * Final, so both subclasses share the same help page.
     */
    @Override
    protected final String getHelpPropertyID() {
        return "ReassembleContigAction";
    }

    @Override
    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        ReassembleContigParameters parameters = new ReassembleContigParameters(algo.getParameters());
        parameters.enrichHistoryEntryWithRelevantParameters(entry);
        // Method-specific parameters are added on top of the common ones; the reference variant
        // passes null as its second argument.
        switch (parameters.reassembleMethod.get()) {
        case ASSEMBLE_SEQUENCES:
            new AssembleSequencesParameters(algo.getParameters()).enrichHistoryEntryWithRelevantParameters(entry);
            break;
        case ASSEMBLE_SEQUENCES_TO_REFERENCE:
            new ReferenceAssembleParameters(algo.getParameters()).enrichHistoryEntryWithRelevantParameters(entry, null);
            break;
        }
        return entry;
    }
    
}
