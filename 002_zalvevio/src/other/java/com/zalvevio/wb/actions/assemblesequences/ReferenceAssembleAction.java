/*
 * Offers sequence assembly against a reference as a menu action: it screens which nucleotide
 * sequences or sequence lists the user may select, builds a two-step parameter wizard, creates an
 * AssembleSequencesToReferenceAlgo and records the run in history. The restrictor returned by
 * createRestrictor vets each added object. getFirstStep puts the reference step and the
 * assembly-options step in front of the steps in the model it is given. The wizard pieces are
 * static, stateless objects, so every action instance shares them. Each piece wraps the wizard
 * state's parameters in a ReferenceAssembleParameters view to reach its keys.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.misc.Sources;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.AssembleSequencesToReferenceAlgo;

import java.util.Map;

public class ReferenceAssembleAction extends RemoteAlgoAction {
    private static final long serialVersionUID = 7663391676411016020L;

    public static final String PLUGIN_GROUP = "free";

    public String getName() {
        return "Assemble Sequences to Reference";
    }

    public String getClassKey() {
        return "reference_assemble_sanger_sequences";
    }

    public String getToolTip() {
        return "Assemble sequencing data into a contig sequence using an existing sequence as reference";
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/assemble");
    }

    protected String getHelpPropertyID() {
        return "ReferenceAssemblyAction";
    }

    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
    }

    public int getPreferredMenuLocation() {
        return 25;
    }

    public Algo createAlgo() {
        return new AssembleSequencesToReferenceAlgo(getManager());
    }

    /**
     * The restrictor first enforces a count limit that rejects the object, then a length check
     * that only warns, and only then applies the superclass class check for NucleotideSequence and
     * NucleotideSequenceList.
     */
    public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
        return new MultiSelectClassRestrictor(
                new Class[]{NucleotideSequence.class, NucleotideSequenceList.class}, "Select some nucleotide sequences") {
            @Override
            public boolean canAddObject(ClcObject[] list, ClcObject object) {
                // The count covers the current list together with the candidate, and the test is
                // strictly greater than 10000, so exactly 10,000 sequences are still allowed; for
                // example, a count that reaches 10,001 is rejected.
                if (SequenceTools.getSequenceCount(SequenceType.REGULAR, list, object)
                        > 10000L) {
                    // The advice in the warning depends on which product is running, but the limit
                    // is the same in every branch; %,d prints 10000 with the default locale's
                    // grouping, such as 10,000.
                    if (ProgramInfo.isGenomicsProduct()) {
                        warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use read mapper in Toolbox -> NGS Core Tools.",
                                10000));
                    } else if (ProgramInfo.isCancerProduct()) {
                        warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use read mapper in Toolbox -> Resequencing Analysis.",
                                10000));
                    } else {
                        warningReceptor.showAddingWarning(String.format("Max %,d sequences. Use CLC Genomics Workbench for more sequences.",
                                10000));
                    }
                    return false;
                }
                // Only a single Sequence is length-checked; a sequence list is not. A sequence
                // longer than 100,000 triggers a warning but is not rejected, because control
                // still falls through to the superclass check.
                if ((object instanceof Sequence) && (((Sequence)object).getLength() > 100000)) {
                    warningReceptor.showAddingWarning("Assembly of these sequences may take a long time.");
                }
                return super.canAddObject(list, object);
            }
        };
    }

    /**
     * assemblyParametersPrepender is applied first and referenceParametersPrepender second. So, as
     * prepended steps, the reference step is shown first, then the assembly options, then whatever
     * steps stepModel already held.
     */
    public ClcWizardStepModel getFirstStep(AlgoParameters algoParameters, ClcWizardStepModel stepModel) {

        final WizardFacade wizardFacade = WizardFacade.getInstance();
        WizardContentsFactory factory = wizardFacade.getWizardContentsFactory();

        WizardBuilder wizardBuilder = wizardFacade.createWizardBuilder(algoParameters, stepModel);
        wizardBuilder.prepend(assemblyParametersPrepender, factory);

        wizardBuilder.prepend(referenceParametersPrepender, factory);

        return wizardBuilder.getFirstStep();
    }

    /**
     * Stateless and static, so one instance serves every wizard that is built; it only adds the
     * assemble_parameters step and fills it through appendAssemblyOptions.
     */
    static final WizardPrepender assemblyParametersPrepender = new WizardPrepender() {
        public void prepend(WizardBuilder wizardBuilder, WizardContentsFactory factory) {
            WizardStepBuilder newStepBuilder = wizardBuilder.prependStep("assemble_parameters", "Set assemble parameters");
            appendAssemblyOptions(newStepBuilder, factory);
        }
    };

    /**
     * Builds three groups on the step: alignment options (minimum length and stringency), conflict
     * resolution and trimming. Each widget is bound through the step's WizardState, so edits go
     * into that state's parameters.
     */
    static final void appendAssemblyOptions(WizardStepBuilder stepBuilder, WizardContentsFactory factory) {
        WizardState state = stepBuilder.getState();

        ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());

        WizardGroupBuilder optionsBuilder = stepBuilder.appendGroup("Alignment options");
        optionsBuilder.appendWidget(factory.widget(state, (Key) parameters.minimumLength));
        optionsBuilder.appendWidget(factory.widget(state, parameters.stringency));

        WizardGroupBuilder conflictsMode = stepBuilder.appendGroup("Conflicts resolution");
        // One radio-button widget per enum constant, all bound to the conflictMode key so they
        // form a single choice; the loop adds them in ConflictMode declaration order, which sets
        // their order on screen.
        Map<Enum, WizardWidget> conflictButtons = factory.radioButtons(state).forKey(parameters.conflictMode);
        for (ConflictMode mode : ConflictMode.values()) {
            conflictsMode.appendWidget(conflictButtons.get(mode));
        }
        
        WizardGroupBuilder trimOptions = stepBuilder.appendGroup("Trimming options");
        trimOptions.appendWidget(factory.widget(state, (Key) parameters.useTrim));
    }

    /**
     * Builds the reference step: a reference selector marked mandatory through a constraint, plus
     * a reference-options group whose contents come from referenceOptionsAppender.
     */
    static final WizardPrepender referenceParametersPrepender = new WizardPrepender() {
        public void prepend(WizardBuilder wizardBuilder, WizardContentsFactory factory) {
            WizardStepBuilder newStepBuilder = wizardBuilder.prependStep("reference_parameters", "Set reference parameters");
            WizardState state = newStepBuilder.getState();

            ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());

            WizardGroupBuilder filesGroupBuilder = newStepBuilder.appendGroup("References");
            filesGroupBuilder.appendWidget(factory.widget(state, (Key) parameters.reference));
            filesGroupBuilder.addConstraint(factory.constraints(state).mandatory((Key) parameters.reference));

            WizardGroupBuilder inputSelectionGroup = newStepBuilder.appendGroup("Reference options");
            inputSelectionGroup.append(referenceOptionsAppender, state, factory);
        }
    };

    /**
     * Lays out the choice to include or exclude the reference. The sub-options sit indented under
     * the INCLUDE_REFERENCE button, and enablement is chained so that deeper options depend on the
     * settings above them.
     */
    static final WizardGroupAppender referenceOptionsAppender = new WizardGroupAppender() {
        public void append(WizardGroupBuilder groupBuilder, WizardState state, WizardContentsFactory factory) {
            ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(state.getParameters());

            // This derived state is enabled only while useRefenceInContig equals
            // INCLUDE_REFERENCE, so choosing EXCLUDE_REFERENCE greys out the nested widgets.
            final WizardState includeReferenceState =
                    state.enabledWhen(Sources.isSame(ReferenceAssembleParameters.ReferenceMode.INCLUDE_REFERENCE, parameters.useRefenceInContig));

            // Derived from includeReferenceState rather than state, so referenceContigExtra is
            // editable only when the reference is included and keepOnlyPartOfReference is set as
            // well.
            final WizardState extraRefSequenceState =
                    includeReferenceState.enabledWhen((Source) parameters.keepOnlyPartOfReference);

            Map<Enum, WizardWidget> referenceOptionsRadioButtons =
                factory.radioButtons(state).forKey(parameters.useRefenceInContig);

            groupBuilder.appendWidget(referenceOptionsRadioButtons.get(ReferenceAssembleParameters.ReferenceMode.INCLUDE_REFERENCE));
            // The two increases and the two matching decreases nest keepOnlyPartOfReference one
            // level and referenceContigExtra two levels deep. The EXCLUDE_REFERENCE button then
            // returns to the base indent.
            groupBuilder.increaseIndent();
            groupBuilder.appendWidget(factory.widget(includeReferenceState, (Key) parameters.keepOnlyPartOfReference));
            groupBuilder.increaseIndent();
            groupBuilder.appendWidget(factory.widget(extraRefSequenceState, (Key) parameters.referenceContigExtra));
            groupBuilder.decreaseIndent();
            groupBuilder.decreaseIndent();
            groupBuilder.appendWidget(referenceOptionsRadioButtons.get(ReferenceAssembleParameters.ReferenceMode.EXCLUDE_REFERENCE));
        }
    };

    /**
     * Starts from the standard entry listing the objects the algorithm referred to, then adds the
     * assembly parameters that apply to this run, read from the algorithm's own parameters.
     */
    protected HistoryEntry getLogHistoryEntry(AlgoLog algoLog, Algo algo) {
        HistoryEntry historyEntry =
            AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(algoLog, algo);

        ReferenceAssembleParameters assembleParameters =
                new ReferenceAssembleParameters(algo.getParameters());
        assembleParameters.enrichHistoryEntryWithRelevantParameters(historyEntry, null);

        return historyEntry;
    }

}
