/*
 * Registers a sequence-analysis menu action that runs SequenceStatisticsAlgo on sequences or
 * sequence lists, and builds the wizard for its settings. The restrictor caps the input at 100,000
 * sequences and only admits objects that share a type. getFirstStep adds a settings step at the
 * front of the wizard. Its layout radio buttons and protein options are switched on and off by
 * predicates over the current input, and they all read and write one SequenceStatisticsParameters
 * view, p. A wizard constraint turns a comparative layout that the current input does not allow
 * into an input error.
 */
package com.zalvevio.wb.actions.sequencestatistics;

import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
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

import java.util.Set;

public class SequenceStatisticsAction extends AlgoAction {

	private static final long serialVersionUID = -3166027859221025337L;
	public static final String PLUGIN_GROUP = "free";

	@Override
	public String getClassKey() {
		return "create_sequence_statistics";
	}

	@Override
	protected void addToActionGroup() {
		manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
	}

	@Override
	public Algo createAlgo() {
		return new SequenceStatisticsAlgo(getManager(), false);
	}

	@Override
	public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
		MultiSelectClassRestrictor multiSelectClassRestrictor = new MultiSelectClassRestrictor(new Class[]{Sequence.class, SequenceList.class}, "Select sequences of same type") {
			@Override
			public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
				// Counts the sequences in the current selection plus the candidate, so the limit
				// applies to the total. With 99,999 already selected, a list of 2 gives 100,001,
				// which is refused with a warning before the class check runs.
				long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, currentSelectedObjects, candidateObject);
				if (totalSequenceCount > 100000) {
					warningReceptor.showAddingWarning("Sequences are too large or too many.");
					return false;
				}
				return super.canAddObject(currentSelectedObjects, candidateObject);
			}
		};
		// Besides the class and size checks, the returned restrictor only admits objects under the
		// UNIQUE_TYPE add constraint.
		return multiSelectClassRestrictor.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
	}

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
	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, final ClcWizardStepModel nextStep) {
		WizardFacade facade = WizardFacade.getInstance();
		final SequenceStatisticsParameters p = new SequenceStatisticsParameters(parameters);
		facade.createDefaultParameterSteps(p.createKeyChecker(getManager()), p.getKeyObjects(), nextStep);
		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
		KeyChecker checker = p.createKeyChecker(getManager());
		// The builder works on the checker's parameters, and the settings step is prepended so
		// that it comes before nextStep.
		WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(checker.getParameters(), nextStep, new String[0]);
		WizardStepBuilder inputParameterStepBuilder = builder.prependStep("sequence_statistics_settings", p.topGroup.getTitle());
		WizardState state = inputParameterStepBuilder.getState();
		WizardGroupBuilder inputValuesGroupBuilder = inputParameterStepBuilder.appendGroup(p.layoutGroup.getTitle());

		WizardContentsFactory.ValueWizardWidgetFactory<SequenceStatisticsParameters.LayoutOptions> layoutOptionsFactory = wcf.radioButtons(state).createGroupedRadioButtonsFactory(p.layout);

		// INDIVIDUAL has no enabling condition, so one layout can be chosen for any input.
		// COMPARATIVE, below, is enabled only when p.multiInput accepts the selected objects.
		inputValuesGroupBuilder.appendWidget(layoutOptionsFactory.widget(SequenceStatisticsParameters.LayoutOptions.INDIVIDUAL));

		Predicate<ClcObject[]> layoutComparativeWhen = new Predicate<ClcObject[]>() {
			@Override
			public boolean isSatisfiedBy(ClcObject[] input) {
				return p.multiInput(input);
			}
		};

		// The same enabling rule, mapped onto the step state and kept so that the constraint below
		// can ask whether COMPARATIVE is enabled for the current input.
		final WizardState layoutComparativeWhenState = WizardStates.enabledWhen(layoutComparativeWhen).getMappingOf(state);

		inputValuesGroupBuilder.appendWidget(layoutOptionsFactory.widget(WizardStates.enabledWhen(layoutComparativeWhen), SequenceStatisticsParameters.LayoutOptions.COMPARATIVE));

		inputParameterStepBuilder.addConstraint(new WizardConstraint() {
			@Override
			public Set<String> getParameterKeys() {
				return CreateSet.of(p.layout.getKey());
			}

			@Override
			public void checkValidity(WizardErrorHandler errorHandler) {
				// Reports an inconsistent-input error when p.layout holds COMPARATIVE but the
				// input does not allow it, for example after the selection is narrowed until
				// multiInput returns false.
				if (p.layout.get() == SequenceStatisticsParameters.LayoutOptions.COMPARATIVE && !layoutComparativeWhenState.isEnabled()) {
					errorHandler.put(InputError.createInconsistentInputError("Cannot use " + SequenceStatisticsParameters.LayoutOptions.COMPARATIVE.getName() + " with the current input"));
				}
			}
		});

		Predicate<ClcObject[]> proteinSettingsWhen = new Predicate<ClcObject[]>() {
			@Override
			public boolean isSatisfiedBy(ClcObject[] input) {
				boolean returnValue = p.useProteinSequences(input);
				// When the input gives no protein sequences, the background distribution flag is
				// forced to false. This keeps the disabled checkbox from leaving it on, and the
				// combo box that depends on it stays disabled too.
				if (!returnValue) {
					p.includeBackgroundDistOfAminoAcids.put(false);
				}
				return returnValue;
			}
		};
		WizardGroupBuilder proteinSettingsGroupBuilder = inputParameterStepBuilder.appendGroup(p.proteinSettingsGroup.getTitle());
		proteinSettingsGroupBuilder.appendWidget(wcf.checkBoxes(state.enabledWhen(proteinSettingsWhen)).forKey(p.includeBackgroundDistOfAminoAcids));
		// Enabled only when protein input is present and includeBackgroundDistOfAminoAcids is
		// true; the parameter itself serves as the Source for the second condition.
		proteinSettingsGroupBuilder.appendWidget(wcf.comboBoxes(state.enabledWhen(proteinSettingsWhen).enabledWhen((Source) p.includeBackgroundDistOfAminoAcids)).forKey(p.basedOn));
		proteinSettingsGroupBuilder.appendWidget(wcf.comboBoxes(state.enabledWhen(proteinSettingsWhen)).forKey(p.extinctionCoefficients));
		return builder.getFirstStep();
	}

	@Override
	protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
		WizardFacade facade = WizardFacade.getInstance();
		AlignmentParameters p = new AlignmentParameters(parameters);
		// Builds the default save step from the key objects of an AlignmentParameters view over
		// the same parameters.
		return facade.createDefaultSaveStepModel(p.createKeyChecker(getManager()), p.getKeyObjects());
	}
}
