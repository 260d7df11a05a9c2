/*
 * Declares and reads the settings for coverage branching: one report object, a metric, a
 * comparison and a threshold value. The algorithm builds one instance per run around its
 * AlgoParameters and reads typed values through the public key fields. The report key sits in one
 * child group and the three condition keys in another, both under a top-level group. A
 * KeyContainer gathers all four keys, so defaults, key names and key objects come from one place.
 * The nested enums supply the choices, and their captions make up the status text.
 */
package com.zalvevio.genomics.base.workflow.branch.coverage;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;
import java.util.Set;

public class CoverageBranchingParameters extends AlgoParametersInterpreter
{
    /**
     * The class key is the fully qualified name of this class.
     */
    public static final String CLASS_KEY = "com.zalvevio.genomics.base.workflow.branch.coverage.CoverageBranchingParameters";

    public final ParameterGroup topGroup = ParameterGroup.topLevel("top", "Parameters");
    public final ParameterGroup reportGroup = ParameterGroup.childOf(topGroup, "Report with coverage");
    public final ParameterGroup conditionGroup = ParameterGroup.childOf(topGroup, "Condition");

    /**
     * The description asks for a report that matches the read mapping, but nothing in this class
     * checks that.
     */
    public final ClcObjectKey report = Keys
            .newClcObjectKey(this, "report")
            .labelled("Report")
            .describedAs("A report with coverage values. This should match the supplied read mapping.")
            .mandatory()
            .withMultiplicity(1, 1)
            .allowedTypes(Report.class)
            .inGroup(reportGroup)
            .done();

    /**
     * Together with the comparison and value defaults, this gives the starting condition "Minimum
     * >= 100".
     */
    public final EnumKey<Metric> metric = Keys
            .newEnumKey(this, "metric", Metric.class)
            .labelled("Type")
            .defaultsTo(Metric.getDefault())
            .mandatory()
            .inGroup(conditionGroup)
            .done();

    public final EnumKey<Comparison> comparison = Keys
            .newEnumKey(this, "comparison", Comparison.class)
            .labelled("Comparison")
            .defaultsTo(Comparison.getDefault())
            .mandatory()
            .inGroup(conditionGroup)
            .done();

    /**
     * No bounds are set on the threshold here.
     */
    public final LongKey value = Keys
            .newLongKey(this, "value")
            .labelled("Value")
            .defaultsTo(100L)
            .mandatory()
            .inGroup(conditionGroup)
            .done();

    /**
     * This must come after the four key fields, because field initializers run in textual order;
     * placed earlier, it would capture nulls.
     */
    private final KeyContainer keys = new KeyContainer(report, metric, comparison, value);

    public CoverageBranchingParameters(AlgoParameters parameters)
    {
        super(parameters);
    }

    /**
     * Resets the metric to MINIMUM, the comparison to GREATER_THAN_OR_EQUAL and the value to 100.
     */
    @Override
    public void setToDefault()
    {
        keys.setToDefault();
    }

    public String getClassKey()
    {
        return CLASS_KEY;
    }

    public Set<String> getKeys()
    {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    /**
     * The captions returned by getName become the first word of the condition and status messages.
     */
    public enum Metric implements Named
    {
        MINIMUM("Minimum"),
        MEDIAN("Median"),
        AVERAGE("Average"),
        MAXIMUM("Maximum");

        private final String caption;

        Metric(String caption)
        {
            this.caption = caption;
        }

        @Override
        public String getName()
        {
            return caption;
        }

        public static Metric getDefault()
        {
            return MINIMUM;
        }
    }

    /**
     * The captions are the comparison symbols placed between the metric name and the threshold, as
     * in "Average <= 30".
     */
    public enum Comparison implements Named
    {
        GREATER_THAN_OR_EQUAL(">="),
        EQUAL("="),
        LESS_THAN_OR_EQUAL("<=");

        private final String caption;

        Comparison(String caption)
        {
            this.caption = caption;
        }

        @Override
        public String getName()
        {
            return caption;
        }

        public static Comparison getDefault()
        {
            return GREATER_THAN_OR_EQUAL;
        }
    }
}
