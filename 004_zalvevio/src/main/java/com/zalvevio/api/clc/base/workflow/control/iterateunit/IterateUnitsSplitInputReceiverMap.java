/*
 * Map keyed by split input receivers. putFor and getFor handle single entries, and getEntrySet
 * exposes receiver and value pairs through the nested Entry type.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Collection;

public interface IterateUnitsSplitInputReceiverMap<V>
{

	public Collection<Entry<V>> getEntrySet();

	public void putFor(IterateUnitsSplitInputReceiver receiver, V value);

	public V getFor(IterateUnitsSplitInputReceiver receiver);

	public interface Entry<V>
	{

		public IterateUnitsSplitInputReceiver getInputReceiver();

		public V getValue();

	}

}
