/*
 * Registers a remote algorithm action that translates selected nucleotide sequences or sequence
 * lists into protein, and builds the wizard step where the user chooses reading frames,
 * coding-region translation and a genetic code table. getFirstStep builds a
 * TranslateToProteinParameters view from the parameters object it is given and binds each widget
 * to one of that view's fields. The enablement checks read the feature types of the current
 * selection, and when CDS or ORF features are absent they write false back into the matching
 * options. A step constraint then rejects a setup that has no reading frame and no coding-region
 * option chosen. createAlgo supplies the TranslateToProteinAlgo that runs with these parameters.
 */
package com.zalvevio.wb.actions.translation;

import com.zalvevio.api.base.algo.translation.TranslateToProteinParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.translation.TranslateToProteinAlgo;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * The translate to protein action
 */
public class TranslateToProteinAction extends RemoteAlgoAction {

	private static final long serialVersionUID = 1L;

	public final static String PLUGIN_GROUP = "free";

	/**
	 * @return "translate_to_protein"
	 */
	@Override
	public String getClassKey() {
		return "translate_to_protein";
	}

	/**
	 * @return "Translate to Protein"
	 */
	@Override
	public String getName() {
		return "Translate to Protein";
	}

	public double getVersion() {
		return 1.0d;
	}

	@Override
	protected void initInner() {
		super.initInner();
		// The mnemonic T serves menu navigation, while the accelerator is the platform menu
		// shortcut mask plus Shift with P.
		putValue(MNEMONIC_KEY, KeyEvent.VK_T);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, MENU_SHORTCUT_KEY_MASK + InputEvent.SHIFT_DOWN_MASK));
	}

	@Override
	protected ClcIcon createIcon() {
		return new DefaultClcIcon("actions/translate");
	}

	/**
	 * Falls back to the toolbox top group when the nucleotide analysis group cannot be found, so
	 * the action is still placed in a group.
	 */
	protected void addToActionGroup() {
		ActionGroup group = getManager().getActionManager().findActionGroup(PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY);
		if (group != null) {
			group.addAction(this);
		} else {
			StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
		}
	}

	@Override
	public Algo createAlgo() {
		return new TranslateToProteinAlgo(getManager());
	}

	/**
	 * Only single nucleotide sequences and nucleotide sequence lists can be selected as input for
	 * this action.
	 */
	public MultiSelectRestrictor createRestrictor(final AlgoAction.WarningReceptor warningReceptor) {
		return new MultiSelectClassRestrictor(
			new Class[] {
			    NucleotideSequence.class, NucleotideSequenceList.class
			}, "Select nucleotide sequences");
	}

	public ClcWizardStepModel getFirstStep(final AlgoParameters parameters, final ClcWizardStepModel nextStep) {

		// The typed view is built from the same parameters object that the wizard builder receives
		// below, so the widgets and the constraint read and write through it.
		final TranslateToProteinParameters translateParams = new TranslateToProteinParameters(parameters);

		WizardContentsFactory wcf = WizardFacade.getInstance().getWizardContentsFactory();
		WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);
		// prependStep puts this step ahead of nextStep, which is why builder.getFirstStep() at the
		// end returns this parameters step.
		final WizardStepBuilder stepBuilder = builder.prependStep("parameters", "Set parameters");

		final WizardGroupBuilder frameGroupBuilder = stepBuilder.appendGroup("Translation of whole sequence");

		// Six independent frame checkboxes are added, with +1 to +3 shown first and then -1 to -3.
		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframePlus1));
		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframePlus2));
		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframePlus3));

		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframeMinus1));
		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframeMinus2));
		frameGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState(), translateParams.readingframeMinus3));

		final WizardGroupBuilder codingRegionGroupBuilder = stepBuilder.appendGroup("Translation of coding regions");

		// This enablement check has a side effect. When the selection carries no CDS feature, both
		// CDS options are forced to false, so a value ticked earlier cannot stay set on a disabled
		// box and then affect the genetic-code check or the validity constraint.
		WizardWidget cdsTranslationCheckBox = wcf.widget(stepBuilder.getState().enabledWhen(new Predicate<ClcObject[]>() {

			public boolean isSatisfiedBy(ClcObject[] input) {
				final boolean validCdsFound = INPUT_CONTAINS_CDS.isSatisfiedBy(input);
				if (!validCdsFound) {
					translateParams.useCDSTranslation.put(false);
					translateParams.extractCDSTranslations.put(false);
				}
				return validCdsFound;
			}

		}), translateParams.useCDSTranslation);

		codingRegionGroupBuilder.appendWidget(cdsTranslationCheckBox);

		codingRegionGroupBuilder.increaseIndent();
		// The extract option is indented under its parent, but it is enabled only by the presence
		// of CDS features, not by whether the parent box is ticked.
		codingRegionGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState().enabledWhen(INPUT_CONTAINS_CDS), translateParams.extractCDSTranslations));
		codingRegionGroupBuilder.decreaseIndent();

		// This mirrors the CDS checkbox for ORF features: with no ORF in the selection, both ORF
		// options are reset to false and the box is disabled.
		codingRegionGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState().enabledWhen(new Predicate<ClcObject[]>() {

			public boolean isSatisfiedBy(ClcObject[] input) {
				final boolean validOrfFound = INPUT_CONTAINS_ORF.isSatisfiedBy(input);
				if (!validOrfFound) {
					translateParams.useORFTranslation.put(false);
					translateParams.extractORFTranslations.put(false);
				}
				return validOrfFound;
			}

		}), translateParams.useORFTranslation));

		codingRegionGroupBuilder.increaseIndent();
		codingRegionGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState().enabledWhen(INPUT_CONTAINS_ORF), translateParams.extractORFTranslations));
		codingRegionGroupBuilder.decreaseIndent();

		final WizardGroupBuilder geneticCodeRegionGroupBuilder = stepBuilder.appendGroup("Genetic code translation table");

		// The genetic code table is enabled only when a translation will actually be made. For
		// example, with no frames ticked, useCDSTranslation true and extractCDSTranslations true,
		// translateCDS is false, so the result is false and the table is disabled.
		geneticCodeRegionGroupBuilder.appendWidget(wcf.widget(stepBuilder.getState().enabledWhen(new Source<Boolean>() {

			public Boolean get() {
				final boolean translateReadingFrame = (Boolean) translateParams.readingframeMinus1.get() || (Boolean) translateParams.readingframeMinus2.get() || (Boolean) translateParams.readingframeMinus3.get() || (Boolean) translateParams.readingframePlus1.get() || (Boolean) translateParams.readingframePlus2.get() || (Boolean) translateParams.readingframePlus3.get();
				final boolean translateCDS = (Boolean) translateParams.useCDSTranslation.get() && !(Boolean) translateParams.extractCDSTranslations.get();
				final boolean translateORF = (Boolean) translateParams.useORFTranslation.get() && !(Boolean) translateParams.extractORFTranslations.get();
				return translateReadingFrame || translateCDS || translateORF;
			}

		}), translateParams.geneticCode));

		// The constraint declares the frame and "use" parameters that its rule depends on. The
		// extract flags are not listed because they do not enter the check.
		stepBuilder.addConstraint(new WizardConstraint() {

			public Set<String> getParameterKeys() {
				return CreateSet.of(
					translateParams.readingframeMinus1.getUniqueKey(),
					translateParams.readingframeMinus2.getUniqueKey(),
					translateParams.readingframeMinus3.getUniqueKey(),
					translateParams.readingframePlus1.getUniqueKey(),
					translateParams.readingframePlus2.getUniqueKey(),
					translateParams.readingframePlus3.getUniqueKey(),
					translateParams.useCDSTranslation.getUniqueKey(),
					translateParams.useORFTranslation.getUniqueKey());
			}

			public void checkValidity(WizardErrorHandler errorHandler) {
				// The error is raised only while the step is enabled. For example, if all six
				// frames are unticked, CDS is forced off because the selection has no CDS feature,
				// and ORF is unticked, the user gets the general error.
				if (stepBuilder.getState().isEnabled() && translateParams.getSelectedReadingFrameKeys().isEmpty()
					&& !(Boolean) translateParams.useCDSTranslation.get() && !(Boolean) translateParams.useORFTranslation.get()) {
					errorHandler.put(InputError.createGeneralError("Select at least one reading frame or coding region."));
				}
			}
		});

		return builder.getFirstStep();
	}

	/**
	 * Gathers the feature types across all input objects through FeatureTools.getTypes and reports
	 * whether ORF is among them. The instance is stateless and static, so every wizard built by
	 * this action shares it.
	 */
	static final Predicate<ClcObject[]> INPUT_CONTAINS_ORF = new Predicate<ClcObject[]>() {

		public boolean isSatisfiedBy(ClcObject[] input) {
			Set<String> types = FeatureTools.getTypes(input);
			return types.contains(FeatureTypes.ORF);
		}

	};

	/**
	 * Works like INPUT_CONTAINS_ORF, but tests for the CDS feature type.
	 */
	static final Predicate<ClcObject[]> INPUT_CONTAINS_CDS = new Predicate<ClcObject[]>() {

		public boolean isSatisfiedBy(ClcObject[] input) {
			Set<String> types = FeatureTools.getTypes(input);
			return types.contains(FeatureTypes.CDS);
		}

	};

	protected String getHelpPropertyID() {
		return "TranslateToProteinAction";
	}

	/**
	 * Reports one output object no matter how many sequences are selected or how many frames are
	 * chosen.
	 */
	protected int getOutputObjectsCount(final AlgoParameters parameters, final ClcObject[] selectedObjects) {
		return 1;
	}

	@Override
	public String getToolTip() {
		return "Translate a nucleotide sequence to protein. Translate either whole sequence or specified coding regions";
	}

}
