/*
 * Adapts a variant track cursor to PeekableIterator by caching at most one Variant read ahead, so
 * peek and next agree. close releases the cursor.
 */
package com.zalvevio.genomics.base.algo.localrealignment.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariantIterator implements PeekableIterator<Variant> {

	private final TrackCursor<Variant> cursor;
	private Variant peek;

	public VariantIterator(final VariantTracklet variantTracklet) {
		this.cursor = variantTracklet.getCursor();
		this.peek = null;
	}

	@Override
	public boolean hasNext() {
		return this.peek != null || this.cursor.hasNext();
	}

	@Override
	public Variant peek() {
		if (this.peek == null) {
			// Once a Variant is cached, hasNext stays true even if the cursor is exhausted.
			this.peek = this.cursor.next().get();
		}
		return this.peek;
	}

	@Override
	public Variant next() {
		Variant v = null;
		// With nothing cached, this reads straight from the cursor, the same as a peek followed by
		// clearing it.
		if (this.peek == null) {
			v = this.cursor.next().get();
		} else {
			v = this.peek;
			this.peek = null;
		}

		return v;
	}

	@Override
	public void close() {
		this.cursor.close();
	}

}
