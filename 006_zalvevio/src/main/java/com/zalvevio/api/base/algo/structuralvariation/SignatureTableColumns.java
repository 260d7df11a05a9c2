/*
 * Each constant pairs an annotation title with the analysis types it applies to, and its addNote
 * overloads write a value onto a feature under that title only when the given analysis type is
 * among them. Otherwise the call does nothing, so FEATURE_TYPE, for example, adds no annotation
 * for a COVERAGE analysis.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter.AnalysisType;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The columns that are written as annotations on features, each with the analysis types it applies to.
 */
public enum SignatureTableColumns {

    SEQUENCE_NAME("Sequence name", AnalysisType.SV, AnalysisType.COVERAGE),
    FEATURE_NAME("Feature name", AnalysisType.SV, AnalysisType.COVERAGE),
    FEATURE_TYPE("Feature type", AnalysisType.SV),
    START_POS("Start position", AnalysisType.SV, AnalysisType.COVERAGE),
    /**
     * END_POS and LENGTH list only COVERAGE, so an SV feature gets a start position but no end
     * position or length.
     */
    END_POS("End position", AnalysisType.COVERAGE),
    LENGTH("Length", AnalysisType.COVERAGE),

    //------------ SV related starts here -----------

    UNALIGNED_SEQ("Unaligned", AnalysisType.SV),
    UNALIGNED_SEQ_LENGTH("Unaligned length", AnalysisType.SV),
    READS("Reads", AnalysisType.SV),
    P_VALUE("p-value", AnalysisType.SV, AnalysisType.COVERAGE),
    SELF_MAPPED("Mapped to self", AnalysisType.SV),
    PERFECT_MAPPED("Perfect mapped", AnalysisType.SV),
    IGNORED_MAPPED("Ignored mapped", AnalysisType.SV),
    NONPERFECT_MAPPED("Not perfect mapped", AnalysisType.SV),
    NONPERFECT_PERC("Fraction non-perfectly mapped", AnalysisType.SV),
    COMPLEXITY("Sequence complexity", AnalysisType.SV);


    private final String title;
    /**
     * Filled once in the constructor and read by every addNote overload as a membership check.
     */
    private final Set<AnalysisType> types;


    /**
     * Duplicate types in the varargs collapse into the set, and a column given no types never
     * writes anything.
     */
    private SignatureTableColumns(String title, AnalysisType... types) {
        this.title = title;
        this.types = new HashSet<AnalysisType>();
        Collections.addAll(this.types, types);
    }


    public void addNote (final byte[] value, Feature feature, AnalysisType type) {
        // Null or empty arrays are skipped; otherwise the bytes are turned into text using the DNA
        // alphabet.
        if (value != null && value.length > 0 && types.contains(type)) {
            feature.addAnnotation(title, AlphabetTools.convertToString(value, AlphabetTools.getDnaAlphabet()));
        }
    }


    public void addNote (final String value, Feature feature, AnalysisType type) {
        // Only null is skipped here, so any non-null string is written as is.
        if (value != null && types.contains(type)) {
            feature.addAnnotation(title, value);
        }
    }


    public void addNote (final DoubleInt value, Feature feature, AnalysisType type) {
        if (value != null && types.contains(type)) {
            feature.addAnnotation(title, value.toString());
        }
    }


    public void addNote (final Region value, Feature feature, AnalysisType type) {
        if (value != null && types.contains(type)) {
            // The region is written in its user-facing text form.
            feature.addAnnotation(title, value.toUserString());
        }
    }


    public void addNote (int value, Feature feature, AnalysisType type) {
        // Primitive values cannot be null, so only the analysis type decides whether the number is
        // added.
        if (types.contains(type)) {
            feature.addAnnotation(title, value);
        }
    }


    public void addNote (double value, Feature feature, AnalysisType type) {
        if (types.contains(type)) {
            feature.addAnnotation(title, value);
        }
    }
}
