/*
 * Presents a main symbol source with a list of variants applied as a new symbol source, named from
 * the sample name and the main source's name. The merged length is computed once in the
 * constructor from each variant's span and symbols, and symbol iteration is delegated to
 * MergeWithVariantSymbolIterator over the same variant list. Ranged symbol iteration and both
 * residue iterators throw UnsupportedOperationException.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.List;

class MergeVariantsSymbolSource implements SymbolSource {

    private final List<? extends VariantDef> variants;
    private final SymbolSource mainSymbolSource;
    private final String name;
	private final Chromosome chromosome;
	private final int length;

    public MergeVariantsSymbolSource(
    		List<? extends VariantDef> variants,
            SymbolSource mainSymbolSource, String sampleSourceName) {
        super();
        this.variants = variants;
        this.mainSymbolSource = mainSymbolSource;
        this.name = sampleSourceName + " " +  mainSymbolSource.getName() + " consensus";
        // Each variant removes its span (end minus start) and adds its symbols: length 100 with a
        // variant spanning 10 to 12 carrying 3 symbols gives 100+3-2 = 101, and a span 20 to 25
        // with no symbols then subtracts 5 more.
        int netLength = mainSymbolSource.getLength();
        for(VariantDef variant : variants) {
        	int inserted = variant.getVariantSymbols().length;
			netLength += inserted;
        	int deleted = (variant.getMainEndPosition() - variant.getMainStartPosition());
        	netLength -= deleted;
        }
        this.length = netLength;
	    // The chromosome takes the merged name and length and is circular exactly when the main
	    // source is not linear.
	    this.chromosome = new Chromosome(this.name, this.length, !mainSymbolSource.isLinear());
    }
    
    public Chromosome getChromosome() {
		return this.chromosome;
	}



    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    @Override
    public boolean isLinear() {
        return this.mainSymbolSource.isLinear();
    }

    @Override
    public Alphabet getAlphabet() {
        return this.mainSymbolSource.getAlphabet();
    }

    @Override
    public BulkByteIterator getSymbolIterator() {
        return new MergeWithVariantSymbolIterator(this.variants, this.mainSymbolSource);
    }

    @Override
    public BulkByteIterator getSymbolIterator(final int start, final int end) {
        // Only whole-sequence iteration from the start is available for the merged source.
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator(final int start, final int end) {
        throw new UnsupportedOperationException();
    }

}
