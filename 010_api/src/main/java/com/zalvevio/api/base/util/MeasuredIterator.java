package com.zalvevio.api.base.util;

import com.zalvevio.api.base.process.Activity;

import java.util.Iterator;

class MeasuredIterator<E> implements Iterator<E> {
	final Iterator<E> iterator;
	final Activity activity;
	final int elementCount;

	MeasuredIterator(final Iterator<E> iterator, final Activity activity, final int elementCount) {
		this.iterator = iterator;
		this.activity = activity;
		this.elementCount = elementCount;
		this.returned = 0;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public E next() {
		final E next = iterator.next();
		if (activity != null) {
			returned++;
			if ((elementCount & ~0x3FF) != 0) {
				// switch only if the elementCount was at least the granularity
				if ((returned & 0x3FF) == 0) {
					// update the activity every 1024 iterations
					// when the iteration was across at least a granularity of 1024 elements
					activity.setProgress((double)returned / elementCount);
				}
			}
			else {
				// there is no granularity issue
				activity.setProgress((double)returned / elementCount);
			}
		}
		return next;
	}

	int returned;

	@Override
	public void remove() {
		iterator.remove();
	}
}
