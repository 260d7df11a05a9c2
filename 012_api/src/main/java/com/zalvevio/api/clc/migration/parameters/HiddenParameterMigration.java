/*
 * Parameter migration that copies the new version of every hidden-group parameter into the shared
 * migrated map and records one history entry naming the element and the target version.
 */
package com.zalvevio.api.clc.migration.parameters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;

import java.util.Collection;
import java.util.Map;

/**
 * forcing addParameter for keys in ParameterGroup.HIDDEN
 */
public class HiddenParameterMigration extends AlgoParameterMigration {

    /**
     * Keys to inspect; only those in ParameterGroup.HIDDEN are copied.
     */
    private final Collection<Key<?>> keys;
    private final String elementName;

    public HiddenParameterMigration(final double from, final double to, final AlgoParameters newParameters,
            final Map<String, Parameter<?>> migratedParameterMap, final Collection<Key<?>> keys, final String elementName) {
        super(from, to, newParameters, migratedParameterMap);
        this.keys = keys;
        this.elementName = elementName;
    }

    /**
     * Each hidden key is written to migratedParameterMap, overwriting what an earlier migration
     * stored. If the new set lacks the key, Map.get yields null and null is stored. A single
     * history entry covers all keys. Returns true even when no key was hidden.
     */
    @Override
protected boolean doMigrate(final AlgoParameters object, final Target<String> errors) {
    boolean migrationPerformed = false;
    final Map<String, Parameter<?>> newParameterMap = newParameters.asMap();
    for(final Key<?> each : keys) {
        if(each.getGroup() == ParameterGroup.HIDDEN) {
            migratedParameterMap.put(each.getUniqueKey(), newParameterMap.get(each.getUniqueKey()));
            migrationPerformed = true;
        }
    }
    if(migrationPerformed) {
        // Uses the target version from to(), so the entry reads like "<elementName> has been
        // updated to version <to>".
        addHistory(elementName + " has been updated to version " + to(), null);
    }
    return true;
}
}
