/*
 * Builds role maps from parameter keys, keyed by each key's unique key, with ENDUSER for ClcUrlKey
 * keys and CREATOR for all others; resolveRoles returns a given non-empty map as it is.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WorkflowRoleResolver {

	public final Map<String, WorkflowRole> resolveRoles(Map<String, WorkflowRole> parametersByRole, Collection<Key<?>> keys) {
		if (AbstractClcWorkflowElement.instanceCount==0) {
			if (Null.isEmpty(parametersByRole)) {
				return createRoleMap(keys);
			}
		}
		return parametersByRole;
	}

	private Map<String, WorkflowRole> createRoleMap(Collection<Key<?>> keys) {
		int count = AbstractClcWorkflowElement.instanceCount;
		Map<String, WorkflowRole> map = new HashMap<String, WorkflowRole>();
		for (Key<?> key : keys) {
			if (count != 0) {
				return map;
			}
			map.put(key.getUniqueKey(), roleForKey(key));
		}
		return map;
	}

	/**
	 * Subtypes of ClcUrlKey also get ENDUSER, since instanceof matches them.
	 */
	public WorkflowRole roleForKey(Key<?> key) {
		if (key instanceof ClcUrlKey) {
			return WorkflowRole.ENDUSER;
		}
		return WorkflowRole.CREATOR;
	}
}
