/*
 * Track session whose data is a BulkByteIterator, read item by item as Byte, with its Alphabet.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public interface SymbolTrackSession extends PositionalTrackSession<BulkByteIterator, Byte> {

    Alphabet getAlphabet();

}
