/*
 * Parameter migration that detects parameters kept under the same key but given a new short
 * description, carries their old values over, and records the rename.
 */
package com.zalvevio.api.clc.migration.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.Null;

import java.util.List;
import java.util.Map;

public class LabelChangeParameterMigration extends AlgoParameterMigration {

    private static final String PARAMETER_RENAMED_TEMPLATE = "The parameter '%s' was renamed to '%s'";

    /**
     * Parameter key to the name shown as the old name in the message; keys missing here fall back
     * to the old short description.
     */
    private final Map<String, String> names;

    public LabelChangeParameterMigration(final double from, final double to, final AlgoParameters newParameters,
                                         final Map<String, Parameter<?>> migrated, final Map<String, String> names) {
        super(from, to, newParameters, migrated);
        this.names = names;
    }

    /**
     * Only keys present in both the old and the new set are checked, so added and removed
     * parameters are left to other migrations. Always returns true.
     */
    @Override
    protected boolean doMigrate(final AlgoParameters parameters, final Target<String> errors) {
        final Map<String, Parameter<?>> oldParameterMap = parameters.asMap();
        final Map<String, Parameter<?>> newParameterMap = newParameters.asMap();
        for (final String parameterKey : newParameterMap.keySet()) {
            if (oldParameterMap.containsKey(parameterKey)) {
                final Parameter<?> oldParameter = oldParameterMap.get(parameterKey);
                final Parameter<?> newParameter = newParameterMap.get(parameterKey);
                final String oldDescription = oldParameter.getShortDescription();
                final String newDescription = newParameter.getShortDescription();
                if (!Null.equals(oldDescription, newDescription)) {
                    // Example: for key 'k' with old description 'Size' and new 'Width', with no
                    // entry in names, the message reads "The parameter 'Size' was renamed to
                    // 'Width'".
                    String paraName = this.names.get(parameterKey);
                    if (paraName == null) {
                        paraName = oldDescription;
                    }
                    final String text = String.format(PARAMETER_RENAMED_TEMPLATE, paraName,
                            newDescription);
                    postMigration(parameterKey, text);
                    // Carries the stored values into the new parameter object, which is changed in
                    // place and then recorded, so the rename keeps the user's settings.
                    final List values = oldParameter.getValues();
                    newParameter.setValues(values);
                    migratedParameterMap.put(parameterKey, newParameter);
                    // History uses the old short description in the label and the new one as its
                    // value.
                    addHistory(AlgoParameterMigration.ChangeType.CHANGED, oldParameter.getShortDescription(),
                               newParameter.getShortDescription());
                }
            }
        }
        return true;
    }
}
