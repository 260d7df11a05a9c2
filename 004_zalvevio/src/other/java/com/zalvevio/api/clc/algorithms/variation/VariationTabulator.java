package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class for showing a list of variations in a table.
 */
public class VariationTabulator {

    /**
     * Column headings. getColumnHeadings, getColumnTypes and getRow must add columns in the same
     * order and under the same conditions, or values end up under the wrong heading.
     */
    private static final String CONTIG = "Mapping";
    private static final String VARIATION_TYPE = "Type";
    private static final String ALLELE_VARIATION = "Allele";
    private static final String LINKAGE_GROUP = "Linkage";
    private static final String ZYGOSITY = "Zygosity";
    private static final String FREQUENCIES = "Frequency";
    private static final String COUNTS = "Count";
    private static final String COVERAGE = "Coverage";
    private static final String OVERLAPPING_ANNOTATIONS = "Overlapping annotations";
    private static final String DNA_CHANGE = "Coding region change";
    private static final String AMINO_ACID_CHANGE = "Amino acid change";
    private static final String PROBABILITY = "Probability";
    private static final String FORWARD_REVERSE_BALANCE = "Forward/reverse balance";
    private static final String AVERAGE_QUALITY = "Average quality";
    private static final String HYPER_ALLELIC = "Hyper-allelic";
    
    private final String mainPositionPrefix;
    private final String mainSymbolsPrefix;
    private final Alphabet dna = AlphabetTools.getDnaAlphabet();
    private String clusterName;
    private final ShowProbability showProbability;
    private ShowHyperAllelic showHyperAllelic;
    private final DynamicLinkageNameGenerator dynamicLinkageNamesGenerator = new DynamicLinkageNameGenerator();

    public enum ShowProbability {

        YES, NO
    }
    
    public enum ShowHyperAllelic {
        YES, NO
    }

    /**
     * Construct a variation tabulator.
     * @param isConsensus use the columns for variations on the
     * consensus sequence
     * @param showProbability whether to show probabilities
     */
    public VariationTabulator(boolean isConsensus, ShowProbability showProbability) {
        this(isConsensus, showProbability, ShowHyperAllelic.NO);
    }
    
    /**
     * Construct a variation tabulator.
     * @param isConsensus use the columns for variations on the
     * consensus sequence
     * @param showProbability whether to show probabilities
     * @param showHyperAllelic whether to show the hyper-allelic column
     */
    public VariationTabulator(boolean isConsensus, ShowProbability showProbability, ShowHyperAllelic showHyperAllelic) {
        this.showProbability = showProbability;
        this.showHyperAllelic = showHyperAllelic;
        // Selects the position and symbol headings; both prefixes are always non-null.
        if (isConsensus) {
            mainPositionPrefix = "Consensus Position";
            mainSymbolsPrefix = "Consensus";
        } else {
            mainPositionPrefix = "Reference Position";
            mainSymbolsPrefix = "Reference";
        }
    }

    /**
     * Get the column headings to use with this tabulator.
     * @return an array of headings
     */
    public String[] getColumnHeadings() {
        // The Mapping column appears only after setClusterName has been given a non-null name.
        List<String> l = new ArrayList<String>();
        if (clusterName != null) {
            l.add(CONTIG);
        }
        if (mainPositionPrefix != null) {
            l.add(mainPositionPrefix);
        }
        l.add(VARIATION_TYPE);
        l.add("Length");
        l.add(mainSymbolsPrefix);
        l.add(ALLELE_VARIATION);
        l.add(LINKAGE_GROUP);
        l.add(ZYGOSITY);
        l.add(COUNTS);
        l.add(COVERAGE);
        l.add(FREQUENCIES);
        if (showProbability == ShowProbability.YES) {
            l.add(PROBABILITY);
        }
        if(showHyperAllelic == ShowHyperAllelic.YES) {
            l.add(HYPER_ALLELIC);
        }
        l.add(FORWARD_REVERSE_BALANCE);
        l.add(AVERAGE_QUALITY);
        l.add(OVERLAPPING_ANNOTATIONS);
        l.add(DNA_CHANGE);
        l.add(AMINO_ACID_CHANGE);
        return l.toArray(new String[l.size()]);
    }

    /**
     * Get the appropriate column types to use with the headings
     * obtained using <code>getColumnHeadings</code>.
     * @return a list of formats
     */
    public Class<?>[] getColumnTypes() {
        // One type per heading, in the same order as getColumnHeadings.
        List<Class<?>> l = new ArrayList<Class<?>>();
        if (clusterName != null) {
            l.add(String.class);
        }
        if (mainPositionPrefix != null) {
            l.add(Integer.class);
        }
        l.add(String.class);
        l.add(Integer.class);
        l.add(String.class);
        l.add(String.class);
        l.add(AtomicReference.class);
        l.add(String.class);
        l.add(Integer.class);
        l.add(Integer.class);
        l.add(Double.class);
        if (showProbability == ShowProbability.YES) {
            l.add(Double.class);
        }
        if(showHyperAllelic == ShowHyperAllelic.YES) {
            l.add(String.class);            
        }
        l.add(Double.class);
        l.add(String.class);
        l.add(String.class);
        l.add(String.class);
        l.add(String.class);
        return l.toArray(new Class<?>[l.size()]);
    }

    
    
    /**
     * Suggest default columns to display.
     * All columns whose heading contains no # are shown.
     *
     * @return an array, with entries corresponding to column
     * headings, containing <code>true</code> if the
     * corresponding column should be shown
     */
    public boolean[] getDefaultColumns() {
        String[] headings = getColumnHeadings();
        boolean[] result = new boolean[headings.length];
        for (int i = 0; i < result.length; i++) {
            // None of the headings built here contain '#', so every column defaults to shown.
            result[i] = headings[i].indexOf(35) < 0; // include all columns without #;
        }
        return result;
    }

    /**
     * Get the row corresponding to a mapping variant, using the columns returned
     * by <code>getColumnHeadings</code>.
     * @param v the variant
     * @param overlappingAnnotations string representation of the annotations
     * that overlap partially with the variant
     * @param dnaChange string representation of the DNA change caused
     * by the variant
     * @param aaChange string representation of the amino acid change caused
     * by the variant
     * @return an array of data value suitable for using as data
     * in a table row
     */
    public Serializable[] getRow(MappingVariant v, String overlappingAnnotations, String dnaChange, String aaChange) {
        // The empty hyper-allelic value is only emitted when that column is enabled.
        return getRow(v, overlappingAnnotations, dnaChange, aaChange, "");
    }
    
    /**
     * Get the row corresponding to a mapping variant, using the columns returned
     * by <code>getColumnHeadings</code>.
     * @param v          the variant
     * @param overlappingAnnotations string representation of the annotations
     * that overlap partially with the variant
     *
     * @param dnaChange string representation of the DNA change caused
     * by the variant
     *
     * @param aaChange string representation of the amino acid change caused
     * by the variant
     *
     * @param hyperAllelic value for the hyper-allelic column
     *
     * @return an array of data value suitable for using as data
     * in a table row
     */
    public Serializable[] getRow(MappingVariant v, String overlappingAnnotations, String dnaChange, String aaChange, String hyperAllelic) {
        // Values are added in heading order; optional columns follow the same flags as the
        // headings.
        List<Serializable> result = new ArrayList<Serializable>();
        SequenceAlteration a = v.getSequenceAlteration();
        // add a bit more info from  the variant
        byte[] alternativeSymbols = a.getAlternativeSymbols();
        byte[] referenceSymbols = a.getReferenceSymbols();
        if (clusterName != null) {
            result.add(clusterName);
        }
        if (mainPositionPrefix != null) {
            // Shifted by one, so a start of 0 is shown as 1.
            result.add(a.getStart() + 1);
        }
        result.add(a.getType().toString());
        // The longer side is used: a 2-symbol reference with a 5-symbol allele gives 5.
        result.add(Math.max(referenceSymbols.length, alternativeSymbols.length));
        result.add(convertToString(referenceSymbols));
        result.add(convertToString(alternativeSymbols));
        result.add(dynamicLinkageNamesGenerator.getDynamicLinkageName(v));
        result.add(v.getZygosity().toString());
        result.add(v.getCount());
        result.add(v.getCoverage());
        result.add(v.getFrequency());
        if (showProbability == ShowProbability.YES) {
            result.add(v.getProbability());
        }
        if(showHyperAllelic == ShowHyperAllelic.YES) {
            result.add(hyperAllelic);            
        }
        result.add(VariantTools.getForwardReverseBalance(v));
        result.add(v.getAverageQuality());
        result.add(overlappingAnnotations);
        result.add(dnaChange);
        result.add(aaChange);
        return result.toArray(new Serializable[result.size()]);
    }

    private String convertToString(byte[] b) {
        // A null or empty side, as in insertions and deletions, is shown as "-".
        if (b == null || b.length == 0) {
            return "-";
        } else {
            return AlphabetTools.convertToString(b, dna);
        }
    }

    /**
     * Switching between a null and a non-null name adds or removes the Mapping column, so headings
     * and types must be fetched again. Linkage names restart for each new cluster.
     */
    public void setClusterName(String cluster) {
        clusterName = cluster;
        dynamicLinkageNamesGenerator.resetForNewChromsome();
    }
}
