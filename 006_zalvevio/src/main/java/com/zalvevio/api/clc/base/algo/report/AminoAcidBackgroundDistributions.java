/*
 * Holds fixed background values for twenty amino acids in nine organism groups and looks them up
 * by display name. The name constants are the keys of the map filled in the static block and also
 * the enum's display names, so any enum constant's getName finds a stored array. getAaNames
 * returns twenty three-letter codes, the same count each array holds. Names that are not keys fall
 * back to the human array.
 */
package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Named;

import java.util.Map;

public class AminoAcidBackgroundDistributions {
    private static final String HUMAN = "Homo Sapiens (human)";
    private static final String MOUSE = "Mus Musculus (mouse)";
    private static final String CELEGANS = "C. Elegans (nematode)";
    private static final String BACTERIA = "Bacteria";
    private static final String ARCHEA = "Archea";
    private static final String MAMMALIA = "Mammalia";
    private static final String PLANTS = "Plants";
    private static final String RAT = "Rattus Norvegicus (rat)";
    private static final String DROSOPHILA = "Drosophila Melanogaster (Fruit Fly)";
    
    
    /**
     * Starts empty and is filled only by the static block below; getDistribution is the only
     * reader.
     */
    private static final Map<String,double[]> NAME_TO_DIST = CreateMap.of();
    
    public static String[] getDistributionNames() {
        // Builds a new array on every call, so callers may change it freely; its order differs
        // from the enum's declaration order.
        String[] names = new String[]{HUMAN, MOUSE, RAT, DROSOPHILA, CELEGANS, BACTERIA, ARCHEA, MAMMALIA, PLANTS};
        return names;
    }
    
    /**
     * Offers the same nine display strings as Named choices; toString returns the display string
     * rather than the constant name, so MOUSE prints as "Mus Musculus (mouse)".
     */
    public enum DistributionNamesEnum implements Named {
        HUMAN(AminoAcidBackgroundDistributions.HUMAN), 
        MOUSE(AminoAcidBackgroundDistributions.MOUSE), 
        CELEGANS(AminoAcidBackgroundDistributions.CELEGANS), 
        MAMMALIA(AminoAcidBackgroundDistributions.MAMMALIA), 
        BACTERIA(AminoAcidBackgroundDistributions.BACTERIA), 
        ARCHEA(AminoAcidBackgroundDistributions.ARCHEA), 
        PLANTS(AminoAcidBackgroundDistributions.PLANTS), 
        RAT(AminoAcidBackgroundDistributions.RAT), 
        DROSOPHILA(AminoAcidBackgroundDistributions.DROSOPHILA);
        
        private final String name;

        private DistributionNamesEnum(String name) {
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
    
    public static String[] getAaNames() {
        String[] names = new String[]{"Ala", "Cys", "Asp", "Glu", "Phe", "Gly", "His", "Ile", "Lys", "Leu", "Met", "Asn", "Pro", "Gln", "Arg", "Ser", "Thr", "Val", "Trp", "Tyr"};
        return names;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes what later
     * callers get. Any name that is not one of the nine keys, such as a misspelling, yields
     * HUMAN_DIST.
     */
    public static double[] getDistribution(String distName) {
        if (NAME_TO_DIST.containsKey(distName))
            return NAME_TO_DIST.get(distName);
        return HUMAN_DIST;
    }
    
    /**
     * Every array has twenty values, as many as getAaNames has names, and the totals sit near 100:
     * 100.0 here and 100.1 for HUMAN_DIST.
     */
    private static final double[] BACTERIA_DIST = new double[]{9.1,1.0,5.6,6.7,3.9,7.5,2.2,6.5,5.7,9.8,2.4,4.0,4.2,3.8,5.5,5.7,5.3,7.2,1.0,2.9};
    private static final double[] ARCHAEA_DIST = new double[]{7.5,0.9,5.8,8.7,3.6,7.4,1.7,8.0,7.5,8.9,2.5,3.7,4.1,2.0,5.6,5.1,4.6,7.9,0.8,3.5};
    private static final double[] MAMMALIA_DIST = new double[]{7.0,2.3,4.8,6.7,3.9,6.7,2.5,4.7,5.6,10.0,2.3,3.7,6.0,4.5,5.4,7.9,5.4,6.2,1.3,2.9};
    private static final double[] PLANT_DIST = new double[]{7.2,1.6,5.0,6.1,4.7,7.2,2.3,6.0,6.0,9.5,2.4,4.3,4.8,3.6,5.3,7.5,5.2,6.7,1.3,3.3};
    private static final double[] MOUSE_DIST = new double[]{7.0,2.3,5.0,6.9,3.8,6.7,2.5,4.4,5.6,9.9,2.2,3.7,6.1,4.7,5.6,8.1,5.3,6.2,1.2,2.8};
    private static final double[] HUMAN_DIST = new double[]{7.0,2.3,4.8,7.0,3.7,6.7,2.6,4.5,5.7,9.9,2.2,3.7,6.2,4.7,5.6,8.1,5.3,6.1,1.2,2.8};
    private static final double[] RAT_DIST = new double[]{7.0,2.2,5.0,6.7,4.0,6.7,2.4,4.7,5.6,9.9,2.3,3.8,5.8,4.4,5.5,7.8,5.4,6.4,1.3,2.9};
    private static final double[] DROSOPHILA_DIST = new double[]{7.5,1.8,5.3,6.3,3.7,6.3,2.7,5.1,5.7,9.1,2.5,4.7,5.2,5.2,5.4,8.1,5.5,5.9,1.0,3.0};
    private static final double[] C_ELEGANS_DIST = new double[]{6.7,1.9,5.6,6.9,4.4,5.7,2.3,5.8,6.5,8.5,2.7,4.8,4.8,4.2,5.4,7.7,5.6,6.3,1.1,3.1};
    
    static {
        // This block runs after the array fields above because static initializers run in textual
        // order; moving it above the array declarations would store nulls.
        NAME_TO_DIST.put(ARCHEA, ARCHAEA_DIST);
        NAME_TO_DIST.put(BACTERIA, BACTERIA_DIST);
        NAME_TO_DIST.put(CELEGANS, C_ELEGANS_DIST);
        NAME_TO_DIST.put(DROSOPHILA, DROSOPHILA_DIST);
        NAME_TO_DIST.put(HUMAN, HUMAN_DIST);
        NAME_TO_DIST.put(MAMMALIA, MAMMALIA_DIST);
        NAME_TO_DIST.put(MOUSE, MOUSE_DIST);
        NAME_TO_DIST.put(PLANTS, PLANT_DIST);
        NAME_TO_DIST.put(RAT, RAT_DIST);

    }
    
    
    
}
