/*
 * Rewrites a workflow bean in place so that each element's internal algorithm parameters become
 * external, command-reference parameters. transformToExternalWorkflowParameters visits connection
 * endpoints, then plain elements, inputs and outputs. Input and output actions become algorithm
 * references named after the element, and an input's parameter value type is narrowed to the types
 * carried by its outgoing connections. Other elements become orphan references, which are swapped
 * for the server's loaded command when ProcessService can supply it. An element already holding
 * external parameters is left as is, and updateOrphaneCommandRefs later retries the lookup for
 * elements still holding orphans.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.client.thin.helper.WorkflowBeanParameterTransformer;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternalOrphane;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraint;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ProcessService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state apart from the converter, so a single instance can transform several
 * workflow beans one after another.
 */
public class WorkflowBeanTransformer {
    
    /**
     * Shared by every conversion path; the three callers differ only in the key list they pass:
     * the interpreter's input keys, an empty list, or null.
     */
    private final AlgoParameterBeanConverter parameterConverter = new AlgoParameterBeanConverter();
    
    /**
     * Elements are reached through connections first, because an input element needs the full
     * connection collection to find its outgoing connections. The later loops over elements,
     * inputs and outputs pick up anything no connection touched; elements converted earlier return
     * at once, since their parameters are already external.
     */
    public void transformToExternalWorkflowParameters(WorkflowBean workflowBean, CLCServerApplicationSession session) throws ServiceException {
        
        Collection<WorkflowConnectionBean> connections = workflowBean.getWorkflowConnections();
        for (WorkflowConnectionBean connection : connections) {
            // A connection's source is either an input action or an ordinary command, and its
            // target is either an output action or an ordinary command; each side is converted
            // accordingly.
            if(WorkflowBaseTool.isInputAction(connection.getSource().getClassKey())) {
                convertInputElement(connection.getSource(), session, connections);
            }
            else {
                resolveElement(connection.getSource(), session);
            }
            if(WorkflowBaseTool.isOutputAction(connection.getTarget().getClassKey())) {
                convertOutputElement(connection.getTarget(), session);
            }
            else {
                resolveElement(connection.getTarget(), session);
            }
            
        }
        
        Collection<? extends WorkflowElementBean> elements = workflowBean.getWorkflowElements();
        for (WorkflowElementBean element : elements) {
            resolveElement(element, session);
        }
        
        Collection<? extends WorkflowElementBean> inputElements = workflowBean.getWorkflowInputs();
        for (WorkflowElementBean inputElement : inputElements) {
            convertInputElement(inputElement, session, connections);
        }
        
        
        Collection<? extends WorkflowElementBean> outputElements = workflowBean.getWorkflowOutputs();
        for (WorkflowElementBean outputElement : outputElements) {
            convertOutputElement(outputElement, session);
        }
        
        
    }


    /**
     * Steps must run in this order: collect the outgoing connections, convert the parameters to
     * beans, narrow the input bean's value type, then wrap the beans in a reference. The value
     * type is set on a bean that is already in the map the reference carries.
     */
    private void convertInputElement(WorkflowElementBean workflowElement, CLCServerApplicationSession session, Collection<WorkflowConnectionBean> connections) throws ServiceException {
        
        Collection<WorkflowConnectionBean> inputConnections = new ArrayList<WorkflowConnectionBean>();
        final String inputId = workflowElement.getId();
        for (WorkflowConnectionBean connection : connections) {
            // Outgoing connections are found by comparing the source element's id with this
            // input's id, not by object identity.
            if(connection.getSource().getId().equals(inputId)) {
                inputConnections.add(connection);
            }
        }
        
        
        WorkflowElementBeanParameter parametes = workflowElement.getParameters();
        // External parameters mean the element was converted already, so nothing happens. Any
        // other kind, including null parameters (which fail both instanceof tests), raises
        // ServiceException.
        if(!(parametes instanceof WorkflowElementBeanParameterInternal)) {
            if(parametes instanceof WorkflowElementBeanParameterExternal) {
                return;
            }
            throw new ServiceException("Can not convert Workfow Element with id '" + workflowElement.getId() + "'. Parameters '" + parametes + "' are not instanceof WorkflowElementBeanParameter.");
        }

        WorkflowElementBeanParameterInternal internalparams = (WorkflowElementBeanParameterInternal)parametes;
        Map<String, Parameter<?>> internalAlgoParameters = internalparams.getInternalAlgoParameters();
        // The interpreter reads the restored parameters and yields the keys it treats as input
        // keys, copied into a list for the converter.
        List<Key<?>> inputKeys = getInputKeys(internalAlgoParameters);
        Map<String, AlgoParameterBean> algoBeanParameters = parameterConverter.convertParameters(internalAlgoParameters, inputKeys);
        
        setInputValueType(workflowElement, inputConnections, internalAlgoParameters, algoBeanParameters);
        
        WorkflowElementBeanParameterExternal externalParameters = new WorkflowElementBeanParameterExternal();
        final ServerCommandReference reference = createCommandReference(workflowElement, algoBeanParameters);
        externalParameters.setWorkflowCommandReference(reference);
        
        
        // Replacing the parameters is what makes a repeat call on this element return early.
        workflowElement.setParameters(externalParameters);
    }


    /**
     * Follows the input path but passes an empty key list and sets no value type, so the reference
     * carries only the converted beans.
     */
    private void convertOutputElement(WorkflowElementBean workflowElement, CLCServerApplicationSession session) throws ServiceException {
        
        WorkflowElementBeanParameter parametes = workflowElement.getParameters();
        if(!(parametes instanceof WorkflowElementBeanParameterInternal)) {
            if(parametes instanceof WorkflowElementBeanParameterExternal) {
                return;
            }
            throw new ServiceException("Can not convert Workfow Element with id '" + workflowElement.getId() + "'. Parameters '" + parametes + "' are not instanceof WorkflowElementBeanParameter.");
        }
        
        WorkflowElementBeanParameterInternal internalparams = (WorkflowElementBeanParameterInternal)parametes;
        Map<String, Parameter<?>> internalAlgoParameters = internalparams.getInternalAlgoParameters();
        final List<Key<?>> inputKeys = CreateList.of();
        Map<String, AlgoParameterBean> algoBeanParameters = parameterConverter.convertParameters(internalAlgoParameters, inputKeys);
        
        AlgoParameters algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(internalAlgoParameters);
        
        WorkflowElementBeanParameterExternal externalParameters = new WorkflowElementBeanParameterExternal();
        final ServerCommandReference reference = createCommandReference(workflowElement, algoBeanParameters);
        externalParameters.setWorkflowCommandReference(reference);
        
        workflowElement.setParameters(externalParameters);
        
    }
    
    /**
     * Builds an interpreter over the restored parameters to find the input key, then looks up that
     * key's bean by its unique key. If no bean exists under that key, the element is left
     * unchanged.
     */
    private void setInputValueType(WorkflowElementBean workflowElement,
            Collection<WorkflowConnectionBean> inputConnections,
            Map<String, Parameter<?>> internalAlgoParameters,
            Map<String, AlgoParameterBean> algoBeanParameters) {
        
        AlgoParameters params = new AlgoParameters();
        params.restoreFromMap(internalAlgoParameters);
        InputWorkflowElementInterpreter em = new InputWorkflowElementInterpreter(params);
        
        AlgoParameterBean inputParameterBean = algoBeanParameters.get(em.inputKey.getUniqueKey());
        if(inputParameterBean == null) {
            return;
        }
        
        
        ValueTypeClcUrlObject valueType = new ValueTypeClcUrlObject();
        // The default constraints are cleared so that the allowed object types come only from the
        // connections. If collectInputTypes throws ClassNotFoundException, it does so before the
        // loop adds anything, so the bean still receives this value type but with an empty
        // constraint list.
        valueType.getClcObjectTypeConstraints().getObjectTypeConstraints().clear();
        //Set ClcObjectTypeConstraints from inputChannelTypes
        try {
            for ( Class<?> clazz : collectInputTypes(inputConnections)) {
                // Each common class becomes one constraint holding its fully qualified class name.
                ClcObjectTypeConstraint tmpClcOTC = new ClcObjectTypeConstraint();
                String className = clazz.getName();
                tmpClcOTC.setAllowedObjectClassName(className);
                valueType.getClcObjectTypeConstraints().getObjectTypeConstraints().add(tmpClcOTC);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        inputParameterBean.setValueType(valueType);
    }
    
    /**
     * Builds one class list per connection whose source is an input action, taken from the type
     * names on its input channel reference. WorkflowBaseTool.getCommonSubTypes then reduces these
     * lists to the classes they share, and the result is returned as a fresh ArrayList. With no
     * matching connections, the outer list is empty when handed to getCommonSubTypes.
     */
    private static List<Class<?>> collectInputTypes( Collection<WorkflowConnectionBean> inputConnections) throws ClassNotFoundException {
        List<List<Class<?>>> equalInputType = CreateList.of();
        for (WorkflowConnectionBean workflowConnectionBean : inputConnections) {
            // For each input connection we need to take parameter from it
            if(WorkflowBaseTool.isInputAction(workflowConnectionBean.getSource().getClassKey())){
                    List<String> typesList = workflowConnectionBean.getInputChannelReference().getTypes();
                    // Resolving the type names to classes is where ClassNotFoundException can
                    // arise.
                    equalInputType.add(WorkflowBaseTool.asListClasses(typesList));
            }
        }
        return new ArrayList<>(WorkflowBaseTool.getCommonSubTypes(equalInputType));
    }
    
    /**
     * The interpreter's key objects are copied into a new list, so the converter never works on
     * the interpreter's own collection.
     */
    private List<Key<?>> getInputKeys(Map<String, Parameter<?>> internalAlgoParameters) {
        AlgoParameters algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(internalAlgoParameters);
        InputWorkflowElementInterpreter inputInterpreter = new InputWorkflowElementInterpreter(algoParameters);
        return new ArrayList<Key<?>>(inputInterpreter.getKeyObjects());
    }
    
    /**
     * The reference takes the workflow element's own id rather than a command id, and a fixed
     * version of 1.0. The name is suffixed by role: an element named "Reads" that is an input
     * action becomes "Reads (input)". Any other element, including every output element, gets "
     * (output)".
     */
    private ServerCommandReference createCommandReference(final WorkflowElementBean workflowElement, final Map<String, AlgoParameterBean> algoBeanParameters) {
        final ServerCommandAlgoReference reference = new ServerCommandAlgoReference();
        reference.setId(workflowElement.getId());
        final String nameSuffix = WorkflowBaseTool.isInputAction(workflowElement.getClassKey()) ? " (input)" : " (output)";
        reference.setName(workflowElement.getName() + nameSuffix);
        reference.setVersion(1d);
        final ServerCommandAlgoParameters commandParameters = new ServerCommandAlgoParameters();
        commandParameters.setAlgoBeanParameters(algoBeanParameters);
        reference.setCommandParameters(commandParameters);
        return reference;
    }


    /**
     * Converts all internal parameters (with a null key list) into an orphan reference built from
     * the element's command id, version and server command name, then tries to replace it with the
     * loaded command.
     */
    private void resolveElement(WorkflowElementBean workflowElement, CLCServerApplicationSession session) throws CommandNotFoundException, ServiceException {
        
        WorkflowElementBeanParameter param = workflowElement.getParameters();
        if(!(param instanceof WorkflowElementBeanParameterInternal)) {
            if(param instanceof WorkflowElementBeanParameterExternal) {
                return;
            }
            throw new ServiceException("Can not convert Workfow Element with id '" + workflowElement.getId() + "'. Parameters '" + param + "' are not instanceof WorkflowElementBeanParameter.");
        }
        
        String commandId = workflowElement.getCommandId();
        double version = workflowElement.getVersion();
        
        WorkflowElementBeanParameterInternal internalparams = (WorkflowElementBeanParameterInternal)param;
        Map<String, Parameter<?>> internalAlgoParameters = internalparams.getInternalAlgoParameters();
        
        
        Map<String, AlgoParameterBean> algoBeanParameters = parameterConverter.convertParameters(internalAlgoParameters, null);
        
        WorkflowElementBeanParameterExternalOrphane orphaneParameter = createOrphaneParameter(commandId, version, workflowElement.getServerCommandName(), algoBeanParameters);
        WorkflowElementBeanParameterExternal resolvedParameters;
        try {
            resolvedParameters = reloadOrphaneParameter(orphaneParameter, session);
        }
        catch (ServiceException e) {
            resolvedParameters = orphaneParameter;
        }
        
        
        workflowElement.setParameters(resolvedParameters);
        
    }


    /**
     * Unlike createCommandReference, this reference uses the command's id and version, which
     * reloadOrphaneParameter later passes to ProcessService to find the loaded command.
     */
    private WorkflowElementBeanParameterExternalOrphane createOrphaneParameter(String commandId, double version, String workflowCommandName, Map<String, AlgoParameterBean> algoBeanParameters) {
        WorkflowElementBeanParameterExternalOrphane orphaneParams = new WorkflowElementBeanParameterExternalOrphane();
        final ServerCommandAlgoReference reference = new ServerCommandAlgoReference();
        reference.setId(commandId);
        reference.setName(workflowCommandName);
        reference.setVersion(version);
        final ServerCommandAlgoParameters commandParameters = new ServerCommandAlgoParameters();
        commandParameters.setAlgoBeanParameters(algoBeanParameters);
        reference.setCommandParameters(commandParameters);
        orphaneParams.setWorkflowCommandReference(reference);
        return orphaneParams;
    }

    /**
     * Only the workflow elements collection is scanned. Elements that are non-external or already
     * resolved are skipped. Unlike in resolveElement, a ServiceException from the reload is not
     * caught, so the first failing element stops the loop and is passed to the caller.
     */
    public void updateOrphaneCommandRefs(WorkflowBean workflowBean, CLCServerApplicationSession session) throws ServiceException {
        for (WorkflowElementBean workflowElement : workflowBean.getWorkflowElements()) {
            WorkflowElementBeanParameter param = workflowElement.getParameters();
            if(!(param instanceof WorkflowElementBeanParameterExternal)) {
                continue;
            }
            WorkflowElementBeanParameterExternal params = (WorkflowElementBeanParameterExternal)param;
            if(params instanceof WorkflowElementBeanParameterExternalOrphane) {
                WorkflowElementBeanParameterExternalOrphane orphaneParameter = (WorkflowElementBeanParameterExternalOrphane)params;
                workflowElement.setParameters(reloadOrphaneParameter(orphaneParameter, session));
            }
        }
        
    }

    /**
     * Looks up the loaded command by the orphan's id and version. When both the loaded command's
     * parameters and the orphan's parameters are algorithm parameters, the result is a new
     * external parameter holding the loaded reference; otherwise the orphan itself is returned
     * unchanged.
     */
    private WorkflowElementBeanParameterExternal reloadOrphaneParameter(WorkflowElementBeanParameterExternalOrphane params, CLCServerApplicationSession session) throws ServiceException {
        
        WorkflowElementBeanParameterExternal out = params;
        WorkflowBeanParameterTransformer transformer = new WorkflowBeanParameterTransformer();
        ServerCommandReference commandRef = params.getWorkflowCommandReference();
        ServerCommandParameters workflowCommandParameters = commandRef.getCommandParameters();
        
        // A ServiceException thrown here passes through to the caller; resolveElement catches it,
        // but updateOrphaneCommandRefs does not.
        final ServerCommandReference updatedCommandRef = ProcessService.getInstance().getLoadedCommand(session, commandRef.getId(), commandRef.getVersion());
        ServerCommandParameters updatedCommandParameters = updatedCommandRef.getCommandParameters();
        if(!(updatedCommandParameters instanceof ServerCommandAlgoParameters && workflowCommandParameters instanceof ServerCommandAlgoParameters)) {
            return out;
        }
        
        ServerCommandAlgoParameters updatedAlgoParamerets = (ServerCommandAlgoParameters) updatedCommandParameters;
        ServerCommandAlgoParameters workflowAlgoParameters = (ServerCommandAlgoParameters) workflowCommandParameters;
        
        // The transformer receives both parameter sets first. Only afterwards does the loaded
        // command take the workflow's parameter beans, so the beans it ends up with are the ones
        // the transformer has just been given.
        transformer.transferParameterMetaInformation(updatedAlgoParamerets, workflowAlgoParameters);
        // The result therefore pairs the server's current command reference with the values stored
        // in the workflow.
        updatedAlgoParamerets.setAlgoBeanParameters(workflowAlgoParameters.getAlgoBeanParameters());
        
        out = new WorkflowElementBeanParameterExternal();
        out.setWorkflowCommandReference(updatedCommandRef);
        
        return out;
    }

}
