/*
 * Brings an element's per-parameter role map and display-name map in line with a migrated
 * parameter set. migrateRoles drops roles for parameters no longer present and assigns a role to
 * each new parameter from its key's metadata, then writes the map back to the element.
 * migrateNames fills in short descriptions as names and keeps existing names unless the caller's
 * predicate selects the key.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

class AlgoParameterMigrateHelper {
    public static void migrateRoles(WorkflowElement element, Map<String, Parameter<?>> newParameters, MigrationInformationProvider provider, Target<String> keyLookupErrorHolder) {
        Collection<Key<?>> parameterKeys = provider.getParameterKeys();
        // This overload treats a parameter that has no matching key as an error.
        migrateRoles(element, newParameters, parameterKeys, keyLookupErrorHolder, true);
    }

    public static void migrateRoles(WorkflowElement element, Map<String, Parameter<?>> newParameters, Collection<Key<?>> parameterKeys, Target<String> keyLookupErrorHolder, boolean failOnMissingKey) {
        Map<String, WorkflowRole> parametersByRole = element.getParametersByRole();

        //not much to do if there are no roles on this element
        if (Null.isEmpty(parametersByRole)) return;

        Iterator<String> iterator = parametersByRole.keySet().iterator();
        while (iterator.hasNext()) {
            String parameterWithLock = iterator.next();

            if (!newParameters.containsKey(parameterWithLock)){
                // Removing through the key-set iterator deletes the role entry from the map
                // itself, so parameters that are no longer present lose their roles.
                iterator.remove();
            }
        }

        for (Map.Entry<String, Parameter<?>> mpEntry : newParameters.entrySet()) {
            String uniqueKey = mpEntry.getKey();

            if (parametersByRole.containsKey(uniqueKey)) {
                // Parameters that already have a role keep it; only new ones are assigned one.
                continue;
            }

            if (parameterKeys == null) {
                keyLookupErrorHolder.put("Could not get parameter keys for " + element + ". Check the log for further information");
                // Stops with an error before setParametersByRole is called, so the remaining new
                // parameters get no role.
                return;
            }

            Key<?> parameterKey = null;
            // Searches the keys in order by unique key; the first match wins.
            for (Key<?> key : parameterKeys) {
                if (key.getUniqueKey().equals(uniqueKey)) {
                    parameterKey = key;
                    break;
                }
            }

            if(parameterKey == null){
                // With failOnMissingKey false, the parameter is left without a role and the loop
                // goes on; otherwise one error is recorded and the method returns.
                if (!failOnMissingKey) continue;

                String errorMessage = "Could not get parameter key for "+uniqueKey+". Check the log for further information";
                keyLookupErrorHolder.put(errorMessage);
                return;
            }

            Parameter<?> parameter = mpEntry.getValue();
            boolean isReferenceParameter = ClcUrlBean.class.isAssignableFrom(parameter.getType());
            WorkflowRole role;
            // A mandatory parameter whose type is a ClcUrlBean subtype becomes ENDUSER. Any other
            // parameter follows its key's workflow setting: ENDUSER if the key is unlocked by
            // default, CREATOR otherwise.
            if (isReferenceParameter && parameterKey.isMandatory()) {
                role = WorkflowRole.ENDUSER;
            } else {
                if (parameterKey.getWorkflowSettings().isUnlockedInWorkflowsByDefault()) {
                    role = WorkflowRole.ENDUSER;
                } else {
                    role = WorkflowRole.CREATOR;
                }
            }
            parametersByRole.put(uniqueKey, role);
        }
        element.setParametersByRole(parametersByRole);
    }

    public static void migrateNames(WorkflowElement element, Map<String, Parameter<?>> newParameters, Predicate<String> includeKeyTest) {
        Map<String, String> parameterNames = element.getParameterNames();
        if (Null.isEmpty(parameterNames)) {
            // An absent or empty name map is replaced by a new map, which is then set on the
            // element.
            parameterNames = CreateMap.<String, String>of();
        }

        for (Map.Entry<String, Parameter<?>> each : newParameters.entrySet()) {
            String key = each.getKey();
            Parameter<?> parameter = each.getValue();
            // A key that already has a name keeps it unless the predicate accepts the key. For
            // example, with names {a: "Old"} and a test that rejects a, a keeps "Old" while a new
            // key b gets its description.
            if (!includeKeyTest.test(key) && parameterNames.containsKey(key)){
                continue;
            }

            if (parameter == null) {
                continue;
            }

            parameterNames.put(key, parameter.getShortDescription());
        }

        element.setParameterNames(parameterNames);
    }
}
