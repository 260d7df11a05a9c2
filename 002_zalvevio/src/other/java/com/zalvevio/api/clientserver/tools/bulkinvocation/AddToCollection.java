/*
 * Callback that adds each delivered value to a caller-supplied collection, logging exceptions
 * through its base class.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import java.util.Collection;

public class AddToCollection<R> extends OnValue<R> {
	Collection<? super R> collection;

	public AddToCollection(final Collection<? super R> collection) {
		super();
		this.collection = collection;
	}

	@Override
	public void value(R value) {
		collection.add(value);
	}

}
