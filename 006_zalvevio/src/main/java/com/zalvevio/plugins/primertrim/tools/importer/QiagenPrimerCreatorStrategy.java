package com.zalvevio.plugins.primertrim.tools.importer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Factory to be able to import Qiagen specific primers.
 * </br></br>
 * Using the Qiagen annotation format. The tokens must be tab delimited in the following order.
 * </br> query.id |&lt;tab&gt;| leftprimer.loc |&lt;tab&gt;| rightprimer.loc |&lt;tab&gt;| leftprimer.sym |&lt;tab&gt;| rightprimer.sym |&lt;tab&gt;| rightprimer.u |&lt;tab&gt;| gene
 *
 */
public class QiagenPrimerCreatorStrategy implements PrimerCreatorStrategy {

    /**
     * Per-instance counter that numbers pairs in file order, from 1.
     */
    private int primerPairNumber = 1;

    private static final int CHR_INDEX = 0;
    private static final int FORWARD_INDEX = 1;
    private static final int REVERSE_INDEX = 2;
    private static final int FORWARD_SYMBOLS_INDEX = 3;
    private static final int REVERSE_SYMBOLS_INDEX = 4;
    /**
     * Column 5 (rightprimer.u) is never read. The gene is taken from column 6.
     */
    private static final int GENE_INDEX = 6;

    /**
     * Key to access gene name of a primer.
     */
    public static final String GENE_KEY = "gene";

    /**
     * The primer sequence
     */
    public static final String SYMBOLS_KEY = "Symbols";

    /**
     * The reverse complement primer sequence
     */
    public static final String REV_COMP_SYMBOLS_KEY = "Reverse Complement " + SYMBOLS_KEY;

    @Override
    public PrimerPair getPrimerPair(String[] tokens) {
        String chrName = tokens[CHR_INDEX];
        // Non-numeric locations throw NumberFormatException.
        int lLoc = Integer.parseInt(tokens[FORWARD_INDEX]);
        int rLoc = Integer.parseInt(tokens[REVERSE_INDEX]);
        String lSym = tokens[FORWARD_SYMBOLS_INDEX];
        String rSym = tokens[REVERSE_SYMBOLS_INDEX];
        String gene = tokens[GENE_INDEX];

        // The forward primer ends at lLoc. lLoc 1000 with a 20-symbol primer gives Region(980,
        // 1000).
        Region lRegion = new Region(lLoc - lSym.length(), lLoc, Region.STRAND_PLUS);
        // The reverse primer starts just past rLoc. rLoc 2000 with 20 symbols gives Region(2001,
        // 2021).
        Region rRegion = new Region(rLoc + 1, rLoc + rSym.length() + 1, Region.STRAND_MINUS);
        String type = "Primer-" + primerPairNumber;

        // Features are named by pair number, not by gene. The gene goes only into the annotation.
        Feature lFeature = new Feature("Forward QIAGEN Primer-" + primerPairNumber, lRegion, "Primer");
        Feature rFeature = new Feature("Reverse QIAGEN Primer-" + primerPairNumber, rRegion, "Primer");

        lFeature.addAnnotation("PrimerId", type);
        lFeature.addAnnotation(GENE_KEY, gene);
        rFeature.addAnnotation("PrimerId", type);
        rFeature.addAnnotation(GENE_KEY, gene);

        primerPairNumber++;

        return new PrimerPair(chrName, lFeature, rFeature);
    }

    @Override
    public boolean allowExtraColumns() {
        // Exactly 7 columns are required. An eighth non-empty column makes the importer throw.
        return false;
    }

    @Override
    public int getMinimumColumnCount() {
        return 7;
    }

}
