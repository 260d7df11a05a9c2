/*
 * Builds the external, client-facing parameter form of workflow input, output and algorithm
 * elements from their internal parameter maps. Each builder copies the internal map with
 * createFrom, puts the resulting AlgoParameterBean map in a ServerCommandReference that carries
 * the command id and name, and wraps that in a WorkflowElementBeanParameterExternal. Input
 * elements contribute their input URLs, an optional rank parameter and an import command id, each
 * keyed by its unique key. When an import id is present, the imported command's own parameters are
 * merged in, unless errorOnImports asks for an IllegalStateException instead.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.server.UrlParameterHelper;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.DefaultBeanParameterValueDefinition;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ServerAlgoCommandTools {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ServerAlgoCommandTools");

    /**
     * The reference comes entirely from ServerAlgoCommandFactory, fed a copy of the internal map,
     * the command id and the errorOnImports flag. The name and description arguments play no part
     * in the result here.
     */
    public static WorkflowElementBeanParameterExternal createAlgoElementParameter(WorkflowElementBeanParameterInternal ip, String commandId, String name, String description,
                                                                                  boolean errorOnImports) throws CommandNotFoundException, ServiceException {
        ServerCommandReference ref = ServerAlgoCommandFactory.createServerAlgoFrom(null, createFrom(ip.getInternalAlgoParameters()), commandId,
                                                                                   null, errorOnImports);
        WorkflowElementBeanParameterExternal wep = new WorkflowElementBeanParameterExternal();
        wep.setWorkflowCommandReference(ref);
        return wep;
    }

    public static WorkflowElementBeanParameterExternal createInputElementParameter(WorkflowElementBeanParameterInternal ip, String commandId, String name)
            throws CommandNotFoundException, ServiceException {
        return createInputElementParameter(ip, commandId, name, false);
    }

    /**
     * Passing errorOnImports as true makes a non-empty import id end in IllegalStateException
     * before the imported command is resolved. Any ServiceException that still arrives is rethrown
     * as IllegalStateException, so callers only deal with unchecked failures.
     */
    public static WorkflowElementBeanParameterExternal createInputElementParameterExpectNoImports(WorkflowElementBeanParameterInternal ip, String commandId,
                                                                                                  String name)
            throws IllegalStateException {
        try {
            return createInputElementParameter(ip, commandId, name, true);
        } catch (ServiceException e) {
            throw new IllegalStateException("Expected no service exception since there should have been no imports");
        }
    }

    private static WorkflowElementBeanParameterExternal createInputElementParameter(WorkflowElementBeanParameterInternal ip, String commandId, String name,
                                                                                    boolean errorOnImports)
            throws CommandNotFoundException, ServiceException {
        // The reference starts with only id and name; the parameter map is attached afterwards, so
        // the returned reference always carries command parameters.
        ServerCommandReference ref = createServerCommandReference(commandId, name);
        Map<String, AlgoParameterBean> parameters = createExternalInputParameters(ip, errorOnImports);
        ServerCommandAlgoParameters parameters2 = new ServerCommandAlgoParameters();
        parameters2.setAlgoBeanParameters(parameters);
        ref.setCommandParameters(parameters2);
        WorkflowElementBeanParameterExternal ret = new WorkflowElementBeanParameterExternal();
        ret.setWorkflowCommandReference(ref);
        return ret;
    }

    public static WorkflowElementBeanParameterExternal createOutputElementParameter(WorkflowElementBeanParameterInternal ip, String commandId, String name) {
        ServerCommandReference ref = createServerCommandReference(commandId, name);
        Map<String, AlgoParameterBean> parameters = createExternalOutputParameters(ip);
        ServerCommandAlgoParameters parameters2 = new ServerCommandAlgoParameters();
        parameters2.setAlgoBeanParameters(parameters);
        ref.setCommandParameters(parameters2);
        WorkflowElementBeanParameterExternal ret = new WorkflowElementBeanParameterExternal();
        ret.setWorkflowCommandReference(ref);
        return ret;
    }

    private static ServerCommandReference createServerCommandReference(String commandId, String name) {
        ServerCommandReference ref = new ServerCommandReference();
        ref.setId(commandId);
        ref.setName(name);
        return ref;
    }

    /**
     * Builds the input element's external parameters in order: input URLs, then the rank
     * parameter, then the import id, then any imported command's parameters. Later puts win on a
     * duplicate key.
     */
    private static Map<String, AlgoParameterBean> createExternalInputParameters(WorkflowElementBeanParameterInternal ip, boolean errorOnImports)
            throws ServiceException, CommandNotFoundException {
        Map<String, AlgoParameterBean> ret = CreateMap.of();
        Map<String, Parameter<?>> parameters = createFrom(ip.getInternalAlgoParameters());
        AlgoParameters params = new AlgoParameters();
        // The interpreter reads its keys from the restored AlgoParameters, so restoring from the
        // copied map must come before the interpreter is constructed.
        params.restoreFromMap(parameters);
        InputWorkflowElementInterpreter inputAlgoParmsInterpreter = new InputWorkflowElementInterpreter(params);

        // For the inputs, since we're external, just take the values.
        ClcObjectKey ck = inputAlgoParmsInterpreter.inputKey;
        List<String> all = ck.getAll();
        try {
            // Converts every input value to URL form. If any value is malformed, the error is only
            // logged and the input entry is left out of the result; building carries on with the
            // remaining entries.
            List<String> all2 = UrlParameterHelper.createFrom(all);
            AlgoParameterBean apb = new AlgoParameterBean();
            apb.setValues(all2);
            populateBoilerplate(ck, new ValueTypeClcUrl(), apb);
            ret.put(ck.getUniqueKey(), apb);
        } catch (MalformedURLException | InvalidClcUrlException e) {
            LOGGER.error("", e);
        }

        // The rank parameter is optional: when the internal map has no entry under
        // WorkflowInputElementRanks.PARAMETER_KEY, no rank entry is written.
        Parameter boxelderParam = parameters.get(WorkflowInputElementRanks.PARAMETER_KEY);
        if (boxelderParam != null) {
            AlgoParameterBean apb = new AlgoParameterBean();
            // The values are cast to List<String> without a check and described as integers
            // through ValueTypeInteger.
            apb.setValues((List<String>) boxelderParam.getValues());
            populateBoilerplate(boxelderParam, new ValueTypeInteger(), apb);
            ret.put(WorkflowInputElementRanks.PARAMETER_KEY, apb);
        }

        // The import command key holds the ID of another command, so we need to store that parameter.
        AlgoParameterBean apb = new AlgoParameterBean();
        StringKey importKey = inputAlgoParmsInterpreter.importCommandKey;
        List<String> all3 = importKey.getAll();
        apb.setValues(all3);
        populateBoilerplate(importKey, new ValueTypeString(), apb);
        ret.put(importKey.getUniqueKey(), apb);

        // if there is an import command, add its parameters as well
        if (!all3.isEmpty()) {
            // The check runs only after the import entry is stored, but the exception discards the
            // whole map, so nothing partial reaches the caller.
            if (errorOnImports) {
                throw new IllegalStateException("Expected no imports, got " + all3);
            }
            final Map<String, Parameter<?>> map = parameters;
            // The imported command is resolved by its id, using the same copied parameter map as
            // the input element. Its bean map is then merged in by putAll, replacing any earlier
            // entry with the same key.
            ServerCommandReference refq = ServerAlgoCommandFactory.createServerAlgoFrom(map, importKey.get(), false);
            ServerCommandAlgoParameters sc = (ServerCommandAlgoParameters) refq.getCommandParameters();
            Map<String, AlgoParameterBean> algoBeanParameters = sc.getAlgoBeanParameters();
            ret.putAll(algoBeanParameters);
        }
        return ret;
    }

    /**
     * Copies option and short and long descriptions from a key into the bean and sets a fresh
     * default value definition plus the given value type. The Parameter overload below does the
     * same for parameters that have no key object.
     */
    private static void populateBoilerplate(Key<?> p, AlgoParameterValueType pvt, AlgoParameterBean apb) {
        apb.setOption(p.getOption());
        apb.setLongDescription(p.getLongDescription());
        apb.setShortDescription(p.getShortDescription());
        apb.setValueDefinition(new DefaultBeanParameterValueDefinition());
        apb.setValueType(pvt);
    }

    private static void populateBoilerplate(Parameter<?> p, AlgoParameterValueType pvt, AlgoParameterBean apb) {
        apb.setOption(p.getOption());
        apb.setLongDescription(p.getLongDescription());
        apb.setShortDescription(p.getShortDescription());
        apb.setValueDefinition(new DefaultBeanParameterValueDefinition());
        apb.setValueType(pvt);
    }

    private static Map<String, AlgoParameterBean> createExternalOutputParameters(WorkflowElementBeanParameterInternal ip) {
        Map<String, AlgoParameterBean> ret = CreateMap.of();
        Map<String, Parameter<?>> parameters = createFrom(ip.getInternalAlgoParameters());
        AlgoParameters params = new AlgoParameters();
        params.restoreFromMap(parameters);
        OutputWorkflowElementInterpreter outputAlgoParmsInterpreter = new OutputWorkflowElementInterpreter(params);

        // For the outputs we return the actual output value itself.
        AlgoParameterBean apb = new AlgoParameterBean();
        // The output element yields exactly one entry: the output key's single value, wrapped in a
        // one-element list and typed as a string.
        GuidedStringKey outputKey = outputAlgoParmsInterpreter.outputKey;
        apb.setValues(CreateList.of(outputKey.get()));
        populateBoilerplate(outputKey, new ValueTypeString(), apb);
        ret.put(outputKey.getUniqueKey(), apb);
        return ret;
    }

    /**
     * Returns a new map with the same entries. The Parameter objects are shared with the source,
     * not cloned, so changing a Parameter shows through both maps. When Null.isEmpty reports the
     * source empty, an empty new map comes back without iterating, so callers always get a map
     * they can add to.
     */
    public static Map<String, Parameter<?>> createFrom(Map<String, Parameter<?>> parameterValues) {
        Map<String, Parameter<?>> ret = CreateMap.of();
        if (Null.isEmpty(parameterValues)) {
            return ret;
        }
        for (Map.Entry<String, Parameter<?>> e : parameterValues.entrySet()) {
            ret.put(e.getKey(), e.getValue());
        }
        return ret;
    }

}
