/*
 * Contract shared by the parser element sources: the workflow parser elements, the entries built
 * from them, and a role map keyed by parameter key.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;

import java.util.Map;

interface ParserElementSource {
    WorkflowParserElements getParserElements();

    java.util.List<AlgoParserElement> getAlgoParserElements2();

    java.util.List<ParameterEntry2> getEntries();
    Map<String, WorkflowRole> getRoles();

    /**
     * Returns false when there is no role map or the key has no role, and true only for the
     * ENDUSER role.
     */
    default boolean isEndUserRole(String key) {
        if(getRoles() == null)
            return false;
        final WorkflowRole workflowRole = getRoles().get(key);
        if(workflowRole != null)
        return WorkflowRole.ENDUSER.equals(workflowRole);
        return false;
    }
}
