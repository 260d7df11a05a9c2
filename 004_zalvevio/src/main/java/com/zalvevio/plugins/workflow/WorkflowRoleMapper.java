/*
 * Decides which workflow role applies to each parameter key, keyed by the key's unique id.
 * resolveRoles uses the roleFor defaults when the user map is empty, and merges user entries with
 * those defaults when the counts differ.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Map;

public class WorkflowRoleMapper
{

    /**
     * Example: with three keys and a user map of two entries, buildRoleMap yields three entries,
     * one of them a default. A user map the same size as the keys is returned as given, without
     * matching its ids against the keys.
     */
    public final Map<String, WorkflowRole> resolveRoles(Map<String, WorkflowRole> userRoles,Collection<Key<?>> keys)
    {
        if(Null.isEmpty(userRoles))
        {
            return defaultRoles(keys);
        }else if(userRoles.size()!=keys.size())
        {
            return buildRoleMap(userRoles,keys);
        }else
        {
            return Null.isEmpty(userRoles) ? defaultRoles(keys) : userRoles;
        }
    }

    /**
     * Each key gets the user's role when its unique key is present in userRoles, otherwise the
     * roleFor default; user entries for ids not among the keys are dropped.
     */
    private Map<String, WorkflowRole> buildRoleMap(Map<String, WorkflowRole> userRoles, Collection<Key<?>> keys)
    {
        Map<String, WorkflowRole> roleMap = CreateMap.of();
        for(Key<?> k : keys)
        {
            String id = k.getUniqueKey();
            if(!userRoles.containsKey(id))
            {
                roleMap.put(id,roleFor(k));
            }else
            {
                roleMap.put(k.getUniqueKey(), userRoles.get(id));
            }
        }
        return roleMap;
    }

    private Map<String, WorkflowRole> defaultRoles(Collection<Key<?>> keys)
    {
        Map<String, WorkflowRole> roleMap = CreateMap.of();
        for(Key<?> k : keys)
        {
            roleMap.put(k.getUniqueKey(), roleFor(k));
        }
        return roleMap;
    }

    /**
     * ClcUrlKey keys get ENDUSER; every other key type gets CREATOR.
     */
    public WorkflowRole roleFor(Key<?> k) {
        return k instanceof ClcUrlKey ? WorkflowRole.ENDUSER : WorkflowRole.CREATOR;
    }

}
