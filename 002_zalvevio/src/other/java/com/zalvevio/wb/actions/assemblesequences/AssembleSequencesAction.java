/*
 * Assembles the selected nucleotide sequences into a contig. The action registers under sequencing
 * data analysis, creates an AssembleSequencesAlgo to do the work, and screens the selection with a
 * restrictor that caps the sequence count and warns when the total length is large. The wizard
 * gets a parameter step from parametersPrepender and extra save options from saveOptionsAppender.
 * These two fields and addAssemblyOptions are package-visible so that ReassembleContigAction can
 * build the same steps. Each of them reads its keys through an AssembleSequencesParameters built
 * from the wizard state's AlgoParameters. After a run, getLogHistoryEntry adds the relevant
 * parameters to the history entry.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.AssembleSequencesAlgo;

import java.util.Map;

public class AssembleSequencesAction extends RemoteAlgoAction {

    private static final long serialVersionUID = -8413614668257238571L;
    public static final String PLUGIN_GROUP = "free";

    
    @Override
    public String getClassKey() {
        return "assemble_sanger_sequences";
    }

    @Override
    public String getName() {
        return "Assemble Sequences";
    }

    @Override
    public String getToolTip() {
        return "Assemble sequencing data into a contig sequence";
    }

    @Override
    protected String getHelpPropertyID() {
        return "AssemblyAction";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/assemble");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 15;
    }


    @Override
    protected void addToActionGroup() {
        // ReassembleContigToolBoxAction registers in the same group, so both show up together.
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    @Override
    public Algo createAlgo() {
        return new AssembleSequencesAlgo(getManager());
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        // Only single nucleotide sequences and nucleotide sequence lists pass the class check; the
        // string is the restrictor's message for an invalid selection.
        return new MultiSelectClassRestrictor(new Class[] { NucleotideSequence.class, NucleotideSequenceList.class }, "Select at least two nucleotide sequences") {
            @Override
            public boolean canAddObject(ClcObject[] currentObjects, final ClcObject candidate) {
                // The count includes the candidate, so lists count by their contents. For example,
                // 9,990 selected sequences plus a list of 20 gives 10,010, which is rejected
                // before the class check runs. The warning wording depends on
                // ProgramInfo.isGenomicsProduct().
                if (RestrictorHelper.getTotalNumberOfSequences(currentObjects, candidate) > 10000L) {
                    if (ProgramInfo.isGenomicsProduct())
                        warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use assembler in Toolbox -> De Novo Sequencing.", 10000));
                    else
                        warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use CLC Genomics Workbench for more sequences.", 10000));
                    return false;
                }
                // The length limit is soft: 60,000 already selected plus a 50,000 candidate
                // exceeds 100,000 and only shows a warning, and the method still goes on to the
                // class check.
                if (RestrictorHelper.getCurrentLength(currentObjects) + RestrictorHelper.getCandidateLength(candidate) > 100000L) {
                    warningReceptor.showAddingWarning("Assembly of these sequences may take a long time.");
                }
                // The superclass class check runs only after both size checks have passed.
                return super.canAddObject(currentObjects, candidate);
            }

            @Override
            public boolean verifySelection(ClcObject[] currentObjects) {
                // When the count is zero the method returns false with no warning; only a count of
                // exactly one shows the hint.
                long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, currentObjects);
                if (sequenceCount == 1)
                    warningReceptor.showAddingWarning("Select at least two nucleotide sequences");
                return (sequenceCount >= 2);
            }
        };
    }

    
    @Override 
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel currentWizardStepModel) {  
        WizardContentsFactory wizardContentsFactory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder wizard = WizardFacade.getInstance().createWizardBuilder(parameters, currentWizardStepModel);
        // The parameter step is placed ahead of whatever steps the builder already holds for
        // currentWizardStepModel.
        wizard.prepend(parametersPrepender, wizardContentsFactory);
        return wizard.getFirstStep();
    }  
      
    
    @Override 
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) { 
        WizardFacade wizardFacade = WizardFacade.getInstance();
        WizardSaveStepBuilder builder = wizardFacade.createSaveStepBuilder(parameters);     
        // The appender gets the save builder's own state unchanged here, whereas
        // ReassembleContigAction passes a state gated on the reassemble mode.
        builder.append(saveOptionsAppender, builder.getState(), wizardFacade.getWizardContentsFactory());
        return builder.finish(); 
    }  

    
    
    /**
     * Adds the fullContigs and consensus output widgets to the save step. The constraint rejects a
     * save setup where both are cleared, so at least one kind of output is produced.
     */
    static final WizardGroupAppender saveOptionsAppender = new WizardGroupAppender() {               
        @Override 
        public void append(WizardGroupBuilder group, WizardState state, WizardContentsFactory factory) { 
            AssembleSequencesParameters parameters = new AssembleSequencesParameters(state.getParameters());
            group.appendWidget(factory.widget(state, (Key) parameters.fullContigs));
            group.appendWidget(factory.widget(state, (Key) parameters.consensus));
            group.addConstraint(factory.constraints(state).atLeastOneSelected(parameters.fullContigs, parameters.consensus));
        } 
    }; 
    
    /**
     * Prepends a step with id "set_parameters" and fills it through addAssemblyOptions.
     */
    static final WizardPrepender parametersPrepender = new WizardPrepender() {
        @Override          
        public void prepend(WizardBuilder builder, WizardContentsFactory factory) {
            WizardStepBuilder step = builder.prependStep("set_parameters", "Set assembly parameters");
            addAssemblyOptions(step, factory);  
        }         
    };
    
    /**
     * Builds two groups on the step. The minimum length and stringency widgets go into "Alignment
     * options". "Conflicts" gets one radio button per ConflictMode, taken from the map the factory
     * returns for the conflictMode key. The buttons appear in the enum's declaration order.
     */
    static final void addAssemblyOptions(WizardStepBuilder step, WizardContentsFactory factory) {
        WizardState state = step.getState();
        AssembleSequencesParameters parameters = new AssembleSequencesParameters(state.getParameters());
        WizardGroupBuilder alignmentOptionsGroup = step.appendGroup("Alignment options");
        alignmentOptionsGroup.appendWidget(factory.widget(state, (Key) parameters.minimumLength)); 
        alignmentOptionsGroup.appendWidget(factory.widget(state, parameters.stringency));  
        WizardGroupBuilder conflictGroup = step.appendGroup("Conflicts");
        Map<ConflictMode, WizardWidget> widgets = factory.radioButtons(state).forKey(parameters.conflictMode);     
        for (ConflictMode mode : ConflictMode.values())
            conflictGroup.appendWidget(widgets.get(mode));        
    }
    
    
    @Override 
    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        // The entry first refers to the algo's input objects; then the assembly parameters read
        // back from the algo are added to it.
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);
        AssembleSequencesParameters params = new AssembleSequencesParameters(algo.getParameters());
        params.enrichHistoryEntryWithRelevantParameters(entry);
        return entry;
    }

}
