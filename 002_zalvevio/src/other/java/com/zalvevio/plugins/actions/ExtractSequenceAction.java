/*
 * Abstract base for the Extract Sequences algorithm action, which runs ExtractSequencesAlgo on
 * sequence containers. The wizard has one destination step shown with ExtractSequencesStepView.
 * Subclasses decide isToolBoxAction, and the step exposes that value to its view. The expected
 * number of outputs comes from an interpreter built from the parameters.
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
	protected int getOutputObjectsCount(AlgoParameters params, ClcObject[] inputs) {
		// A new interpreter is built from the parameters on each call; none is cached.
		ExtractSequencesInterpreter interpreter = createInterpreter(params);
		if(interpreter.isExtractToList()) {
			// List mode reports a fixed 3. Otherwise each sequence across all inputs counts as one
			// output; for example, two lists of 4 and 6 sequences give 10.
			return 3;
		} else {
			return (int) SequenceTools.getSequenceCount(SequenceType.ALL, inputs);
		}
	}

	private ExtractSequencesInterpreter createInterpreter(AlgoParameters params) {
		return new ExtractSequencesInterpreter(params);
	}

	/**
	 * Non-static so isToolBoxAction can delegate to the enclosing action. Its private constructor
	 * means only this class creates it, in getFirstStep.
	 */
	public final class ExtractSequenceDestinationStep extends AlgoWizardStepModel {

		private ExtractSequenceDestinationStep(AlgoParameters params, ClcWizardStepModel previousStep) {
			super(params, previousStep);
		}

		public boolean isToolBoxAction() {
			return ExtractSequenceAction.this.isToolBoxAction();
		}

		@Override
		public String getShortDescription() {
			return "Select destination";
		}

		@Override
		public String getUniqueStepID() {
			// Returns the same ID "unique" for every instance of this step.
			return "unique";
		}

	}

	@Override
    public ClcWizardStepModel getFirstStep(AlgoParameters params, ClcWizardStepModel wizardModel) {
		AlgoWizardStepModel destinationStep = new ExtractSequenceDestinationStep(params, wizardModel);
		// manager is the inherited workbench manager field; the view is attached before the step
		// is returned to the wizard.
		destinationStep.setView(new ExtractSequencesStepView(destinationStep, manager));
		return destinationStep;
	}

	public abstract boolean isToolBoxAction();

	@Override
	public String getToolTip() {
		return "Extract individual sequences from a sequence list";
	}

	@Override
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Accepts only BasicSequenceAccessible objects as inputs.
		return new MultiSelectClassRestrictor(new Class[]{BasicSequenceAccessible.class}, "Select sequence containers");
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/extract_from_sequencelist");
	}

	public String getName() {
		return "Extract Sequences";
	}

	public Algo createAlgo() {
		return new ExtractSequencesAlgo(manager);
	}
}
