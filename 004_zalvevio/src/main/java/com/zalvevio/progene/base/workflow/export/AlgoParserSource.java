/*
 * Builds export entries for an algorithm's parameters from a workflow's parser elements, doing all
 * the work in the constructor. It keeps only the elements whose key has the end-user role and
 * swaps each limited bean for a full bean rebuilt from the algorithm's default parameters. It then
 * wraps each element in an AlgoParameterEntry with the option prefix removed. The getters only
 * return what the constructor stored.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.algo.LimitedAlgoParameterBean;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlgoParserSource implements ParserElementSource {
    private Algo algo;
    private WorkflowParserElements parserElements;
    /**
     * Filled once in the constructor and returned as is by getEntries, so callers share this list.
     */
    List<ParameterEntry2> entries;
    private Map<String, WorkflowRole> roles;

    AlgoParserSource(Algo algo, WorkflowParserElements parserElements, WorkflowElement workflowElement) {
        this.algo = algo;
        this.parserElements = parserElements;
        entries = new ArrayList<>();
        // Must be set before the loop below, because isEndUserRole reads it through getRoles. A
        // null map causes every element to be skipped.
        roles = workflowElement.getParametersByRole();
        List<AlgoParserElement> algoParserElements = this.parserElements.getAlgoParserElements();
        final Map<String, AlgoParameterBean> optionBeans = buildOptionBeans(getAlgo());
        for ( AlgoParserElement parserElement : algoParserElements ) {
            if(isEndUserRole(parserElement.algoParameterKey)) {

                AlgoParameterBean algoParameterValue = parserElement.algoParameterValue;
                if(algoParameterValue instanceof LimitedAlgoParameterBean) {
                    // Replaces the bean in place on the shared parser element with the full bean
                    // of the same option, so later readers of that element see the full bean.
                    parserElement.algoParameterValue = optionBeans.get(algoParameterValue.getOption());
                }
                final String optionPrebe = parserElements.getOptionPrependSource();
                // Removes the prefix by length alone, without checking that the text matches it.
                // For example, a 7-character prefix turns a 12-character option into its last 5
                // characters.
                String option = parserElement.commandLineOption.substring(optionPrebe.length());

                entries.add(new AlgoParameterEntry(parserElement, optionPrebe, option));
            }
        }
    }

    private Algo getAlgo() {
        return algo;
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
    public List<ParameterEntry2> getEntries(){
        return entries;
    }

    /**
     * Maps each option to a bean converted from the default parameter of every key that has one.
     * Keys without a default parameter are skipped, and a later key with the same option
     * overwrites an earlier one. A ServiceException stops the whole build as an
     * IllegalArgumentException.
     */
    private Map<String,AlgoParameterBean> buildOptionBeans(Algo algo) {
        final AlgoParameters defaultParameters = algo.createNewDefaultParameterObject();
        Map<String,AlgoParameterBean> optionBeans = new HashMap<>();
        Collection<Key<?>> allKeys = Keys.getAllKeys(algo,defaultParameters);
        final HashMap<String, Parameter<?>> paramMap = defaultParameters.asMap();
        for(Key<?> k : allKeys) {
            try {
                Parameter<?> param = paramMap.get(k.getUniqueKey());
                if(param != null) {
                    AlgoParameterBean algoParameterBean = AlgoParameterBeanConverter.toParameterBean(param, k);
                    optionBeans.put(algoParameterBean.getOption(),algoParameterBean);
                }
            } catch (ServiceException e) {
                throw new IllegalArgumentException("Could not convert bean",e);
            }
        }
        return optionBeans;
    }
    @Override
    public Map<String, WorkflowRole> getRoles() {
        return roles;
    }
}
