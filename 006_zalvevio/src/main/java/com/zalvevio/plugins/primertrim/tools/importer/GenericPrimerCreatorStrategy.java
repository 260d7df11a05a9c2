/*
 * Turns one tab-split line into a primer pair. The line has six columns: chromosome name, forward
 * start and end, reverse start and end, and a name. Each call builds a plus-strand and a
 * minus-strand feature of type "Primer", tags both with one shared pair id, and advances a counter
 * kept in the instance.
 */
package com.zalvevio.plugins.primertrim.tools.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Using a generic file format. The tokens must be tab delimited in the following order.
 * </br> CHR_NAME |&lt;tab&gt;| FORWARD_START |&lt;tab&gt;| FORWARD_END |&lt;tab&gt;| REVERSE_START |&lt;tab&gt;| REVERSE_END |&lt;tab&gt;| NAME
 *
 */
public class GenericPrimerCreatorStrategy implements PrimerCreatorStrategy {

    /**
     * Counts the pairs this instance has made, so ids run Primer-1, Primer-2 and so on in call
     * order. The count carries on if the same instance is used for another file.
     */
    private int primerPairNumber = 1;

    private static final int CHR_INDEX = 0;
    private static final int FORWARD_START_INDEX = 1;
    private static final int FORWARD_END_INDEX = 2;
    private static final int REVERSE_START_INDEX = 3;
    private static final int REVERSE_END_INDEX = 4;
    private static final int NAME_INDEX = 5;

    @Override
    public PrimerPair getPrimerPair(String[] tokens) {
        String chrName = tokens[CHR_INDEX];
        // Integer.parseInt throws NumberFormatException on a position that is not a whole number,
        // so the import stops with that exception rather than an AlgoException.
        int forwardStartIndex = Integer.parseInt(tokens[FORWARD_START_INDEX]);
        int forwardEndIndex = Integer.parseInt(tokens[FORWARD_END_INDEX]);
        int reverseStartIndex = Integer.parseInt(tokens[REVERSE_START_INDEX]);
        int reverseEndIndex = Integer.parseInt(tokens[REVERSE_END_INDEX]);
        String name = tokens[NAME_INDEX];

        Region forwardRegion = new Region(forwardStartIndex, forwardEndIndex, Region.STRAND_PLUS);
        // For the reverse region the end column is passed first and the start column second.
        Region reverseRegion = new Region(reverseEndIndex, reverseStartIndex, Region.STRAND_MINUS);

        Feature lFeature = new Feature("Forward " + name, forwardRegion, "Primer");
        Feature rFeature = new Feature("Reverse " + name, reverseRegion, "Primer");

        String pairId = "Primer-" + primerPairNumber;

        lFeature.addAnnotation("PrimerId", pairId);
        rFeature.addAnnotation("PrimerId", pairId);

        primerPairNumber++;

        return new PrimerPair(chrName, lFeature, rFeature);
    }

    @Override
    public boolean allowExtraColumns() {
        return true;
    }

    @Override
    public int getMinimumColumnCount() {
        // Matches the six indices above, and the facade rejects shorter lines. Because extra
        // columns are allowed, anything after the name column is ignored.
        return 6;
    }

}
