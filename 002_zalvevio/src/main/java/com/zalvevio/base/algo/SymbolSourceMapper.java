/*
 * Presents each BasicSequence as a SymbolSource that passes length, topology, alphabet and symbol
 * access straight to the sequence but gives a number as its name, which PfamDomainSearch writes as
 * the FASTA header.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

// Names each mapped sequence by a running counter starting at 1
final class SymbolSourceMapper implements Mapper<BasicSequence, SymbolSource> {
    
    public SymbolSource getMappingOf(final BasicSequence source) {
        return new SymbolSource() {

            public String getName() {
                // Each call returns the next number, so names match PfamDomainSearch's numbering
                // only if getName is called once per sequence, in order.
                return String.valueOf(nameCounter++);
            }

            public int getLength() {
                return source.getLength();
            }

            public boolean isLinear() {
                return source.isLinear();
            }

            public Alphabet getAlphabet() {
                return source.getAlphabet();
            }

            public BulkByteIterator getSymbolIterator() {
                return source.getSymbolIterator();
            }

            public BulkByteIterator getSymbolIterator(int start, int length) {
                return source.getSymbolIterator(start, length);
            }

            public BulkByteIterator getResidueIterator() {
                return source.getResidueIterator();
            }

            public BulkByteIterator getResidueIterator(int start, int length) {
                return source.getResidueIterator(start, length);
            }
        };
    }
    /**
     * Shared by every SymbolSource this mapper creates; PfamDomainSearch builds a new mapper for
     * its FASTA file.
     */
    int nameCounter = 1;
}
