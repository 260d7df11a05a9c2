package com.zalvevio.genomics.base.algo.consensusfromvariants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Groups variants added in non-decreasing start order. The start is fixed by the first variant,
 * and the end is the largest end seen so far.
 */
class VariantDefCluster {
    private final Collection<VariantDef> variants = new ArrayList();
    private final int mainStartPosition;
    /**
     * Starts at Integer.MIN_VALUE so the first add's end always wins the max.
     */
    private int mainEndPosition = -2147483648;

    public VariantDefCluster(VariantDef first) {
        this.add(first);
        this.mainStartPosition = first.getMainStartPosition();
    }

    public int getMainEndPosition() {
        return this.mainEndPosition;
    }

    public void add(VariantDef variant) {
        int incomingMainStartPosition = variant.getMainStartPosition();
        if (incomingMainStartPosition < this.mainStartPosition) {
            throw new IllegalStateException("Expected variants by non-decreasing start position, got " + this.mainStartPosition + " and then " + incomingMainStartPosition);
        }
        // The end only grows, so a short later variant never shrinks the cluster.
        this.mainEndPosition = Math.max(this.mainEndPosition, variant.getMainEndPosition());
        this.variants.add(variant);
    }

    public Collection<VariantDef> getMerged(byte ambiguousSymbol) {
        // A lone variant is returned as is, without merging.
        if (this.variants.size() == 1) {
            return this.variants;
        }

        // If any variant changes length, positions cannot be lined up. A single variant is chosen
        // instead of a per-position consensus.
        if (hasIndels()) {
            VariantDef highestFrequencyVariant = this.getHighestFrequencyVariant();
            return Collections.singleton(highestFrequencyVariant);

        } else { //we are only looking at substitutions in this cluster
            int length = this.mainEndPosition - this.mainStartPosition;
            byte[] consensus = new byte[length];
            for (int i = 0; i < consensus.length; i++) { //for each main position in the region
                int position = this.mainStartPosition + i;
                Byte consensusSymbol = null;
                for (VariantDef variant : this.variants) {
                    int curVarMainStartPosition = variant.getMainStartPosition();
                    int curVarMainEndPosition = variant.getMainEndPosition();
                    // Only variants covering this position vote. If they disagree, the position
                    // gets ambiguousSymbol.
                    if (position >= curVarMainStartPosition && curVarMainEndPosition > position) {
                        byte[] variantSymbols = variant.getVariantSymbols();
                        //Because this cluster only has substitutions in it, all main and variant substitute lengths are equal.
                        //So, we can simply line up index i from the first variant with i from the next variant.
                        byte symbol = variantSymbols[i + this.mainStartPosition - curVarMainStartPosition];
                        if (consensusSymbol == null) {
                            consensusSymbol = symbol;
                        } else {
                            if (symbol != consensusSymbol) {
                                consensusSymbol = ambiguousSymbol;
                            }
                        }
                    }
                }
                consensus[i] = consensusSymbol;
            }
            MergedVariantDef mergedVariant = new MergedVariantDef(this.mainStartPosition, this.mainEndPosition, consensus);
            return Collections.singleton(mergedVariant);
        }
    }

    /**
     * Returns the first variant that has no frequency. Otherwise it returns the highest-frequency
     * variant, with the earliest one winning ties.
     */
    private VariantDef getHighestFrequencyVariant() {
        SequenceAlternationVariantDef bestSoFar = null;
        double bestFrequency = 0.0;
        for (VariantDef variant : this.variants) {
            //If there are non sequence alternation variants (maybe structural variants), we can't be sure that frequency is a valid score
            if (variant instanceof SequenceAlternationVariantDef) {
                SequenceAlternationVariantDef cast = (SequenceAlternationVariantDef) variant;
                double frequency = cast.getFrequency();
                // The null check lets the first variant be chosen even with frequency 0 or below.
                if (bestSoFar == null || bestFrequency < frequency) {
                    bestSoFar = cast;
                    bestFrequency = frequency;
                }
            } else {
                //We can't be sure that a frequency is actually appropriate in this case, so give up and return this variant.
                return variant;
            }
        }
        return bestSoFar;
    }

    private boolean hasIndels() {
        for (VariantDef variant : this.variants) {
            if (variant.isIndel()) {
                return true;
            }
        }
        return false;
    }
}
