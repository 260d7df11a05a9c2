/*
 * Parameter migration that finds parameters present in the new parameter set but not in the stored
 * one and records them as added, with a message, a history entry and their default value.
 */
package com.zalvevio.api.clc.migration.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Target;

import java.util.Map;

public class AddParameterMigration extends AlgoParameterMigration {

    private static final String PARAMETER_ADDED_TEMPLATE = "The parameter '%s' was added.";
    private static final String PARAMETER_VALUE_TEMPLATE = " The default value is '%s'";

    public AddParameterMigration(final double from, final double to, final AlgoParameters newParameters,
            final Map<String, Parameter<?>> migrated) {
        super(from, to, newParameters, migrated);
    }

    /**
     * Visits every key of the new set that the old set lacks. Keys already in migratedParameterMap
     * are skipped, so when several migrations share that map, an addition is announced only once.
     * Always returns true, even when nothing was added.
     */
    @Override
    protected boolean doMigrate(final AlgoParameters parameters, final Target<String> errors) {
        final Map<String, Parameter<?>> oldParameterMap = parameters.asMap();
        final Map<String, Parameter<?>> newParameterMap = newParameters.asMap();
        for (final String parameterKey : newParameterMap.keySet()) {
            if (!oldParameterMap.containsKey(parameterKey) ) {
                // check whether this has already been migrated
                if(!migratedParameterMap.containsKey(parameterKey)) {
                    final Parameter<?> newParameter = newParameterMap.get(parameterKey);
                    final String parameterText = describeAddParameter(newParameter);
                    postMigration(parameterKey, parameterText);
                    // Records the new parameter as the value for this key, which also marks the
                    // key as handled for later runs.
                    migratedParameterMap.put(parameterKey, newParameter);
                    addHistory(
                               AlgoParameterMigration.ChangeType.ADDED, newParameter.getShortDescription(),
                               newParameter.getValue());
                }
            }
        }
        return true;
    }

    /**
     * Example: short description 'Size' with value 5 gives "The parameter 'Size' was added. The
     * default value is '5'". With a null value the sentence about the default is left out.
     */
    public static String describeAddParameter(final Parameter<?> newParameter) {
        final Object newParameterValue = newParameter.getValue();
        final String newParameterValueText;
        if(newParameterValue != null) {
            newParameterValueText = String.format(PARAMETER_VALUE_TEMPLATE, newParameterValue);
        } else {
            newParameterValueText = "";
        }
        final String parameterText = String.format(PARAMETER_ADDED_TEMPLATE, newParameter.getShortDescription()) + newParameterValueText;
        return parameterText;
    }

}
