/*
 * Turns internal workflow element parameters into external command references for algorithm, input
 * and output elements. Algorithm elements go through ServerAlgoCommandFactory using the registered
 * command id. Input and output elements get a new ServerCommandAlgoReference with the given id and
 * name, and its parameter bean map is filled from keys read by the workflow element interpreters.
 * Input elements also carry an optional rank and the import command id, and when an import is
 * named, that command's server parameters are merged in. Each path starts from a copy of the
 * internal parameter map made by createFrom.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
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
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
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
import java.util.Set;

import org.slf4j.Logger;

public class ServerAlgoCommandTools {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ServerAlgoCommandTools");

	/**
	 * Returns the registered command with the element's values applied, with no input objects and
	 * no destination. A mandatory server parameter missing from the element raises
	 * ServiceException. The uniqueId and name arguments are not passed on.
	 */
	public static WorkflowElementBeanParameterExternal createAlgoElementParameter(
			WorkflowElementBeanParameterInternal parameters,
			String serverCommandId,
			String uniqueId,
			String name,
			boolean useGroupedOutput) throws CommandNotFoundException, ServiceException {

		final Map<String, Parameter<?>> wbAlgoParams = ServerAlgoCommandTools
				.createFrom(parameters.getInternalAlgoParameters());
		// todo what do we do with the imported inputs and destination?
		ServerCommandReference partialAlgoRef = ServerAlgoCommandFactory.createServerAlgoFrom(null, wbAlgoParams,
				serverCommandId, null, useGroupedOutput);

		WorkflowElementBeanParameterExternal serverApiBeanParameter = new WorkflowElementBeanParameterExternal();
		serverApiBeanParameter.setWorkflowCommandReference(partialAlgoRef);
		return serverApiBeanParameter;
	}

	/**
	 * Imports are allowed here, so the import command's server parameters may be merged into the
	 * result.
	 */
	public static WorkflowElementBeanParameterExternal createInputElementParameter(
			WorkflowElementBeanParameterInternal parameters,
			String uniqueId,
			String name) throws CommandNotFoundException, ServiceException {
		return createInputElementParameter(parameters, uniqueId, name, false);

	}

	/**
	 * Any import present raises IllegalStateException inside createExternalInputParameters before
	 * any service call. A ServiceException is still rethrown as IllegalStateException, and that
	 * rethrow drops the original cause.
	 */
	public static WorkflowElementBeanParameterExternal createInputElementParameterExpectNoImports(
			WorkflowElementBeanParameterInternal parameters,
			String uniqueId,
			String name) throws IllegalStateException {
		try {
			return createInputElementParameter(parameters, uniqueId, name, true);
		} catch (ServiceException e) {
			throw new IllegalStateException("Expected no service exception since there should have been no imports");
		}

	}

	/**
	 * Both public input variants share this path and differ only in expectNoImports.
	 */
	private static WorkflowElementBeanParameterExternal createInputElementParameter(
			WorkflowElementBeanParameterInternal parameters,
			String uniqueId,
			String name,
			boolean expectNoImports) throws CommandNotFoundException, ServiceException {

		ServerCommandReference workflowCommandReference = createServerCommandAlgoReference(uniqueId, name);
		Map<String, AlgoParameterBean> externalParameters = createExternalInputParameters(parameters, expectNoImports);

		ServerCommandAlgoParameters commandParameters = new ServerCommandAlgoParameters();
		commandParameters.setAlgoBeanParameters(externalParameters);
		workflowCommandReference.setCommandParameters(commandParameters);
		WorkflowElementBeanParameterExternal serverApiBeanParameter = new WorkflowElementBeanParameterExternal();
		serverApiBeanParameter.setWorkflowCommandReference(workflowCommandReference);

		return serverApiBeanParameter;
	}

	/**
	 * Declares no checked exceptions, because the output path only reads keys and never looks up a
	 * server command.
	 */
	public static WorkflowElementBeanParameterExternal createOutputElementParameter(
			WorkflowElementBeanParameterInternal parameters,
			String uniqueId,
			String name) {

		ServerCommandReference workflowCommandReference = createServerCommandAlgoReference(uniqueId, name);
		Map<String, AlgoParameterBean> externalParameters = createExternalOutputParameters(parameters);

		ServerCommandAlgoParameters commandParameters = new ServerCommandAlgoParameters();
		commandParameters.setAlgoBeanParameters(externalParameters);
		workflowCommandReference.setCommandParameters(commandParameters);
		WorkflowElementBeanParameterExternal serverApiBeanParameter = new WorkflowElementBeanParameterExternal();
		serverApiBeanParameter.setWorkflowCommandReference(workflowCommandReference);

		return serverApiBeanParameter;
	}

	private static ServerCommandAlgoReference createServerCommandAlgoReference(String uniqueId,
																			   String name) {
		ServerCommandAlgoReference workflowCommandReference = new ServerCommandAlgoReference();
		workflowCommandReference.setId(uniqueId);
		workflowCommandReference.setName(name);
		return workflowCommandReference;
	}

	/**
	 * Entries are added in a fixed order: the input key, then the rank, then the import key, and
	 * last the import command's parameters. Because putAll runs last, an import parameter whose
	 * key matches an earlier entry replaces it.
	 */
	private static Map<String, AlgoParameterBean> createExternalInputParameters(
			WorkflowElementBeanParameterInternal parameters,
			boolean expectNoImports) throws ServiceException, CommandNotFoundException {
		Map<String, AlgoParameterBean> externalParameters = CreateMap.of();
		final Map<String, Parameter<?>> wbAlgoParams = ServerAlgoCommandTools
				.createFrom(parameters.getInternalAlgoParameters());
		final AlgoParameters algoParameters = new AlgoParameters();
		algoParameters.restoreFromMap(wbAlgoParams);
		// Add input keys
		InputWorkflowElementInterpreter inputInterpreter = new InputWorkflowElementInterpreter(algoParameters);

		final ClcObjectKey inputKey = inputInterpreter.inputKey;
		final List<ClcUrlBean> values = inputKey.getAll();
		List<ClcUrlParameter> jaxbBeans = null;
		try {
			// If URL conversion fails, the error is logged and the input key is left out of the
			// map instead of aborting.
			jaxbBeans = UrlParameterHelper.createFrom(values);
			AlgoParameterBean apb = new AlgoParameterBean();
			apb.setValues(jaxbBeans);
			ServerAlgoCommandTools.populateBoilerplate(inputKey, new ValueTypeClcUrl(), apb);
			externalParameters.put(inputKey.getUniqueKey(), apb);
		} catch (MalformedURLException | InvalidClcUrlException e) {
			LOGGER.error("", e);
		}
		// Add rank keys
		String rankKey = WorkflowInputElementRanks.PARAMETER_KEY;
		// The cast is unchecked, and an absent rank parameter simply adds no rank entry.
		@SuppressWarnings("unchecked")
		Parameter<Integer> rankParameter = (Parameter<Integer>) wbAlgoParams.get(rankKey);
		if (rankParameter != null) {
			AlgoParameterBean apb = new AlgoParameterBean();
			apb.setValues(rankParameter.getValues());
			ServerAlgoCommandTools.populateBoilerplate(rankParameter, new ValueTypeInteger(), apb);
			externalParameters.put(rankKey, apb);
		}
		// Add import keys
		AlgoParameterBean importCommandBean = new AlgoParameterBean();
		StringKey importCommandKey = inputInterpreter.importCommandKey;
		List<String> importCommandKeys = importCommandKey.getAll();
		importCommandBean.setValues(importCommandKeys);
		ServerAlgoCommandTools.populateBoilerplate(importCommandKey, new ValueTypeString(), importCommandBean);
		externalParameters.put(importCommandKey.getUniqueKey(), importCommandBean);

		if (!importCommandKeys.isEmpty()) {
			// This check runs after the beans above are built, so a caller that expects no imports
			// fails here before any server command lookup.
			if (expectNoImports) {
				throw new IllegalStateException("Expected no imports, got " + importCommandKeys);
			}
			// Create an internal algo command just like before
			final ServerCommandReference imporCommandRef = ServerAlgoCommandFactory
					.createServerAlgoFrom(wbAlgoParams, importCommandKey.get(), false);
			final ServerCommandAlgoParameters params = (ServerCommandAlgoParameters) imporCommandRef
					.getCommandParameters();
			final Map<String, AlgoParameterBean> sAlgoBeanParams = params.getAlgoBeanParameters();
			externalParameters.putAll(sAlgoBeanParams);
		}

		return externalParameters;
	}

	/**
	 * Each bean gets a fresh DefaultBeanParameterValueDefinition. Option and both descriptions
	 * come from the key.
	 */
	private static void populateBoilerplate(Key<?> source, AlgoParameterValueType valueType, AlgoParameterBean target) {
		target.setOption(source.getOption());
		target.setLongDescription(source.getLongDescription());
		target.setShortDescription(source.getShortDescription());
		DefaultBeanParameterValueDefinition valDef = new DefaultBeanParameterValueDefinition();
		target.setValueDefinition(valDef);
		target.setValueType(valueType);
	}

	/**
	 * Does the same as the Key overload, but takes option and descriptions from an existing
	 * Parameter, as for the rank.
	 */
	private static void populateBoilerplate(Parameter<?> source, AlgoParameterValueType valueType, AlgoParameterBean target) {
		target.setOption(source.getOption());
		target.setLongDescription(source.getLongDescription());
		target.setShortDescription(source.getShortDescription());
		DefaultBeanParameterValueDefinition valDef = new DefaultBeanParameterValueDefinition();
		target.setValueDefinition(valDef);
		target.setValueType(valueType);
	}

	/**
	 * The result holds a single entry: the output key's value wrapped in a one-element list.
	 */
	private static Map<String, AlgoParameterBean> createExternalOutputParameters(
			WorkflowElementBeanParameterInternal parameters) {
		Map<String, AlgoParameterBean> externalParameters = CreateMap.of();

		final Map<String, Parameter<?>> wbAlgoParams = ServerAlgoCommandTools
				.createFrom(parameters.getInternalAlgoParameters());
		final AlgoParameters algoParameters = new AlgoParameters();
		algoParameters.restoreFromMap(wbAlgoParams);
		// Add output keys
		OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(algoParameters);
		AlgoParameterBean outputParameterBean = new AlgoParameterBean();

		GuidedStringKey outputKey = interpreter.outputKey;
		outputParameterBean.setValues(CreateList.of(outputKey.get()));
		ServerAlgoCommandTools.populateBoilerplate(outputKey, new ValueTypeString(), outputParameterBean);
		externalParameters.put(outputKey.getUniqueKey(), outputParameterBean);
		return externalParameters;
	}

	/**
	 * Makes a shallow copy, so the Parameter objects are shared with the source map. When
	 * Null.isEmpty reports the source empty, the new empty map is returned.
	 */
	public static Map<String, Parameter<?>> createFrom(Map<String, Parameter<?>> from) {
		final Map<String, Parameter<?>> to = CreateMap.of();
		if (Null.isEmpty(from)) {
			return to;
		}
		final Set<Map.Entry<String, Parameter<?>>> entrySet = from.entrySet();
		for (Map.Entry<String, Parameter<?>> entry : entrySet) {
			to.put(entry.getKey(), entry.getValue());
		}
		return to;
	}

}
