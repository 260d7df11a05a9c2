/*
 * Common view of a workflow element's parser elements and the parameter collectors built from
 * them, with a shared rule for which parameters the end user may set.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;

import java.util.List;
import java.util.Map;

interface InfoCollector {
	WorkflowParserElements getParserElement();
	List<AlgoParserElement> getAlgoParserElements();
	List<ParameterInfoCollector> getParameterCollectors();
	Map<String, WorkflowRole> getKeyToRoleMap();


	/**
	 * A key is open only when the role map exists and maps it to ENDUSER; a null map, an absent
	 * key or any other role gives false.
	 */
	default boolean isParameterOpen(String key) {
		Map<String, WorkflowRole> map = this.getKeyToRoleMap();
		if(map == null) {
			return false;
		}
		WorkflowRole role = this.getKeyToRoleMap().get(key);
		if(role != null) {
			return WorkflowRole.ENDUSER.equals(role);
		}
		return false;
	}
}
