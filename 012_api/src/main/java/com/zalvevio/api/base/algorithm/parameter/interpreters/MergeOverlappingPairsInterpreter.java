/*
 * Defines the tunable settings for merging overlapping pairs as typed keys bound to this
 * interpreter, each with a command-line option name, label, default and allowed range, and
 * collects them in one container. The overridden methods all delegate to that container, so
 * resetting to defaults and listing key names or key objects cover exactly the keys passed to it.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class MergeOverlappingPairsInterpreter extends AlgoParametersInterpreter {

    /**
     * Returned unchanged by getClassKey; it does not match this class's own package or name.
     */
    private static final String CLASS_KEY = "com.zalvevio.plugins.mergeoverlapping.MergedOverlappingPairsInterpreter";

    public final IntegerKey misMatchCost = Keys.newIntegerKey(this, "MISMATCH_COST").withOptionKey("mismatch").labelled("Mismatch cost")
            .describedAs("The cost of having a mismatch").optional().defaultsTo(2).minMax(1, 30).done();
    public final IntegerKey gapCost = Keys.newIntegerKey(this, "GAP_COST").withOptionKey("gap").labelled("Gap cost")
            .describedAs("The cost of having a gap").optional().defaultsTo(3).minMax(1, 30).done();

    public final IntegerKey minScore = Keys.newIntegerKey(this, "MIN_SCORE").withOptionKey("min-score")
            .labelled("Minimum score").describedAs("Minimum score for accepting this overlap").optional()
            .defaultsTo(8).minMax(1, 500).done();
    /**
     * Defaults to 0 and is capped at 5 by minMax.
     */
    public final IntegerKey maxUnalignedEnd = Keys.newIntegerKey(this, "MAX_UNALIGNED").withOptionKey("free-unaligned")
            .labelled("Maximum unaligned end mismatches").describedAs("Maximum number of end mismatches without score penalty")
            .optional().defaultsTo(0).minMax(0, 5).done();
    /**
     * Unlike the integer keys, this one is not marked optional, and it is placed in the output
     * options group.
     */
    public final BooleanKey createReport = Keys.newBooleanKey(this, "CREATE_REPORT").withOptionKey("report")
            .labelled("Create report").describedAs("Create report")
            .defaultsTo(true).inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

    /**
     * A new key field must also be added here, or setToDefault, getKeys and getKeyObjects will
     * leave it out.
     */
    private final KeyContainer container = new KeyContainer(misMatchCost, minScore, gapCost, maxUnalignedEnd, createReport);

    public MergeOverlappingPairsInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }
}
