/*
 * Exposes one chromosome's variants as an iterator of variant lists, together with that
 * chromosome's name and length.
 */
package com.zalvevio.baseimplementation.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

public interface VariantWritable {

    Iterator<List<Variant>> getVariantIterator();

    String getChromosomeName();

    Integer getChromosomeLength();
}
