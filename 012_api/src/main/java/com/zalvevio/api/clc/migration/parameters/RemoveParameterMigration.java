/*
 * Parameter migration that removes parameters missing from the new set: it deletes their entries
 * from the shared migrated map, posts a message, notifies a callback and records history.
 */
package com.zalvevio.api.clc.migration.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Target;

import java.util.Map;

public class RemoveParameterMigration extends AlgoParameterMigration {

    private static final String PARAMETER_DELETED_TEMPLATE = "The parameter '%s' was deleted";

    /**
     * Told the key of each removed parameter, after its message has been posted.
     */
    @FunctionalInterface
    public interface ParameterRemovedCallback {
        void parameterRemoved(String key);
    }

    private final ParameterRemovedCallback callback;

    /**
     * Uses a callback that does nothing.
     */
    public RemoveParameterMigration(final double from, final double to, final AlgoParameters newParameters,
            final Map<String, Parameter<?>> migratedParameterMap) {
        this(from, to, newParameters, migratedParameterMap, key -> {
        });
    }

    public RemoveParameterMigration(final double from, final double to, final AlgoParameters newParameters,
            final Map<String, Parameter<?>> migratedParameterMap, final ParameterRemovedCallback callback) {
        super(from, to, newParameters, migratedParameterMap);
        this.callback = callback;
    }

    /**
     * Visits every stored parameter whose key the new set lacks. Removing the key from
     * migratedParameterMap also drops any entry an earlier migration placed there for it. Always
     * returns true.
     */
    @Override
    protected boolean doMigrate(final AlgoParameters object, final Target<String> errors) {
        final Map<String, Parameter<?>> oldParameterMap = object.asMap();
        final Map<String, Parameter<?>> asMap = newParameters.asMap();
        for (final Map.Entry<String, Parameter<?>> each : oldParameterMap.entrySet()) {
            final String key = each.getKey();
            if (!asMap.containsKey(key)) {
                migratedParameterMap.remove(key);

                final Parameter<?> removedParameter = each.getValue();
                final String description = describeRemoveParameter(removedParameter);
                postMigration(key, description);

                callback.parameterRemoved(key);

                final String shortDescription = removedParameter.getShortDescription();
                // The history label has no name, and the value is the removed parameter's short
                // description.
                addHistory(AlgoParameterMigration.ChangeType.REMOVED, null, shortDescription);
            }
        }

        return true;
    }

    /**
     * Example: short description 'Size' gives "The parameter 'Size' was deleted".
     */
    public static String describeRemoveParameter(final Parameter<?> removedParameter) {
        final String shortDescription = removedParameter.getShortDescription();
        final String text = String.format(PARAMETER_DELETED_TEMPLATE, shortDescription);
        return text;
    }
}
