/*
 * Converts a parameterised workflow into the server-side form carried by an existing command
 * reference, and returns that same reference after changing it in place. createWorkflowCommandFrom
 * first sets the destination, appends the source ids and serializes the workflow into the
 * reference's WorkflowBean. It then walks the ordinary elements, the inputs and the outputs in
 * that order. For each element it copies the element's internal parameters and builds a server
 * command reference from them. Ordinary elements get an algorithm command, inputs get their URL
 * list and outputs get their output key. Each reference is attached to the serialized bean whose
 * id equals the element's unique id.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.server.UrlParameterHelper;
import com.zalvevio.api.server.command.ServerAlgoCommandFactory;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class WorkbenchToServerTransformer
{
    /**
     * Used only when input values cannot be turned into URL parameters.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"WorkbenchToServerTransformer");

    /**
     * ref must hold WorkflowCommandParameters, or the cast throws ClassCastException. Because the
     * source ids are appended, calling this twice with the same ref duplicates them. An exception
     * from any element stops the loops and leaves ref partly filled.
     */
    public ServerCommandReference createWorkflowCommandFrom(ParameterisedWorkflow parameterisedWorkflow, List<ClcUrlParameter> resolvableIds, ClcUrlParameter serverDestinationLocation, boolean newReusable, ServerCommandReference ref) throws ServiceException
    {
        WorkflowCommandParameters params = (WorkflowCommandParameters) ref.getCommandParameters();
        params.setServerWorkflowDestination(serverDestinationLocation);
        params.getServerWorkflowSource().addAll(resolvableIds);
        Workflow workflow = parameterisedWorkflow.getWorkflow();
        WorkflowBean workflowBean = params.getWorkflowBean();
        WorkflowSerializer workflowSerializer = new WorkflowSerializer();
        // The bean is filled first and then serialized, and the loops below attach parameters to
        // the returned transformed bean. Its element, input and output beans must therefore carry
        // ids that match the workflow elements' unique ids.
        workflowSerializer.fillWorkflowBean(workflowBean, workflow);
        WorkflowBean transformed = workflowSerializer.serialize(workflow, workflowBean);
        for(WorkflowElement workflowElement : workflow.getWorkflowElements())
        {
            createParameters(parameterisedWorkflow, newReusable, transformed, workflowElement);
        }
        for(WorkflowElement workflowElement : workflow.getWorkflowInputs())
        {
            createInputParameters(parameterisedWorkflow, transformed, workflowElement);
        }
        for(WorkflowElement workflowElement : workflow.getWorkflowOutputs())
        {
            createOutputParameters(parameterisedWorkflow, transformed, workflowElement);
        }
        return ref;
    }

    /**
     * Output elements get a reference with the element's id and name, whose algorithm parameters
     * hold exactly one entry: the output key's value under that key's unique key.
     */
    private void createOutputParameters(ParameterisedWorkflow parameterisedWorkflow, WorkflowBean workflowBean, WorkflowElement element)
    {
        ServerCommandReference inputCommandReference = createServerCommandReference(element);
        // The element's parameters must be WorkflowElementBeanParameterInternal, or this throws
        // ClassCastException.
        WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) parameterisedWorkflow.getParameters(element);
        Map<String,AlgoParameterBean> algoParameterBeanMap = createExternalOutputParameters(parameters);
        ServerCommandAlgoParameters serverCommandAlgoParameters = new ServerCommandAlgoParameters();
        serverCommandAlgoParameters.setAlgoBeanParameters(algoParameterBeanMap);
        inputCommandReference.setCommandParameters(serverCommandAlgoParameters);
        WorkflowElementBeanParameterExternal serverParameters = new WorkflowElementBeanParameterExternal();
        setServerParameters(workflowBean.getWorkflowOutputs(), element, inputCommandReference, serverParameters);
    }

    /**
     * Works like createOutputParameters, but the single entry holds every input key value
     * converted to URL parameters. If the conversion fails, the map is empty and the reference
     * carries no input entry.
     */
    private void createInputParameters(ParameterisedWorkflow parameterisedWorkflow, WorkflowBean workflowBean, WorkflowElement element)
    {
        ServerCommandReference inputCommandReference = createServerCommandReference(element);
        WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) parameterisedWorkflow.getParameters(element);
        Map<String,AlgoParameterBean> algoParameterBeanMap = createExternalInputParameters(parameters);
        ServerCommandAlgoParameters serverCommandAlgoParameters = new ServerCommandAlgoParameters();
        serverCommandAlgoParameters.setAlgoBeanParameters(algoParameterBeanMap);
        inputCommandReference.setCommandParameters(serverCommandAlgoParameters);
        WorkflowElementBeanParameterExternal serverParameters = new WorkflowElementBeanParameterExternal();
        setServerParameters(workflowBean.getWorkflowInputs(), element, inputCommandReference, serverParameters);
    }

    /**
     * The id set here is the element's unique id, the same value setServerParameters matches beans
     * on.
     */
    private ServerCommandReference createServerCommandReference(WorkflowElement workflowElement)
    {
        ServerCommandReference inputCommandReference = new ServerCommandReference();
        inputCommandReference.setId(workflowElement.getUniqueId());
        inputCommandReference.setName(workflowElement.getName());
        return inputCommandReference;
    }

    /**
     * The command reference is placed into the new parameter holder, and that holder replaces
     * whatever parameters the matching bean had. If no bean in the collection has the element's
     * unique id, IllegalStateException is thrown and nothing is attached.
     */
    private void setServerParameters(Collection<? extends WorkflowElementBean> workflowElementBeans, final WorkflowElement currentWorkflowElement, ServerCommandReference inputCommandReference, WorkflowElementBeanParameterExternal serverParameters)
    {
        serverParameters.setWorkflowCommandReference(inputCommandReference);
        WorkflowElementBean bean = IterableTools.filter(workflowElementBeans,new Filter<WorkflowElementBean>() {
            @Override
            public boolean doesInclude(WorkflowElementBean object) {
                // A bean whose id is null makes this comparison throw NullPointerException instead
                // of being skipped.
                return object.getId().equals(currentWorkflowElement.getUniqueId());
            }
        });
        if (bean == null) {
            throw new IllegalStateException("Failed to transform "+currentWorkflowElement+" for server execution");
        }
        bean.setParameters(serverParameters);
    }

    /**
     * The copied parameters are restored into a fresh AlgoParameters so the interpreter can read
     * the output key from them. Its single value is wrapped in a one-item list, so the returned
     * map always has exactly one entry.
     */
    private Map<String, AlgoParameterBean> createExternalOutputParameters(WorkflowElementBeanParameterInternal parameters)
    {
        Map<String,AlgoParameterBean> ret = CreateMap.of();
        Map<String, Parameter<?>> originalParams = parameters.getInternalAlgoParameters();
        Map<String, Parameter<?>> algoParameters =  createFrom(originalParams);
        AlgoParameters algoParams = new AlgoParameters();
        algoParams.restoreFromMap(algoParameters);
        OutputWorkflowElementInterpreter i = new OutputWorkflowElementInterpreter(algoParams);
        AlgoParameterBean bean = new AlgoParameterBean();
        bean.setValues(CreateList.of(i.outputKey.get()));
        ret.put(i.outputKey.getUniqueKey(),bean);
        return ret;
    }

    /**
     * getAll returns the input key's full list of values, so an input with three locations yields
     * one bean with three URL parameters. If any value makes the conversion throw, the error is
     * logged and the method returns an empty map.
     */
    private Map<String, AlgoParameterBean> createExternalInputParameters(WorkflowElementBeanParameterInternal parameters)
    {
        Map<String,AlgoParameterBean> ret = CreateMap.of();
        Map<String, Parameter<?>> originalParams = parameters.getInternalAlgoParameters();
        Map<String, Parameter<?>> algoParameters =  createFrom(originalParams);
        AlgoParameters algoParams = new AlgoParameters();
        algoParams.restoreFromMap(algoParameters);
        InputWorkflowElementInterpreter i = new InputWorkflowElementInterpreter(algoParams);
        List all = i.inputKey.getAll();
        try {
            List<ClcUrlParameter> clcUrlParameters = UrlParameterHelper.createFrom(all);
            AlgoParameterBean bean = new AlgoParameterBean();
            bean.setValues(clcUrlParameters);
            ret.put(i.inputKey.getUniqueKey(),bean);
        } catch (MalformedURLException | InvalidClcUrlException e) {
            LOGGER.error("",e);
        }
        return ret;
    }

    /**
     * Ordinary elements become algorithm commands: the copied parameters, the element's command id
     * and newReusable go to ServerAlgoCommandFactory. A failure there propagates as
     * ServiceException or CommandNotFoundException and ends the whole transformation.
     */
    private void createParameters(ParameterisedWorkflow parameterisedWorkflow, boolean newReusable, WorkflowBean workflowBean, WorkflowElement workflowElement) throws ServiceException, CommandNotFoundException
    {
        WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) parameterisedWorkflow.getParameters(workflowElement);
        Map<String, Parameter<?>> algoParameters = createFrom(parameters.getInternalAlgoParameters());

        ServerCommandReference reference = ServerAlgoCommandFactory.createServerAlgoFrom(null,algoParameters,workflowElement.getCommandId(),null,newReusable);
        WorkflowElementBeanParameterExternal serverParameters = new WorkflowElementBeanParameterExternal();
        Collection<? extends WorkflowElementBean> workflowElements = workflowBean.getWorkflowElements();
        setServerParameters(workflowElements, workflowElement, reference, serverParameters);
    }

    /**
     * Returns a new map with the same keys and the same Parameter objects. For example, {a=p1,
     * b=p2} becomes a separate map that still points at p1 and p2, so only the map itself is not
     * shared. An empty source returns the empty map early.
     */
    private Map<String, Parameter<?>> createFrom(Map<String, Parameter<?>> internalAlgoParameters) {
        Map<String, Parameter<?>> ret = CreateMap.of();
        if(Null.isEmpty(internalAlgoParameters)) {
            return ret;
        }
        for (Map.Entry<String,Parameter<?>> entry : internalAlgoParameters.entrySet() ) {
            ret.put(entry.getKey(),entry.getValue());
        }
        return ret;
    }
}
