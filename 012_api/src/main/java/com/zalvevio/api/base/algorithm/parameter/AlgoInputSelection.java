/*
 * Describes which inputs an algorithm will get. Factories pick the implementation: unknownInput
 * returns a shared instance that reports no known input, of(Algo) reads the algorithm's inputs on
 * demand, and the ClcObject factories snapshot the given objects. Here a null array or list means
 * unknown input.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface AlgoInputSelection {
	boolean isInputKnown();
	ClcObject[] getAllInput();
	List<ChannelDescription<? extends ClcObject>> getInputChannels();
	ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> inputChannel);

	static AlgoInputSelection unknownInput() {
		return AlgoInputSelectionUnknown.INSTANCE;
	}

	static AlgoInputSelection of(Algo algo) {
		return new AlgoInputSelectionAlgo(algo);
	}

	static AlgoInputSelection of(ClcObject input) {
		// List.of rejects null elements, so a null single input is passed on as a null list, which
		// marks the input as unknown.
		return new AlgoInputSelectionClcObjects(input == null ? null : List.of(input));
	}

	static AlgoInputSelection of(ClcObject[] inputs) {
		return new AlgoInputSelectionClcObjects(inputs);
	}

	static AlgoInputSelection of(List<? extends ClcObject> inputs) {
		return new AlgoInputSelectionClcObjects(inputs);
	}

	static AlgoInputSelection ofEmptyListIsUnknownInput(ClcObject... inputs) {
		return new AlgoInputSelectionClcObjects(inputs.length == 0 ? null : inputs);
	}

	static AlgoInputSelection ofEmptyListIsUnknownInput(List<? extends ClcObject> inputs) {
		// A null list and an empty list both become unknown input, whereas of(List) keeps an empty
		// list as known input with no objects.
		return new AlgoInputSelectionClcObjects((inputs == null || inputs.isEmpty()) ? null : inputs);
	}
}
