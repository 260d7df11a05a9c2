/*
 * Makes sure a role map assigns a workflow role to each parameter key, indexed by the key's unique
 * key string. Missing entries get a default role: ClcUrlKey keys get ENDUSER and every other key
 * gets CREATOR.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.Map;

public class LegacyLockedParameterHandler {

    /**
     * A map that Null.isEmpty reports empty gets the default for every key; a size mismatch
     * rebuilds the map, so {a: ENDUSER} with keys a and b gives a kept and b defaulted, and
     * entries for keys not in params are dropped; equal sizes return the map unchanged.
     */
    public final Map<String, WorkflowRole> ensureLockInformation( final Map<String, WorkflowRole> map, final Collection<Key<?>> params ) {
        if ( Null.isEmpty( map ) ) {
            return getDefaultLockParameterMap( params );
        }
        if ( map.size( ) != params.size( ) ) {
            return modifyLockParameterMap( map, params );
        }

        return Null.isEmpty( map ) ? getDefaultLockParameterMap( params ) : map;
    }

    private Map<String, WorkflowRole> modifyLockParameterMap( final Map<String, WorkflowRole> map, final Collection<Key<?>> params ) {
        final Map<String, WorkflowRole> newMap = CreateMap.of( );
        for ( Key<?> key : params ) {
            final String uniqueKey = key.getUniqueKey( );
            if ( !map.containsKey( uniqueKey ) ) {
                newMap.put( uniqueKey, getDefaultRole( key ) );
                continue;
            }
            newMap.put( key.getUniqueKey( ), map.get( uniqueKey ) );
        }
        return newMap;
    }

    private Map<String, WorkflowRole> getDefaultLockParameterMap( final Collection<Key<?>> collection ) {
        final Map<String, WorkflowRole> map = CreateMap.of( );
        for ( final Key<?> key : collection ) {
            map.put( key.getUniqueKey( ), getDefaultRole( key ) );
        }
        return map;
    }

    public WorkflowRole getDefaultRole( Key<?> key ) {
        return key instanceof ClcUrlKey ? WorkflowRole.ENDUSER : WorkflowRole.CREATOR;
    }
}
