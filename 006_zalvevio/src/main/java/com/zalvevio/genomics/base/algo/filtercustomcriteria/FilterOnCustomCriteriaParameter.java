/*
 * Declares the parameters for a filter driven by custom criteria: one mandatory criteria key, with
 * no default value, shown in a "Filter Criteria" group with its workflow label hidden. The key is
 * held in a KeyContainer, and key listing and resetting to defaults go through that container.
 * getClassKey returns a fixed identifier for this parameter class.
 */
package com.zalvevio.genomics.base.algo.filtercustomcriteria;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKey;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKeyBuilder;
import com.zalvevio.api.clc.algo.parameter.keys.FilterCriteriaKeys;

import java.util.Collection;
import java.util.Set;

public class FilterOnCustomCriteriaParameter extends AlgoParametersInterpreter
{
    /**
     * The identifier returned by getClassKey.
     */
    public static final String CLASS_KEY = "newfiltertoolparameter";

    /**
     * The name under which the criteria value is stored in the parameters.
     */
    public static final String CRITERIA_PARAM_KEY = "criteria";

    private final ParameterGroup group = ParameterGroup.singleChildOf("identify-group-parent", "Filter Criteria", "Criteria");

    /**
     * Each cast gives an intermediate result the type FilterCriteriaKeyBuilder again so the next
     * builder call can follow. The key defaults to null but is mandatory, so a value must be
     * supplied. As the description shows, "all{Chromosome contains 1}{Coverage > 10}" applies both
     * conditions, while "any" would need only one.
     */
    public final FilterCriteriaKey criteriaKey =
        ((FilterCriteriaKeyBuilder) ((FilterCriteriaKeyBuilder) ((FilterCriteriaKeyBuilder) ((FilterCriteriaKeyBuilder) ((FilterCriteriaKeyBuilder) ((FilterCriteriaKeyBuilder) FilterCriteriaKeys.newFilterCriteriaKey(this, CRITERIA_PARAM_KEY)
                                       .defaultsToNull())
                                       .mandatory())
                                       .labelled("Criteria"))
                                       .describedAs("Filter criteria, where \"all\" or \"any\" of the specified conditions will be applied. E.g. 2 conditions are applied with: \"all{Chromosome contains 1}{Coverage > 10}\""))
                                       .inGroup(group))
                                       .workflowSettings(WorkflowSettingsForKey.begin().hideLabel(true).finish()))
                                       .done();

    /**
     * This field is declared after criteriaKey, so field initialization order guarantees that
     * criteriaKey is already built when the array is made.
     */
    private final KeyContainer container = new KeyContainer(new Key[]{criteriaKey});

    public FilterOnCustomCriteriaParameter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return container.getKeys();
    }

    public Set<String> getKeys()
    {
        return container.getKeySet();
    }

    @Override
    public void setToDefault()
    {
        // Resets every key in the container, here only criteriaKey, so the criteria go back to
        // null.
        container.setToDefault();
    }

    public String getClassKey()
    {
        return CLASS_KEY;
    }
}
