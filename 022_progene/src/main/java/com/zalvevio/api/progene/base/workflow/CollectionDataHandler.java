/*
 * Collects every posted object into a list, optionally seeded with initial objects, and allows one
 * posting round only: after endPosting, another startPosting throws. getCollected returns the live
 * list, not a copy.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.AbstractOutputDataHandler;
import com.zalvevio.api.base.algorithm.CollectingOutputDataHandler;
import com.zalvevio.api.base.util.CreateList;

import java.util.List;

class CollectionDataHandler<T> extends AbstractOutputDataHandler<T> implements CollectingOutputDataHandler<T, List<T>> {

	private final List<T> objects = CreateList.of();
	private boolean alreadyPosted = false;

	CollectionDataHandler() {
		this(CreateList.<T>of());
	}

	CollectionDataHandler(List<T> initObjects) {
		// The initial objects are copied into this handler's own list.
		objects.addAll(initObjects);
	}

	@Override
	public void startPosting() {
		if (alreadyPosted) {
			throw new RuntimeException("The workflow only works with posting objects once to one channel!");
		}
	}

	@Override
	public void postOutputObject(T object) {
		objects.add(object);
	}

	@Override
	public void endPosting() {
		alreadyPosted = true;
	}

	public List<T> getCollected() {
		return objects;
	}

	@Override
	public void cleanup() {
	}
}
