/*
 * Holds amino acid background distributions for nine organism groups, each a row of 20 values in
 * the residue order returned by getAaNames. A static initializer files each row under its display
 * label, and getDistribution looks a row up by that label. getDistributionNames lists the same
 * nine labels for callers to choose from, and DistributionNamesEnum repeats them so that an enum's
 * getName can be used as a lookup key.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Named;

import java.util.Map;

/**
 * Simply bundles several AA distributions.
 */
public class AminoAcidBackgroundDistributions
{

    /**
     * These labels are the lookup keys and also the values returned by getDistributionNames; the
     * enum constants below must match them character for character or their lookups would fall
     * back to the human row.
     */
    private static final String HUMAN       = "Homo Sapiens (human)";
    private static final String MOUSE       = "Mus Musculus (mouse)";
    private static final String CELEGANS    = "C. Elegans (nematode)";
    private static final String BACTERIA    = "Bacteria";
    private static final String ARCHEA      = "Archea";
    private static final String MAMMALIA    = "Mammalia";
    private static final String PLANTS      = "Plants";
    private static final String RAT         = "Rattus Norvegicus (rat)";
    private static final String DROSOPHILA  = "Drosophila Melanogaster (Fruit Fly)";

    /**
     * Filled only by the static block below, once, when the class is initialized.
     */
    private static final Map<String,double[]> NAME_TO_DIST = CreateMap.of();

    // Order: Ala,Cys,Asp,Glu,Phe,Gly,His,Ile,Lys,Leu,Met,Asn,Pro,Gln,Arg,Ser,Thr,Val,Trp,Tyr

    private static final double[] BACTERIA_DIST = new double[] {9.1,1.0,5.6,6.7,3.9,7.5,2.2,6.5,5.7,9.8,2.4, 4.0,4.2,3.8,5.5,5.7,5.3,7.2,1.0,2.9};
    private static final double[] ARCHAEA_DIST  = new double[] {7.5,0.9,5.8,8.7,3.6,7.4,1.7,8.0,7.5,8.9,2.5, 3.7,4.1,2.0,5.6,5.1,4.6,7.9,0.8,3.5};
    private static final double[] MAMMALIA_DIST = new double[] {7.0,2.3,4.8,6.7,3.9,6.7,2.5,4.7,5.6,10.0,2.3,3.7,6.0,4.5,5.4,7.9,5.4,6.2,1.3,2.9};
    private static final double[] PLANT_DIST    = new double[] {7.2,1.6,5.0,6.1,4.7,7.2,2.3,6.0,6.0, 9.5,2.4,4.3,4.8,3.6,5.3,7.5,5.2,6.7,1.3,3.3};

    /**
     * The human row adds up to 100.1, so the values read as percentages per residue, with small
     * rounding drift.
     */
    private static final double[] MOUSE_DIST =  new double[]{7.0,2.3,5.0,6.9,3.8,6.7,2.5,4.4,5.6,9.9,2.2,3.7,6.1,4.7,5.6,8.1,5.3,6.2,1.2,2.8};
    private static final double[] HUMAN_DIST =  new double[] { 7.0,2.3,4.8,7.0,3.7,6.7,2.6,4.5,5.7,9.9,2.2,3.7,6.2,4.7,5.6,8.1,5.3,6.1,1.2,2.8};

    private static final double[] RAT_DIST = new double [] { 7.0,2.2,5.0,6.7,4.0,6.7,2.4,4.7,5.6,9.9,2.3,3.8,5.8,4.4,5.5,7.8,5.4,6.4,1.3,2.9};
    private static final double[] DROSOPHILA_DIST = new double[] { 7.5,1.8,5.3,6.3,3.7,6.3,2.7,5.1,5.7,9.1,2.5,4.7,5.2,5.2,5.4,8.1,5.5,5.9,1.0,3.0};
    private static final double[] C_ELEGANS_DIST = new double[] {6.7,1.9,5.6,6.9,4.4,5.7,2.3,5.8,6.5,8.5,2.7,4.8,4.8,4.2,5.4,7.7,5.6,6.3,1.1,3.1};

    static {
        NAME_TO_DIST.put( ARCHEA,       ARCHAEA_DIST   );
        NAME_TO_DIST.put( BACTERIA,     BACTERIA_DIST  );
        NAME_TO_DIST.put( CELEGANS,     C_ELEGANS_DIST );
        NAME_TO_DIST.put( DROSOPHILA,   DROSOPHILA_DIST);
        NAME_TO_DIST.put( HUMAN,        HUMAN_DIST     );
        NAME_TO_DIST.put( MAMMALIA,     MAMMALIA_DIST  );
        NAME_TO_DIST.put( MOUSE,        MOUSE_DIST     );
        NAME_TO_DIST.put( PLANTS,       PLANT_DIST     );
        NAME_TO_DIST.put( RAT,          RAT_DIST       );

    }

    /**
     * Returns a new array on each call, so changing it does not affect other callers; its order
     * differs from the enum's declaration order.
     */
    public static String[] getDistributionNames() {
        return new String[] {
            HUMAN, MOUSE, RAT, DROSOPHILA, CELEGANS, BACTERIA, ARCHEA, MAMMALIA, PLANTS
        };
    }

    public static String[] getAaNames() {
        return new String[] {
            "Ala","Cys","Asp","Glu","Phe","Gly","His","Ile","Lys","Leu","Met","Asn","Pro","Gln","Arg","Ser","Thr","Val","Trp","Tyr"
        };
    }

    /**
     * Each constant's getName and toString return a label equal to one of the string constants
     * above, so passing it to getDistribution finds the matching row.
     */
    public static enum DistributionNamesEnum implements Named {

        HUMAN(  "Homo Sapiens (human)" ),
        MOUSE(  "Mus Musculus (mouse)" ),
        CELEGANS(  "C. Elegans (nematode)" ),
        MAMMALIA(  "Mammalia" ),
        BACTERIA(  "Bacteria" ),
        ARCHEA(  "Archea" ),
        PLANTS(  "Plants" ),
        RAT  ( "Rattus Norvegicus (rat)" ),
        DROSOPHILA( "Drosophila Melanogaster (Fruit Fly)" );

        private final String name;

        DistributionNamesEnum( String name ) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Any name that is not a stored key, such as a misspelled label, gets the human distribution
     * rather than an error.
     */
    public static double[] getDistribution(String distributionName) {
        if ( NAME_TO_DIST.containsKey(distributionName) ) {
           return NAME_TO_DIST.get( distributionName );
        }

        return HUMAN_DIST;
    }

}
