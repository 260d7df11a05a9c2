/*
 * Holds an array snapshot of the given objects, and a null array stands for unknown input. Both
 * constructors copy, by clone or by toArray, so later changes to the caller's array or list do not
 * reach this selection. The factory methods mirror the interface's and differ only in how they
 * treat empty input.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

class AlgoInputSelectionClcObjects implements AlgoInputSelection {
	private final ClcObject[] inputs;

	public static AlgoInputSelection of(ClcObject[] inputs) {
		return new AlgoInputSelectionClcObjects(inputs);
	}

	public static AlgoInputSelection of(List<? extends ClcObject> inputs) {
		return new AlgoInputSelectionClcObjects(inputs);
	}

	public static AlgoInputSelection ofEmptyListIsUnknownInput(ClcObject... inputs) {
		return new AlgoInputSelectionClcObjects(inputs.length == 0 ? null : inputs);
	}

	public static AlgoInputSelection ofEmptyListIsUnknownInput(List<? extends ClcObject> inputs) {
		return new AlgoInputSelectionClcObjects(inputs.isEmpty() ? null : inputs);
	}

	public AlgoInputSelectionClcObjects(ClcObject[] inputs) {
		this.inputs = inputs == null ? null : inputs.clone();
	}

	public AlgoInputSelectionClcObjects(List<? extends ClcObject> inputs) {
		this.inputs = inputs == null ? null : inputs.toArray(ClcObject[]::new);
	}

	@Override public boolean isInputKnown() {
		// Null is the only unknown state, so an empty array, for example from of(new
		// ClcObject[0]), counts as known input with zero objects.
		return inputs != null;
	}

	@Override public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> inputChannel) {
		throw new UnsupportedOperationException();
	}

	@Override public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
		throw new UnsupportedOperationException();
	}

	@Override public ClcObject[] getAllInput() {
		// Returns the stored array itself, not a copy, so callers share it with this selection.
		return inputs;
	}
}
