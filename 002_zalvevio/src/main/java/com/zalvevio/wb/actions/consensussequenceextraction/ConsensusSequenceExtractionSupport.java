/*
 * Supplies the shared pieces of the consensus extraction action: a wizard step for low-coverage
 * and conflict options, a save step for annotation options, an icon, and checks on BLAST results.
 * createWizardStep puts one new step ahead of the given last step and fills it by calling
 * addLowCoverageWidgets and then addConflictWidgets. Each of those builds its own interpreter over
 * the step state's parameters to get the keys its widgets bind to. Sub-options are bound to
 * derived states that are enabled only for one radio choice. isSupportedList passes each entry to
 * isSupportedOutput, which matches the program name against BLAST_PROGRAMS.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.ConflictHandling;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter.PostRemovalAction;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.List;
import java.util.Map;

/*
 * Common parts of the consensus sequence extraction action and its wizard steps.
 */
public abstract class ConsensusSequenceExtractionSupport {

    public static final String ACTION_NAME = "Extract Consensus Sequence";
    /**
     * Program names accepted by isSupportedOutput. Matching uses compareTo, so it is exact and
     * case-sensitive: "BLASTN" would not match.
     */
    public static final String[] BLAST_PROGRAMS = {"blastn", "blastp", "tblastn"};
    public static final String NOT_SAME_TYPE_MESSAGE = "Unable to process Blast results where query and hits are not of the same type.";

    public String getName() {
        return ACTION_NAME;
    }

    public ClcWizardStepModel createWizardStep(
            AlgoParameters azParams,
            ClcWizardStepModel lastStep ) {

        // The builder is seeded with lastStep, so the step prepended below comes before it in the
        // chain.
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder( azParams, lastStep );

        WizardStepBuilder stepBuilder = builder.prependStep( "coverage_and_conflict_handling",
                "Handle low coverage and conflicts" );
        // The low-coverage groups are appended before the conflict group, which fixes their order
        // within the step.
        addLowCoverageWidgets( stepBuilder );
        addConflictWidgets( stepBuilder );

        // Returns the head of the chain, which is the newly prepended step rather than lastStep.
        return builder.getFirstStep();
    }

    private void addLowCoverageWidgets( WizardStepBuilder stepBuilder ) {
        WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
        WizardState parentState = stepBuilder.getState();
        // Used here for its parameter keys, which bind the widgets to the values held in
        // parentState.
        ExtractConsensusSequenceParameterInterpreter parameters =
                new ExtractConsensusSequenceParameterInterpreter(parentState.getParameters());
        stepBuilder.appendGroup( "Low coverage definition" ).appendWidget( wcf.fields( parentState ).forKey( parameters.lowCoverageThreshold ) );

        WizardGroupBuilder coverageGroup = stepBuilder.appendGroup( "Low coverage handling" );

        // One radio button per enum value, looked up by value so extra widgets can be placed
        // between them.
        Map<LowCoverageHandling, WizardWidget> handlingWidgetMap = wcf.radioButtons( parentState ).forKey( parameters.lowCoverageHandling );

        // values() lays the buttons out in declared enum order. Only the REMOVE button is followed
        // by indented sub-options.
        for ( LowCoverageHandling handling : LowCoverageHandling.values() ) {
            coverageGroup.appendWidget( handlingWidgetMap.get( handling ) );

            if ( handling == LowCoverageHandling.REMOVE ) {
                // removeState is enabled only while lowCoverageHandling equals REMOVE, so the
                // post-removal choices are inactive for any other handling.
                WizardState removeState = parentState.enabledWhen( Sources.isSame( LowCoverageHandling.REMOVE, parameters.lowCoverageHandling ) );
                coverageGroup.increaseIndent();
                Map<PostRemovalAction, WizardWidget> postRemovalMap = wcf.radioButtons( removeState ).forKey( parameters.postRemovalAction );
                for ( PostRemovalAction action: PostRemovalAction.values() ) {
                    coverageGroup.appendWidget( postRemovalMap.get( action ) );
                }
                // Restores the indent so the buttons after REMOVE line up with it again.
                coverageGroup.decreaseIndent();
            }
        }
    }

    private void addConflictWidgets( WizardStepBuilder stepBuilder ) {
        WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
        WizardState parentState = stepBuilder.getState();
        ExtractConsensusSequenceParameterInterpreter parameters =
                new ExtractConsensusSequenceParameterInterpreter(parentState.getParameters());


        WizardGroupBuilder conflictGroup = stepBuilder.appendGroup( "Conflict resolution" );
        Map<ConflictHandling, WizardWidget> handlingWidgetMap = wcf.radioButtons( parentState ).forKey( parameters.conflictHandling );

        // The buttons are appended by name rather than in a loop, VOTE first, so that the noise
        // fields can sit directly under AMBIGUITY_CODE.
        conflictGroup.appendWidget( handlingWidgetMap.get( ConflictHandling.VOTE ) );
        conflictGroup.appendWidget( handlingWidgetMap.get( ConflictHandling.AMBIGUITY_CODE ) );

        // Both noise widgets and their mandatory constraints use this state, so they are enabled
        // and required only while AMBIGUITY_CODE is selected.
        WizardState ambiguityCodeState = parentState.enabledWhen( Sources.isSame( ConflictHandling.AMBIGUITY_CODE, parameters.conflictHandling ) );
        conflictGroup.increaseIndent();

        conflictGroup.appendWidget( wcf.widget( ambiguityCodeState, parameters.ambiguityNoiseThreshold ) );
        conflictGroup.addConstraint( wcf.constraints( ambiguityCodeState ).mandatory( parameters.ambiguityNoiseThreshold ) );
        conflictGroup.appendWidget( wcf.widget( ambiguityCodeState, parameters.ambiguityNoiseMinimum) );
        conflictGroup.addConstraint( wcf.constraints( ambiguityCodeState ).mandatory( parameters.ambiguityNoiseMinimum) );

        conflictGroup.decreaseIndent();
        // A gap separates the quality-score option from the indented ambiguity settings above it.
        conflictGroup.appendUnrelated();
        // Bound to parentState rather than ambiguityCodeState, so this option stays enabled
        // whatever conflict handling is chosen.
        conflictGroup.appendWidget( wcf.widget( parentState, parameters.useQualityScore ) );

    }

    /**
     * The same checker and key list feed both the default group appender and the asSpecified
     * constraint. That way the three annotation keys shown are exactly the ones the constraint
     * checks.
     */
    public AlgoSaveWizardStepModel createSaveStep(
            AlgoParameters azAlgoParameters,
            ApplicationContext azApplicationContext ) {
        ExtractConsensusSequenceParameterInterpreter azInterpreter =
                new ExtractConsensusSequenceParameterInterpreter( azAlgoParameters );
        WizardFacade wizardFacade = WizardFacade.getInstance();
        WizardContentsFactory contentsFactory = wizardFacade.getWizardContentsFactory();

        // The checker is built from the application context and shared by the appender and the
        // constraint below.
        KeyChecker checker = azInterpreter.createKeyChecker( azApplicationContext );

        WizardSaveStepBuilder azSaveStepBuilder = wizardFacade.createSaveStepBuilder( azAlgoParameters );
        List<Key<?>> keys = CreateList.of( azInterpreter.annotateConsensusSequence,
                azInterpreter.keepAnnotationsFromConsensus,
                azInterpreter.transferAnnotationsFromReference);
        azSaveStepBuilder.append(wizardFacade.createDefaultGroupAppender( checker, keys ), azSaveStepBuilder.getState(), contentsFactory);
        azSaveStepBuilder.addConstraint( contentsFactory.constraints(
                azSaveStepBuilder.getState()).asSpecified( checker, keys ) );

        return azSaveStepBuilder.finish();
    }



    public static ClcIcon createIcon() {
        return new DefaultClcIcon( "actions/extractconsensus" );
    }


    /**
     * A null list counts as supported, and so does an empty one. Otherwise each output must pass
     * isSupportedOutput, and the first failure returns false without checking the rest.
     */
    public static boolean isSupportedList(BlastOutputList list) {
        if (list == null) {
            return true;
        }
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            BlastOutput output = list.getBlastOutput(i);
            if (!isSupportedOutput(output)) {
                return false;
            }
        }
        return true;
    }


    /**
     * A null output is accepted, but an output with a null program is rejected. Example: "tblastn"
     * matches the third entry and returns true, while "blastx" matches none of the three and
     * returns false.
     */
    public static boolean isSupportedOutput(BlastOutput output) {
        if (output == null) {
            return true;
        }
        if (output.getProgram() == null) {
            return false;
        }
        for (String BLAST_PROGRAM : BLAST_PROGRAMS) {
            if (BLAST_PROGRAM.compareTo(output.getProgram()) == 0) {
                return true;
            }
        }
        return false;
    }
}
