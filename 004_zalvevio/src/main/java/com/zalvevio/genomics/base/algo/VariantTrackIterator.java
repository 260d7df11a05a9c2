/*
 * Adapts a track cursor of variants to PeekableIterator. At most one variant is held ahead in
 * peeked, and close closes the cursor.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariantTrackIterator implements PeekableIterator<Variant> {

	private final TrackCursor<Variant> cursor;
	private Variant peeked;

	public VariantTrackIterator(VariantTracklet variantTracklet) {
		this.cursor = variantTracklet.getCursor();
		this.peeked = null;
	}

	@Override
	public boolean hasNext() {
		return (peeked != null || cursor.hasNext());
	}

	@Override
	public Variant peek() {
		if (peeked == null) {
			// Pulls one element from the cursor only when nothing is held ahead.
			peeked = cursor.next().get();
		}
		return peeked;
	}

	@Override
	public Variant next() {
		Variant variant = null;
		// A held-ahead variant is returned and cleared first, so peek followed by next yields the
		// same variant once.
		if (peeked == null) {
			variant = cursor.next().get();
		} else {
			variant = peeked;
			peeked = null;
		}
		return variant;
	}

	@Override
	public void close() {
		cursor.close();
	}
}
