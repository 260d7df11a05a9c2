/*
 * Defines the settings of the breakpoint signature search: significance thresholds, read and base
 * filters, the analysis type and which outputs to create. Every key is built in an instance
 * initializer through Keys builder chains. The keys are then collected into one KeyContainer,
 * which the overridden methods use to reset all values to their defaults and to list key names and
 * key objects. Two keys are placed in the significance group and five in the output options group,
 * and the remaining six have no group.
 */
package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ByteKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Interpreter for the SignatureFinder algorithm
 */
public class SignatureFinderInterpreter extends AlgoParametersInterpreter {
    public static final String ID = "StructuralVariantDetectionInterpreter";
    /**
     * Fields marked final are assigned exactly once in the initializer block below, as Java
     * requires for final instance fields. The others are public and reassignable, but the
     * container keeps whichever key objects existed when it was built.
     */
    public final DoubleKey pValue;
    public final IntegerKey minLength;
    public final IntegerKey maxNumberMismatches;
    public IntegerKey minNumberOfReads;
    public DoubleKey minConsensusCoverage;
    public final BooleanKey report;
    public final BooleanKey signatures;
    public BooleanKey indel; //Create InDel variants
    public BooleanKey structVariant; //Create structural variations
    public BooleanKey interVariant; //Create interchromosomal variations
    public ByteKey minQScore;
    public final BooleanKey ignoreBrokenPairs;
    public final EnumKey<AnalysisType> analysisType;

    /**
     * Must be declared above the initializer block, because instance initializers run in textual
     * order and the block passes this group to inGroup.
     */
    private final ParameterGroup significance = ParameterGroup.topLevel(
            "significance",
            "Significance of breakpoints"
    );

    {
        // The default of 0.0001 lies inside the 0 to 1 range given to minMax, where a boolean flag
        // follows each bound.
        pValue = Keys.newDoubleKey(this, "pValue")
                .withOptionKey("pvalue")
                .defaultsTo(0.0001d)
                .minMax(0d, false, 1d, true)
                .labelled("P-Value threshold")
                .describedAs("Threshold for calling significance in the Binomial distribution of unaligned end reads.")
                .done();
        // minMax(0, null) sets a lower bound of 0 and passes null for the upper bound; the
        // mismatch and read-count keys use the same pattern.
        minLength = Keys.newIntegerKey(this, "minSize")
                .withOptionKey("min-length")
                .defaultsTo(50)
                .minMax(0, null)
                .labelled("Minimum length")
                .describedAs("Minimum length of structural variant")
                .done();
        // Default of 3 mismatches; this key and minNumberOfReads are the only ones placed in the
        // significance group.
        maxNumberMismatches = Keys.newIntegerKey(this, "maxMismatch")
                .withOptionKey("max-mismatch")
                .defaultsTo(3)
                .minMax(0, null)
                .labelled("Maximum number of mismatches")
                .describedAs("When examining positions for excess of unaligned ends, only reads mapped with this or fewer mismatches will be considered.")
                .inGroup(significance)
                .done();
        minNumberOfReads = Keys.newIntegerKey(this, "minReads")
                .withOptionKey("min-reads")
                .defaultsTo(1)
                .minMax(0, null)
                .labelled("Minimum number of reads")
                .describedAs("Mininum number of reads supporting this variant, before the variant will be reported.")
                .inGroup(significance)
                .done();
        // Defaults to AnalysisType.SV, the first of the two constants in the enum declared at the
        // end of this class.
        analysisType = Keys.newEnumKey(this, "anlysisType", AnalysisType.class)
                .withOptionKey("analysis-type")
                .defaultsTo(AnalysisType.SV)
                .labelled("Analysis type")
                .describedAs("Analysis type")
                .done();
        ignoreBrokenPairs = Keys.newBooleanKey(this, "ignoreBrokenPairs")
                .withOptionKey("broken-pairs")
                .defaultsTo(true)
                .describedAs("When selected, broken pair reads will be ignored.")
                .labelled("Ignore broken pairs")
                .done();
        // Ranges from 0 to 1 with a flag after each bound, and defaults to 0.0, the lower bound
        // itself.
        minConsensusCoverage = Keys.newDoubleKey(this, "minConsensusCoverage")
                .withOptionKey("min-consensus-coverage")
                .minMax(0d, true, 1d, false)
                .defaultsTo(0.0d)
                .labelled("Minimum consensus coverage")
                .describedAs("Ignore bases when percentage coverage drops below threshold")
                .done();
        // Byte-valued key bounded by 0 and 64, with a default of 0. The casts make the int
        // literals byte values.
        minQScore = Keys.newByteKey(this, "minQScore")
                .withOptionKey("min-qscore")
                .minMax((byte)0, (byte)64)
                .defaultsTo((byte) 0)
                .labelled("Minimum quality score")
                .describedAs("Ignore bases with Q-score below threshold")
                .done();
        report = Keys.newBooleanKey(this, "report")
                .withOptionKey("report")
                .defaultsTo(true)
                .labelled("Create report")
                .describedAs("Create report")
                .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                .done();
        signatures = Keys.newBooleanKey(this, "signature")
                .withOptionKey("signatures")
                .defaultsTo(true)
                .labelled("Create signatures")
                .describedAs("Create signatures")
                .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                .done();
        indel = Keys.newBooleanKey(this, "indels")
                .withOptionKey("indel")
                .defaultsTo(true)
                .labelled("Create InDel variants")
                .describedAs("Create InDel variants")
                .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                .done();
        structVariant = Keys.newBooleanKey(this, "structVariants")
                .withOptionKey("variants")
                .defaultsTo(true)
                .labelled("Create structural variations")
                .describedAs("Create interchromosomal variations")
                .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                .done();
        // The only output option that defaults to false; the other four output keys default to
        // true.
        interVariant = Keys.newBooleanKey(this, "interVariants")
                .withOptionKey("interchromosomal")
                .defaultsTo(false)
                .labelled("Create interchromosomal variations")
                .describedAs("Create interchromosomal variations")
                .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                .done();
    }

    /**
     * Must follow the initializer block, which runs before it in textual order, so every key field
     * is already assigned when the container is built. The thirteen keys are listed here in an
     * order that differs from their declaration order.
     */
    private final KeyContainer container = new KeyContainer(
            pValue, maxNumberMismatches, ignoreBrokenPairs, minConsensusCoverage, minQScore, minLength, analysisType, report, signatures, indel, interVariant, structVariant, minNumberOfReads);

    /**
     * Constructor.
     *
     * @param algoParameters reference parameters
     */
    public SignatureFinderInterpreter(AlgoParameters algoParameters) {
        // Java runs the field initializers and the initializer block after this super call
        // returns, so the keys and the container do not exist while the superclass constructor
        // runs.
        super(algoParameters);
    }

    /**
     * Set all parameters to default values
     */
    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    /**
     * Get the keys associated with the parameter interpreter
     *
     * @return keys
     */
    public Set<String> getKeys() {
        return container.getKeySet();
    }

    /**
     * Get the Key object associated with the parameter interpreter
     *
     * @return key objects
     */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    /**
     * Get the class key of this interpreter
     *
     * @return class key
     */
    public String getClassKey() {
        return ID;
    }

    /**
     * The values the analysisType key can take; SV is its default.
     */
    public enum AnalysisType {
        SV,
        COVERAGE
    }
}
