/*
 * Holds the shared settings for immune repertoire runs: group and option labels, per-segment
 * default fractions, the core-fragment error limits and the default genetic code. The two default
 * lookups map each SegmentType (V, D, J, C) to a fixed value. The two key factories build one
 * DoubleKey per segment from those same lookups, and ImmuneRepertoireParameters' default methods
 * use them too. A default changed here therefore reaches both the keys and the interface defaults.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

public class ImmuneRepertoireParameterConstants {
	
	/**
	 * Common 0 to 1 bounds passed to every fraction key built below.
	 */
	public static final double FRACTION_MIN = 0D;
	public static final double FRACTION_MAX = 1D;
	
	public static final String MAPPING_GROUP_LABEL_LC = "mapping";
	public static final String MERGING_GROUP_LABEL = "Merging options";

	public static final String REFERENCE_SEGMENTS_GROUP = "V, D, J and C segments";
	public static final String REFERENCE_SEGMENTS_LABEL = "Reference segments";
	public static final String REFERENCE_SEGMENTS_DESCRIPTION = "Reference V, D, J and C segments";
	
	public static final String FREQUENCY_GROUP_LABEL = "Frequency";
	public static final String RECALCULATE_FREQUENCIES_LABEL = "Recalculate frequencies";
	public static final String RECALCULATE_FREQUENCIES_DESCRIPTION = "If ticked, the frequencies on the resulting clonotypes are recalculated such that they sum to 100%. Otherwise, the original frequencies are retained.";

	public static final String SET_FREQUENCIES_PER_CHAIN_LABEL = "Set frequencies per chain";
	public static final String SET_FREQUENCIES_PER_CHAIN_DESCRIPTION = "If ticked, the frequencies on the resulting clonotypes are calculated for every chain individually, such that they sum to 100% for each chain.";

    /**
     * Label suffix that starts with a space because it is appended directly to the segment symbol.
     */
    private static final String LENGTH_FRACTION_LABEL = " length fraction";
    private static final String LENGTH_FRACTION_DESCRIPTION = "<html><p>Minimum fraction of the <i>reference segment</i> that must match the read</p></html>";

    /**
     * These are private, so callers read them through getLengthFractionDefault; V and C are loose
     * at 0.1 while J needs 0.8 of the segment.
     */
    private static final double V_LENGTH_FRACTION_DEFAULT = 0.1;
    private static final double D_LENGTH_FRACTION_DEFAULT = 0.5;
    private static final double J_LENGTH_FRACTION_DEFAULT = 0.8;
    private static final double C_LENGTH_FRACTION_DEFAULT = 0.1;
	
    /**
     * Any enum constant outside V, D, J and C reaches the default branch and throws
     * IllegalArgumentException; a null argument fails in the switch itself with
     * NullPointerException.
     */
    public static final double getLengthFractionDefault(SegmentType segmentType) {
        switch (segmentType) {
	        case V:
	        	return V_LENGTH_FRACTION_DEFAULT;			
	        case D:
	        	return D_LENGTH_FRACTION_DEFAULT;
	        case J:
	        	return J_LENGTH_FRACTION_DEFAULT;
	        case C:
	        	return C_LENGTH_FRACTION_DEFAULT;
	        default:
	        	throw new IllegalArgumentException("Unknown segment type: " + segmentType);        	
        }
    }

    private static final String SIMILARITY_FRACTION_LABEL = " similarity fraction";
    private static final String SIMILARITY_FRACTION_DESCRIPTION = "The minimum identity fraction between the aligned region of the read and the reference segment";
    
    /**
     * Unlike the length defaults these are public; only D is lower, at 0.5.
     */
    public static final double V_SIMILARITY_FRACTION_DEFAULT = 0.8;
    public static final double D_SIMILARITY_FRACTION_DEFAULT = 0.5;
    public static final double J_SIMILARITY_FRACTION_DEFAULT = 0.8;
    public static final double C_SIMILARITY_FRACTION_DEFAULT = 0.8;

	public static final double getSimilarityFractionDefault(SegmentType segmentType) {
	    switch (segmentType) {
	        case V:
	        	return V_SIMILARITY_FRACTION_DEFAULT;			
	        case D:
	        	return D_SIMILARITY_FRACTION_DEFAULT;
	        case J:
	        	return J_SIMILARITY_FRACTION_DEFAULT;
	        case C:
	        	return C_SIMILARITY_FRACTION_DEFAULT;
	        default:
	        	throw new IllegalArgumentException("Unknown segment type: " + segmentType);
		}
	}
    
    /**
     * The key name is the lower-cased segment symbol plus "-similarity-fraction" and the label is
     * the symbol plus SIMILARITY_FRACTION_LABEL. The range is FRACTION_MIN to FRACTION_MAX, with
     * false passed for the lower end and true for the upper. The default comes from
     * getSimilarityFractionDefault, so an uncovered segment type throws before done() is reached.
     */
    public static final DoubleKey getSimilarityFractionKey(SegmentType segmentType, ParameterGroup group, AlgoParametersInterpreter interpreter) {
        return Keys
            .newDoubleKey(interpreter, segmentType.getSymbol().toLowerCase() + "-similarity-fraction")
            .labelled(segmentType.getSymbol() + SIMILARITY_FRACTION_LABEL)
            .describedAs(SIMILARITY_FRACTION_DESCRIPTION)
            .minMax(FRACTION_MIN, false, FRACTION_MAX, true)
            .defaultsTo(getSimilarityFractionDefault(segmentType))
            .inGroup(group)
			.done()
		;
    }

    /**
     * Same chain as getSimilarityFractionKey, but with the "-segment-length-fraction" name suffix,
     * the length label and description, and the length defaults.
     */
    public static final DoubleKey getLengthFractionKey(SegmentType segmentType, ParameterGroup group, AlgoParametersInterpreter interpreter) {
    	return Keys
            .newDoubleKey(interpreter, segmentType.getSymbol().toLowerCase() + "-segment-length-fraction")
            .labelled(segmentType.getSymbol() + LENGTH_FRACTION_LABEL)
            .describedAs(LENGTH_FRACTION_DESCRIPTION)
            .minMax(FRACTION_MIN, false, FRACTION_MAX, true)
            .defaultsTo(getLengthFractionDefault(segmentType))
            .inGroup(group)
			.done()
		;
    }

    /**
     * Core-fragment error count runs from 0 to 6 with default 3;
     * ImmuneRepertoireParameters.getMaxScfErrors returns this default unless overridden.
     */
    public static final int MAX_SCF_ERRORS_MIN = 0;
    public static final int MAX_SCF_ERRORS_MAX = 6;
    public static final int MAX_SCF_ERRORS_DEFAULT = 3;
    public static final String MAX_SCF_ERRORS_LABEL = "Maximum errors in core fragment";
    public static final String MAX_SCF_ERRORS_DESCRIPTION = "Maximum number of errors allowed in the core fragment used for finding segment candidates for full pairwise alignment";
    
    /**
     * Taken once, at class initialisation, from the first entry of
     * GeneticCodeKeyBuilder.getAvailableCodes(), so it follows that list's order.
     */
    public static final TranslationTableEntry GENETIC_CODE_DEFAULT = GeneticCodeKeyBuilder.getAvailableCodes().get(0);
    
}
