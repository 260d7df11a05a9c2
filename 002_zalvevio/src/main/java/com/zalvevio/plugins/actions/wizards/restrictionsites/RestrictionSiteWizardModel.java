/*
 * Assembles the Find Restriction Sites wizard from its step models and chains them: sequence
 * selection, then enzyme filtering, then output options, then a gel parameter step only if
 * hasPreselectedEnzymes returns true during construction. The order comes from anonymous
 * subclasses that override next, and the selection step's restrictor decides which sequences may
 * be picked. The remaining getters read settings from the filter and output steps, so the rest of
 * the action can query this one object.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectSettings;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class RestrictionSiteWizardModel extends SelectObjectsWizardModel {


    private final MultiSelectStep selectionStep;
    private final MultiSelectRestrictor restrictor;
    private final RestrictionFilterStepModel filterStep;
    private final RestrictionOutputStepModel outputStep;
    /**
     * Gel parameter step; the field initialiser runs after the superclass constructor, so
     * getManager is available here.
     */
    private final GelParamStepModel enzymeTable = new GelParamStepModel(getManager());

    public RestrictionSiteWizardModel( final WorkbenchManager manager, final String idName) {

        super( manager, idName );

        // next returns whatever setNextStep stored, so the branch below decides whether output is
        // the last step.
        outputStep = new RestrictionOutputStepModel() {


            @Override
            public ClcWizardStepModel next() {
                return getNextStep();
            }
        };

        // Evaluated once during construction; in this class it returns false, so the chain ends at
        // the output step.
        if ( hasPreselectedEnzymes() ) {


            outputStep.setNextStep( enzymeTable );
        } else {
            outputStep.setNextStep( null );
        }

        filterStep = new RestrictionFilterStepModel( manager ) {


            @Override
            public ClcWizardStepModel next() {
                return outputStep;
            }
        };
        // Restricts choices to nucleotide sequences and lists of them.
        restrictor = new MultiSelectClassRestrictor(new Class[] { NucleotideSequence.class,
                NucleotideSequenceList.class }, "Select sequences of same type") {


            @Override
            public boolean canAddObject( final ClcObject[] alreadySelected, final ClcObject candidate ) {

                // A single RNA sequence is rejected; anything else falls through to the superclass
                // check.
                if ( candidate instanceof NucleotideSequence ) {
                    warnIfLong(( NucleotideSequence )candidate);
                    if ( ( ( NucleotideSequence )candidate ).getNucleotideType().equals(
                            AlphabetTools.RNATYPE ) ) {
                        return false;
                    }
                }

                if ( candidate instanceof NucleotideSequenceList ) {
                    // Each member of a list is checked, and the first RNA member rejects the whole
                    // list; members before it may already have produced length warnings.
                    final MovableSequenceIterator it = (( SequenceList )candidate).getSequenceIterator();
                    while (it.hasNext()) {
                        final NucleotideSequence seq = (NucleotideSequence)it.next();
                        warnIfLong(seq);
                        if ( seq.getNucleotideType().equals( AlphabetTools.RNATYPE ) ) {
                            return false;
                        }
                    }
                }

                return super.canAddObject( alreadySelected, candidate );
            }


            @Override
            public boolean verifySelection( final ClcObject[] selected ) {

                // Any non-empty selection is accepted.
                return selected.length >= 1;
            }


            private void warnIfLong(final NucleotideSequence seq2) {

                // A sequence over 100000 bp only triggers a warning and can still be added; this
                // uses selectionStep, assigned just below, so it must not run before that
                // assignment.
                if (seq2.getLength() > 100000) {
                    selectionStep.showAddingWarning("Sequence " + seq2.getName() + " is longer than " + 100000 + " bp. Analysis could cause memory problems!");
                }
            }
        };
        selectionStep = new MultiSelectStep( getManager(), MultiSelectSettings.begin( restrictor, getObjectSelectionDescription() ).done() ) {


            @Override
            public ClcWizardStepModel next() {
                return filterStep;
            }
        };
    }

    /**
     * Fixed to false here; the constructor reads it to choose the step after output.
     */
    protected boolean hasPreselectedEnzymes() {

        return false;
    }

    @Override
    public void cleanup() {

        super.cleanup();
        // Each step model is cleaned up after the superclass, including the gel step even when it
        // is not in the chain.
        selectionStep.cleanup();
        filterStep.cleanup();
        outputStep.cleanup();
        enzymeTable.cleanup();
    }

    @Override
    public String getDescription() {

        return "Find Restriction Sites";
    }

    protected String getObjectSelectionDescription() {

        return "Select DNA sequences";
    }


    public SequenceCutter[] getSelectedEnzymes() {

        return filterStep.getSelectedEnzymes();
    }

    public boolean isBluntEnds() {

        return filterStep.isBluntEnds();
    }

    public boolean isFivePrimeOverhang() {

        return filterStep.isFivePrimeOverhang();
    }

    public boolean isThreePrimeOverhang() {

        return filterStep.isThreePrimeOverhang();
    }

    public int getMaxMatches() {

        // With the maximum switch off there is no upper bound, reported as Integer.MAX_VALUE; a
        // stored max of 3 takes effect only when the switch is on.
        if ( !outputStep.isUseMaxCuts() ) {
            return Integer.MAX_VALUE;
        } else {
            return outputStep.getMaxCuts();
        }
    }

    public int getMinMatches() {

        return outputStep.getMinCuts();
    }

    public int getMinLength() {

        return filterStep.getMinLength();
    }

    public boolean isTabularOutput() {

        return outputStep.isTextOutput();
    }

    public boolean isAnnotateSites() {

        return outputStep.isFeatureOutput();
    }

    public boolean isCreateNewEnzymeList() {

        return outputStep.isNewSet();
    }

    public boolean isGelSeparation() {

        return outputStep.isGelOutputActive();
    }

    @Override
    protected ClcWizardStepModel getFirstStep() {

        return selectionStep;
    }

    @Override
    public ClcObject[] getSelectedObjects() {
        return selectionStep.getSelectedSequencesRecursive();
    }

    public boolean isFinishable( final ClcStack<ClcWizardStepModel> backSteps ) {
        final boolean hasPreselected = outputStep.isGelOutputActive();
        // Finishing is allowed on the output step when it can commit and gel output is off, or on
        // the gel parameter step; e.g. with gel output on, the output step is not finishable and
        // the user has to continue to the gel step.
        return ( ( ( getCurrentStep() == outputStep ) && outputStep.isCommitable() ) && !hasPreselected ) ||
               ( getCurrentStep() == ( ClcWizardStepModel )enzymeTable );
    }

    public MultiSelectRestrictor getRestrictor() {

        return restrictor;

    }

    public GelParamStepModel getEnzymeTable() {

        return enzymeTable;
    }

}
