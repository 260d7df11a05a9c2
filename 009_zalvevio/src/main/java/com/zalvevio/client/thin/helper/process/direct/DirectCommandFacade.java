package com.zalvevio.client.thin.helper.process.direct;

import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.process.ProcessObserver;
import com.zalvevio.client.thin.helper.process.TerminatedProcess;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandReference;
import com.zalvevio.client.thin.model.exceptions.DeserializedException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A facade used to call a direct command with parameters provided as a list of
 * a JSON object. This class is meant to be used by code calling server
 * direct commands from a workflow.
 * 
 */

public class DirectCommandFacade {

    private ProcessObserver processObserver;

    public DirectCommandFacade(ProcessObserver processObserver) {
	this.processObserver = processObserver;
    }

    public DirectCommandFacade() {
	this.processObserver = null;
    }

    /**
     * Invoke a direct command with a list of command parameters, which can be
     * supplied by the user or by another workflow built with the workflow
     * designer. The resulting command output is handled in asynchronous way via
     * the specified result handler.
     * 
     * @param commandGroup
     *            The identifier for the group containing the command.
     * @param commandName
     *            The name of the command.
     * @param methodArguments
     *            The command parameters to pass along to the direct command.
     * @param resultHandler
     *            The handler to receive the direct command output.
     */
    public void invokeDirectCommand(final String commandGroup,
	    final String commandName, final List<JSONValue> methodArguments,
	    final DirectHandler<JSONValue, List<Throwable>> resultHandler) {
	getDirectCommandReference(commandGroup, commandName,
		new ResultHandler<DirectCommandReference>() {

		    @Override
		    public void handleResult(
			    DirectCommandReference directCommandReference) {
			List<SerializedBeanXML<?>> beanArguments = ((DirectCommandParameters) directCommandReference
				.getCommandParameters()).getMethodArguments();
			int parameterIndex = 0;
			if (methodArguments != null) {
			    for (JSONValue jsonArgument : methodArguments) {
				SerializedBeanXML<?> beanArgument = beanArguments
					.get(parameterIndex);
				beanArgument.setStringValue(jsonArgument
					.toString());
				parameterIndex++;
			    }
			}
			ServiceFacade.getFacade().invokeCommand(
				directCommandReference,
				createHandler(resultHandler),
				processObserver);
		    }

		    @Override
		    public void handleError(Throwable error) {
			List<Throwable> errors = new ArrayList<Throwable>();
			errors.add(error);
			resultHandler.handleError(errors);
		    }
		});
    }

    private ResultHandler<TerminatedProcess> createHandler(
	    final DirectHandler<JSONValue, List<Throwable>> resultHandler) {
	return new ResultHandler<TerminatedProcess>() {

	    @Override
	    public void handleResult(TerminatedProcess result) {
		List<Throwable> errors = new ArrayList<Throwable>();

		DirectCommandOutput directOutput = (DirectCommandOutput) result.commandOutput;
		ThinException methodException = directOutput.getMethodException();
		if (methodException != null) {
		    errors.add(new DeserializedException(methodException));
		}
		List<ThinException> processExceptions = result.processReflection
			.getProcessExceptions();
		if (processExceptions != null) {

		    for (ThinException pe : processExceptions) {
			errors.add(new DeserializedException(pe));
		    }
		}
		if (errors.size() > 0) {
		    resultHandler.handleError(errors);
		} else {
		    String jsonString = directOutput.getMethodReturnValue()
			    .getStringValue();
		    JSONValue json = null;
		    if (jsonString != null) {
			json = JSONParser.parseStrict(jsonString);
		    }
		    resultHandler.handleResult(json);
		}
	    }

	    @Override
	    public void handleError(Throwable error) {
		List<Throwable> errors = new ArrayList<Throwable>();
		errors.add(error);
		resultHandler.handleError(errors);
	    }
	};
    }

    public void directCommandIsInstalled(final String commandGroupId,
	    final String commandName, final ResultHandler<Boolean> resultHandler) {
	String commandId = deriveCommandId(commandGroupId, commandName);
	ServiceFacade.getFacade().getCurrentLoadedReference(commandId,
		new ResultHandler<ServerCommandReference>() {

		    @Override
		    public void handleResult(ServerCommandReference result) {
			resultHandler.handleResult(true);
		    }

		    @Override
		    public void handleError(Throwable error) {
			resultHandler.handleResult(false);
		    }
		});
    }

    private void getDirectCommandReference(final String commandGroupId,
	    final String commandName,
	    final ResultHandler<DirectCommandReference> resultHandler) {
	String commandId = deriveCommandId(commandGroupId, commandName);
	ServiceFacade.getFacade().getCurrentLoadedReference(commandId,
		new ResultHandler<ServerCommandReference>() {

		    @Override
		    public void handleResult(ServerCommandReference result) {
			DirectCommandReference directCommandReference = (DirectCommandReference) result;
			resultHandler.handleResult(directCommandReference);
		    }

		    @Override
		    public void handleError(Throwable error) {
			resultHandler.handleError(error);
		    }
		});
    }

    private String deriveCommandId(final String commandGroupId,
	    final String commandName) {
	return commandGroupId + "." + commandName;
    }
}
