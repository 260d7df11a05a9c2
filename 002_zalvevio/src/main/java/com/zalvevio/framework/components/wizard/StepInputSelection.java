/*
 * Presents a wizard step model's selected objects as an algorithm input selection, forwarding
 * whether the input is known and what it is; it declares no input channels.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

final class StepInputSelection implements AlgoInputSelection {

	// Fields //

	final AlgoWizardStepModel stepModel;

	// Constructor //

	StepInputSelection(final AlgoWizardStepModel model) {
		this.stepModel = model;
	}

	// Methods //

	@Override
	public boolean isInputKnown() {
		return stepModel.knowsSelectedObjects();
	}

	@Override
	public ClcObject[] getAllInput() {
		return stepModel.getSelectedObjects();
	}

	public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
		return Collections.emptyList();
	}

	public ClcObject[] getInputOn(final ChannelDescription<? extends ClcObject> kind) {
		// The channel list is empty, so every channel is unknown and any lookup throws.
		throw new IllegalArgumentException("Unknown channel " + kind);
	}
}
