/*
 * Callback that is given one input variant and iterators over the overlapping parameter-track
 * items; it returns a new variant, or null to drop the input.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

public interface VariantProcessor {
	Variant processVariant(TrackItem<Variant> inputItem, List<Iterator<TrackItem<?>>> overlappingIterators) throws AlgoException;
}
