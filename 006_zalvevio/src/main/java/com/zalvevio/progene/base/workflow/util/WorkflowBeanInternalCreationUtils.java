/*
 * Builds the beans for workflow input and output elements and the connections that join them to
 * other elements. Each element bean gets a fixed class key, an id made from that class key and an
 * execution number, a name, and parameters that start from the interpreter defaults before the
 * element-specific values are written. The connection builders only set source, target, a channel
 * reference and the two workflow input and output flags, so the beans they link must be built
 * first.
 */
package com.zalvevio.progene.base.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.modify.WorkflowBeanUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;

/**
 * Utilities to create workflow input and output element beans
 * and the connections to and from them.
 *
 */
public class WorkflowBeanInternalCreationUtils {
    /**
     * Chooses the execution number from the input beans already present for the input class key,
     * then delegates to the overload that takes the number directly.
     */
    public static WorkflowElementBean createWorkflowInputBean(String name, Integer rank, Collection<WorkflowElementBean> inputBeans) {
        final String classKey = "workflow_input_classkey";
        int newExecutionNumber = WorkflowElementUniqueIdUtils.getNextExecutionNumber(classKey, inputBeans);
        return createWorkflowInputBean(name, rank, newExecutionNumber);
    }
    
    /**
     * Callers that pass the number themselves decide whether it is unique, since the id is derived
     * from it and the class key alone.
     */
    public static WorkflowElementBean createWorkflowInputBean(String name,
            Integer rank,
            int newExecutionNumber) {
        WorkflowElementBean inputWfElementBean = new WorkflowElementBean();
        final String classKey = "workflow_input_classkey";
        inputWfElementBean.setClassKey(classKey);
        inputWfElementBean.setInput(true);
        String uniqueId = WorkflowElementUniqueIdUtils.getUniqueId(
                classKey,
                newExecutionNumber);
        inputWfElementBean.setId(uniqueId);
        inputWfElementBean.setName(name);
        AlgoParameters algoParameters = new AlgoParameters();
        final InputWorkflowElementInterpreter interpreter = new InputWorkflowElementInterpreter(algoParameters);
        // Defaults come first, so the rank written below overrides them.
        interpreter.setToDefault();
        WorkflowBeanUtils.exposeAndUnlockAllParameters(inputWfElementBean, algoParameters);
        // A null rank is stored as explicitly undefined rather than left at its default.
        if (rank != null) {
            WorkflowInputElementRanks.setRank(algoParameters, rank);
        } else {
            WorkflowInputElementRanks.setRankUndefined(algoParameters);
        }
        WorkflowElementBeanParameterInternal parameters =
                WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        inputWfElementBean.setParameters(parameters);
        return inputWfElementBean;
    }
    
    public static WorkflowElementBean createWorkflowOutputBean(String name,
            String outputKeyValue,
            int newExecutionNumber) {
        WorkflowElementBean outputWfElementBean = new WorkflowElementBean();
        final String classKey = "workflow_output_classkey";
        outputWfElementBean.setClassKey("workflow_output_classkey");
        outputWfElementBean.setOutput(true);
        outputWfElementBean.setCommandId("");
        String uniqueId = WorkflowElementUniqueIdUtils.getUniqueId(
                classKey,
                newExecutionNumber);
        outputWfElementBean.setId(uniqueId);
        outputWfElementBean.setName(name);
        AlgoParameters algoParameters = new AlgoParameters();
        final OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(algoParameters);
        interpreter.setToDefault();
        // The output key is written after the defaults, so they do not overwrite it.
        interpreter.outputKey.put(outputKeyValue);
        // Unlike the input bean, whose parameters are unlocked, every output parameter is exposed
        // with the CREATOR role.
        WorkflowBeanUtils.exposeAndSetAllRolesOnAllParameters(outputWfElementBean, algoParameters, WorkflowRole.CREATOR);
        WorkflowElementBeanParameterInternal parameters =
                WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        outputWfElementBean.setParameters(parameters);
        return outputWfElementBean;
    }

    public static WorkflowConnectionBean createConnectionFromInput(WorkflowElementBean inputWfElementBean , WorkflowElementBean target, WorkflowHandlerBean inputHandler) {
        WorkflowConnectionBean connection = new WorkflowConnectionBean();
        connection.setSource(inputWfElementBean);
        // The flags mark this connection as leaving a workflow input; the given handler becomes
        // the input channel reference.
        connection.setWorkflowInput(true);
        connection.setWorkflowOutput(false);
        ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
        connection.setTarget(target);
        connection.setInputChannelReference(inputHandler);
        return connection;
    }
    
    public static WorkflowConnectionBean createConnectionToOutput(WorkflowElementBean source,
            WorkflowElementBean outputWfElementBean, WorkflowHandlerBean outputHandler) {
        WorkflowConnectionBean connection = new WorkflowConnectionBean();
        connection.setSource(source);
        // Mirror of the input case: the given handler becomes the output channel reference, and
        // the flags mark the connection as entering a workflow output.
        connection.setOutputChannelReference(outputHandler);
        connection.setTarget(outputWfElementBean);
        connection.setWorkflowInput(false);
        connection.setWorkflowOutput(true);
        return connection;
    }
}
