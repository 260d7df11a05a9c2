/*
 * Base class for the extract-sequences actions. It runs ExtractSequencesAlgo on sequence
 * containers, and its first wizard step asks for the destination. Subclasses say through
 * isToolBoxAction whether they are the toolbox variant, and the inner step model exposes that
 * value to its step view. The estimated output count depends on whether extraction goes to a list.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.plugins.algorithms.extractsequences.ExtractSequencesAlgo;
import com.zalvevio.plugins.algorithms.extractsequences.ExtractSequencesInterpreter;

abstract class ExtractSequenceAction extends RemoteAlgoAction {
	private static final long serialVersionUID = -4220108402102853981L;

	@Override
	protected int getOutputObjectsCount(AlgoParameters parameters, ClcObject[] selectedObjects) {
		// Extracting to a list gives a fixed count of 3. Otherwise there is one output per
		// sequence across all selected objects, so two lists holding 5 and 7 sequences give 12,
		// with the long total narrowed to int.
		if (getParams(parameters).isExtractToList()) {
			return 3;
		}
		return (int) SequenceTools.getSequenceCount(SequenceType.ALL, selectedObjects);
	}

	/**
	 * Wraps a new interpreter around the parameters on every call; nothing is cached.
	 */
	private ExtractSequencesInterpreter getParams(AlgoParameters parameters) {
		return new ExtractSequencesInterpreter(parameters);
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters defaultAlgoParameters, ClcWizardStepModel nextStep) {
		// The step gets a view bound to both the step model and the manager, and the step passed
		// as nextStep follows it in the wizard.
		AlgoWizardStepModel stepModel = new ExtractModeWizardStepModel(defaultAlgoParameters, nextStep);
		stepModel.setView(new ExtractSequencesStepView(stepModel, manager));
		return stepModel;
	}

	@Override
	public String getToolTip() {
		return "Extract individual sequences from a sequence list";
	}

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		return new MultiSelectClassRestrictor(new Class[]{BasicSequenceAccessible.class}, "Select sequence containers");
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/extract_from_sequencelist");
	}

	public String getName() {
		return "Extract Sequences";
	}

	public Algo createAlgo() {
		return new ExtractSequencesAlgo(manager);
	}

	public abstract boolean isToolBoxAction();

	/**
	 * This class is non-static, so getIsActionToolBox can call the enclosing action's
	 * isToolBoxAction. Its constructor is private, so only getFirstStep in this file builds it.
	 */
	public final class ExtractModeWizardStepModel extends AlgoWizardStepModel {
		private ExtractModeWizardStepModel(AlgoParameters defaultParameters, ClcWizardStepModel nextStep) {
			super(defaultParameters, nextStep);
		}

		public boolean getIsActionToolBox() {
			return isToolBoxAction();
		}

		public String getShortDescription() {
			return "Select destination";
		}

		@Override
		public String getUniqueStepID() {
			// Every instance of this step returns the same fixed ID.
			return "unique";
		}
	}
}
