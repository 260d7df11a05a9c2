/*
 * Collects workflow-level entries, keeping each parser element whose key has the end-user role or
 * whose bean option is "outputpattern". Each kept element is wrapped in a WorkflowParameterEntry
 * with the shared option prefix removed. All filtering happens in the constructor, and the getters
 * return the stored results.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class OutputPatternSource implements ParserElementSource {
    private WorkflowParserElements parserElements;
    List<ParameterEntry2> entries;
    private Map<String, WorkflowRole> roles;

    OutputPatternSource(WorkflowParserElements parserElements, WorkflowElement workflowElement) {
        this.parserElements = parserElements;
        entries = new ArrayList<>();
        // Must be set before the loop because isEndUserRole reads it. With a null map, only
        // output-pattern elements are kept.
        roles = workflowElement.getParametersByRole();
        List<AlgoParserElement> algoParserElements = this.parserElements.getAlgoParserElements();
        final String optionPrebe = parserElements.getOptionPrependSource();
        for (AlgoParserElement parserElement : algoParserElements) {
            if(isEndUserRole(parserElement.algoParameterKey) ||isOutputPattern(parserElement)) {
                // Drops as many leading characters as the prefix has, without checking that they
                // match it.
                String option = parserElement.commandLineOption.substring(optionPrebe.length());
                entries.add(new WorkflowParameterEntry(parserElement, optionPrebe, option));
            }
        }
    }

    @Override
    public WorkflowParserElements getParserElements() {
        return parserElements;
    }

    @Override
    public List<AlgoParserElement> getAlgoParserElements2() {
        return getParserElements().getAlgoParserElements();
    }

    @Override
    public  List<ParameterEntry2> getEntries(){
        return entries;
    }

    private boolean isOutputPattern(AlgoParserElement algoParserElement) {
        return "outputpattern".equals(algoParserElement.algoParameterValue.getOption());
    }

    @Override
    public Map<String, WorkflowRole> getRoles() {
        return roles;
    }
}
