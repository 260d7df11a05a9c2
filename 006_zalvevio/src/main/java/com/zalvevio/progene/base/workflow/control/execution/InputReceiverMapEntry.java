package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.progene.base.workflow.control.util.ExpectUniqueMapEntry;

/**
 * An entry in the {@link InputReceiverMap}.
 * 
 * @param <V>
 *          the class of the value associated with the {@link InputReceiver}
 */
class InputReceiverMapEntry<V> extends ExpectUniqueMapEntry<InputReceiver, V> {

	public InputReceiverMapEntry(final InputReceiver inputReceiver, final V value) {
		super(inputReceiver, value);
	}

	/**
	 * Same as getKey, named for the receiver role.
	 */
	public InputReceiver getInputReceiver() {
		return getKey();
	}

}
