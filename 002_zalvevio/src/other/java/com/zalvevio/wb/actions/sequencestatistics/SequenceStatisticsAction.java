/*
 * Base action for sequence statistics over sequences and sequence lists. Subclasses narrow the
 * accepted types by overriding the two allow flags, which createAlgo passes to the algorithm. The
 * restrictor caps the number of selected sequences and requires all of them to be one type.
 * getFirstStep builds one settings step. Its layout radios allow the comparative layout only for
 * multiple inputs, and a constraint enforces this again. Its amino acid background-distribution
 * options are enabled only for protein input. The save step is built from an AlignmentParameters
 * view of the same parameters.
 */
package com.zalvevio.wb.actions.sequencestatistics;

import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStates;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsAlgo;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters;
import com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters.LayoutOption;

import java.util.Set;

public class SequenceStatisticsAction extends AlgoAction {

    private final static long serialVersionUID = -3166027859221025337L;

    public final static String PLUGIN_GROUP = "free";

    @Override
    public String getClassKey() {
        return "create_sequence_statistics";
    }

    @Override
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY)
            .addAction(this);
    }

    @Override
    public Algo createAlgo() {
        // The two flags come from overridable methods, so a subclass changes what the algorithm
        // accepts without overriding createAlgo; the last argument is always false here.
        return new SequenceStatisticsAlgo(getManager(), isNucleotideAllowed(), isProteinAllowed(), false);
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final WarningReceptor warningReceptor) {
        return new MultiSelectClassRestrictor(new Class[] {Sequence.class, SequenceList.class},
            "Select sequences of same type") {
            @Override
            public boolean canAddObject(ClcObject[] current, final ClcObject candidate) {
                // Counts sequences of all types across the current selection and the candidate;
                // more than 100,000 rejects the candidate before the superclass class check runs.
                long nSequences = SequenceTools.getSequenceCount(SequenceType.ALL, current, candidate);
                if (nSequences > 1e5) {
                    warningReceptor.showAddingWarning("Sequences are too large or too many.");
                    return false;
                }
                return super.canAddObject(current, candidate);
            }
        }.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
    }

    /**
     * Overridden by subclasses; together with isProteinAllowed it sets which sequence types the
     * created algorithm accepts.
     */
    public boolean isNucleotideAllowed() {
        return true;
    }

    public boolean isProteinAllowed() {
        return true;
    }

    @Override
    public String getName() {
        return "Create Sequence Statistics";
    }

    @Override
    public String getToolTip() {
        return "Calculate sequence statistics for protein or nucleotide sequences";
    }

    @Override
    protected String getHelpPropertyID() {
        return "SequenceStatisticsAction";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/proteinreport");
    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters algoParameters, ClcWizardStepModel nextWizardStep) {
        WizardFacade facade = WizardFacade.getInstance();
        final SequenceStatisticsParameters sequenceParameters = new SequenceStatisticsParameters(algoParameters);
        facade.createDefaultParameterSteps(sequenceParameters.createKeyChecker(getManager()),
            sequenceParameters.getKeyObjects(), nextWizardStep);
        WizardContentsFactory factory = WizardFacade.getInstance().getWizardContentsFactory();
        KeyChecker keyChecker = sequenceParameters.createKeyChecker(getManager());
        // The builder works on the key checker's parameters, and the settings step, titled from
        // the top group, is prepended ahead of nextWizardStep.
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(keyChecker.getParameters(), nextWizardStep);
        WizardStepBuilder step = builder.prependStep("sequence_statistics_settings", sequenceParameters.topGroup.getTitle());
        WizardState state = step.getState();
        WizardGroupBuilder groupBuilder = step.appendGroup(sequenceParameters.layoutGroup.getTitle());
        // A grouped factory creates one radio per layout value on request, so each value can get
        // its own enabled state below.
        WizardContentsFactory.ValueWizardWidgetFactory<LayoutOption> widgetFactory =
            factory.radioButtons(state).createGroupedRadioButtonsFactory(sequenceParameters.layout);
        groupBuilder.appendWidget(widgetFactory.widget(LayoutOption.INDIVIDUAL));

        // True when the parameters treat the given inputs as multi-input; this decides whether
        // COMPARATIVE can be chosen.
        final Predicate<ClcObject[]> isMultiInput = new Predicate<ClcObject[]>() {
            @Override
            public boolean isSatisfiedBy(ClcObject[] clcObjects) {
                return sequenceParameters.multiInput(clcObjects);
            }
        };

        // The same predicate mapped onto this step's state, kept so the constraint below can ask
        // whether comparative is currently enabled.
        WizardState comparativeEnabled = WizardStates.enabledWhen(isMultiInput).getMappingOf(state); // Used for constraint.
        groupBuilder.appendWidget(widgetFactory.widget(WizardStates.enabledWhen(isMultiInput),
            LayoutOption.COMPARATIVE));

        // COMPARATIVE can still be the stored layout value while its radio is disabled, so this
        // constraint on the layout key reports an inconsistent-input error in that case.
        step.addConstraint(new WizardConstraint() {
            public Set<String> getParameterKeys() {
                return CreateSet.of(sequenceParameters.layout.getKey());
            }

            public void checkValidity(WizardErrorHandler handler) {
                if (sequenceParameters.layout.get() == LayoutOption.COMPARATIVE) {
                    if (!comparativeEnabled.isEnabled()) {
                        handler.put(InputError.createInconsistentInputError("Cannot use "
                            + LayoutOption.COMPARATIVE.getName() + " with the current input"));
                    }
                }
            }
        });
        // Has a side effect: whenever the inputs are not protein, the background-distribution flag
        // is reset to false while enablement is being evaluated.
        final Predicate<ClcObject[]> isProteinSelected = new Predicate<ClcObject[]>() {
            @Override
            public boolean isSatisfiedBy(ClcObject[] inputs) {

                boolean isProtein = sequenceParameters.useProteinSequences(inputs);
                if (!isProtein) {
                    sequenceParameters.includeBackgroundDistOfAminoAcids.put(false);
                }
                return isProtein;
            }
        };

        WizardGroupBuilder backgroundDistGroup = step.appendGroup(sequenceParameters.backgroundDistGroup.getTitle());
        // The checkbox is enabled only for protein input; the basedOn combo box needs both protein
        // input and the checkbox to be on.
        backgroundDistGroup.appendWidget(factory.checkBoxes(state.enabledWhen(isProteinSelected))
            .forKey(sequenceParameters.includeBackgroundDistOfAminoAcids));
        backgroundDistGroup.appendWidget(factory.comboBoxes(state.enabledWhen(isProteinSelected).enabledWhen(
            sequenceParameters.includeBackgroundDistOfAminoAcids)).forKey(sequenceParameters.basedOn));

        return builder.getFirstStep();
    }

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
        // The save step takes its key checker and key objects from an AlignmentParameters view
        // over the same parameters.
        WizardFacade facade = WizardFacade.getInstance();
        AlignmentParameters alignmentParameters = new AlignmentParameters(parameters);
        return facade.createDefaultSaveStepModel(alignmentParameters.createKeyChecker(getManager()),
            alignmentParameters.getKeyObjects());
    }
}
