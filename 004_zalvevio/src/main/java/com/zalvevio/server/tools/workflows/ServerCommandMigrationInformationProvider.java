/*
 * Builds the migration data for a workflow element bound to a server command: the command's
 * current parameters, the element's stored parameters, and handler objects describing its
 * channels. All of this is computed once in the constructor by initialize and is only read back
 * through the getters afterwards. Command parameter beans are converted into AlgoParameters with
 * transformExternalApiBeansToAlgoParameters, which the non-algo provider also reuses. The input
 * and output channels and the object-typed parameter keys become anonymous WorkflowHandler views.
 * setParameters is the only path that writes to the element.
 */
package com.zalvevio.server.tools.workflows;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.server.transformation.ClientAlgoKeyFactory;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class ServerCommandMigrationInformationProvider
		implements MigrationInformationProvider {

	/**
	 * The element being migrated; initialize reads its stored parameters and setParameters
	 * replaces them.
	 */
	private final BaseWorkflowElement workflowElement;
	private final ServerCommandReference commandReference;
	/**
	 * Holds the INPUT channel handlers and, after them, one PARAMETER handler per ClcObjectKey of
	 * the old parameters.
	 */
	private final Collection<WorkflowHandler> inputHandlers = new ArrayList<WorkflowHandler>();
	private final Collection<WorkflowHandler> outputHandlers = new ArrayList<WorkflowHandler>();
	
	/**
	 * Both parameter sets start empty and stay empty when the command parameters are not
	 * ServerCommandAlgoParameters.
	 */
	private AlgoParameters newAlgoParameters = new AlgoParameters();
	private AlgoParameters oldAlgoParameters = new AlgoParameters();
	private final Logger logger = ClcLogger.Workflow;

	public ServerCommandMigrationInformationProvider(final ServerCommandReference commandReference, final BaseWorkflowElement workflowElement) throws ServiceException {
		this.commandReference = commandReference;
		this.workflowElement = workflowElement;
		// Any ServiceException from building the handlers escapes the constructor, so no
		// half-built provider is returned.
		this.initialize();
	}
	
	@Override
	public double getNewVersion() {
		// The command reference's version is taken as the version the element migrates to.
		return commandReference.getVersion();
		
	}

	@Override
	public Collection<? extends WorkflowHandler> getOutputHandlers() {
		return outputHandlers;
	}

	@Override
	public Collection<? extends WorkflowHandler> getInputHandlers() {
		return inputHandlers;
	}

	@Override
	public Collection<Key<?>> getParameterKeys() {
		try {
			// Keys are rebuilt from the new parameters on every call. If the command cannot be
			// found, the error is logged and null is returned.
			return new ClientAlgoKeyFactory(newAlgoParameters).createParameterKeys(commandReference);
		} catch (CommandNotFoundException e) {
			ClcLogger.Workflow.error("failed to load command", e);
		}
		
		return null;
	}

	@Override
	public AlgoParameters getNewAlgoParameters() {
		return newAlgoParameters;
	}

	@Override
	public AlgoParameters getOldAlgoParameters() {
		return oldAlgoParameters;
	}
	
	@Override
	public void setParameters(final AlgoParameters parameters) {
		// The chosen parameters are stored on the element wrapped in the internal bean form.
		workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(parameters));
	}
	
	public static AlgoParameters transformExternalApiBeansToAlgoParameters(final ServerCommandAlgoParameters parameters) {
		final Map<String, AlgoParameterBean<?>> algoBeanParameters = parameters.getAlgoBeanParameters();
		final Map<String, Parameter<?>> map = new HashMap<String, Parameter<?>>();
		// Each bean is converted under the same name, so a bean stored as "threshold" becomes the
		// Parameter stored as "threshold".
		for (String s : algoBeanParameters.keySet()) {
			map.put(s, ClientAlgoParameterTransformer.createInternalFrom(algoBeanParameters.get(s)));
		}
		final AlgoParameters result = new AlgoParameters();
		result.restoreFromMap(map);
		return result;
	}
	
	private void initialize() throws ServiceException {
		final ServerCommandParameters commandParameters = commandReference.getCommandParameters();
		if (commandParameters instanceof ServerCommandAlgoParameters) {
			final ServerCommandAlgoParameters parameters = (ServerCommandAlgoParameters)commandParameters;
			// The old parameters must be set before the key loop below, because parameter handlers
			// are built from oldAlgoParameters, not from the new set.
			newAlgoParameters = transformExternalApiBeansToAlgoParameters(parameters);
			oldAlgoParameters = initOldParameters(workflowElement);
			// create output handlers
			final ServerCommandOutput commandOutputType = commandReference.getCommandOutputType();
			if (commandOutputType instanceof ServerCommandAlgoOutput) {
				final List<ServerAlgoChannelOutput> outputChannels = ((ServerCommandAlgoOutput)commandOutputType).getServerAlgoOutputChannels();
				for (ServerAlgoChannelOutput output : outputChannels) {
					outputHandlers.add(createOutputHandler(output));
				}
			} else {
				// A non-algo output type only logs an error here, so outputHandlers stays empty
				// while input and parameter handlers are still built.
				logger.error("commandOutputType not instanceof ServerCommandAlgoOutput: {}", commandOutputType);
			}
			
			// create input handlers
			final List<ServerAlgoChannelInput> inputChannels = parameters.getServerAlgoInputChannels();
			for (ServerAlgoChannelInput input : inputChannels) {	
				inputHandlers.add(createInputHandler(input));
			}
			// create parameter handlers
			final Collection<Key<?>> oldParameterKeys = new ClientAlgoKeyFactory(oldAlgoParameters).createParameterKeys(commandReference);
			for (Key<?> key : oldParameterKeys) {
				// Only object-typed keys become handlers; keys of every other type are left out of
				// the handler lists.
				if (key instanceof ClcObjectKey) {
					inputHandlers.add(createKeyHandler(key));
				}
			}			
		}
	}

	/**
	 * Internal parameters are converted through WorkflowBaseTool. Anything else is cast to the
	 * external form, and its command's algo beans are converted. An external command without algo
	 * parameters gives an empty set.
	 */
	public static AlgoParameters initOldParameters(final WorkflowElement element) {
		final WorkflowElementBeanParameter oldParams = (WorkflowElementBeanParameter)element.getParameters();
		if (oldParams instanceof WorkflowElementBeanParameterInternal) {
			return WorkflowBaseTool.toAlgoParameters(element);
		} else {
			final ServerCommandParameters commandParameters = ((WorkflowElementBeanParameterExternal)oldParams).getWorkflowCommandReference().getCommandParameters();
			if (commandParameters instanceof ServerCommandAlgoParameters) {
				return transformExternalApiBeansToAlgoParameters((ServerCommandAlgoParameters)commandParameters);
			} else {
				return new AlgoParameters();
			}
		}
	}
	
	/**
	 * Read-only PARAMETER handler backed by a key. Its name, description, class key and types come
	 * from the key, and every setter ignores its argument.
	 */
	private static WorkflowHandler createKeyHandler(final Key<?> key) {
		return new WorkflowHandler() {
			
			@Override
			public boolean isModifying() {
				return false;
			}
			
			@Override
			public List<String> getTypes() {
				return WorkflowBaseTool.getHandlerTypes((ClcObjectKey)key);
			}
			
			@Override
			public Multiplicity getMultiplicity() {
				final DoubleInt value = key.getMultiplicity();
				// The first test must come before the plain n1 == 0 test. Examples: (0,1) gives
				// ZERO_OR_ONE, (0,5) gives ZERO_OR_MORE, (1,1) gives ONE, (1,3) gives
				// AT_LEAST_ONE, (2,x) gives AT_LEAST_TWO, and n1 of 3 throws.
				if (value.n1 == 0 && value.n2 == 1) {
					return Multiplicity.ZERO_OR_ONE;
				} else if (value.n1 == 0) {
					return Multiplicity.ZERO_OR_MORE;
				} else if (value.n1 == 1 && value.n2 == 1) {
					return Multiplicity.ONE;
				} else if (value.n1 == 1 ) {
					return Multiplicity.AT_LEAST_ONE;
				} else if (value.n1 == 2) {
					return Multiplicity.AT_LEAST_TWO;
				} else {
					throw new IllegalArgumentException("Unknown multiplicity: " + value);
				}
			}
			
			@Override
			public ConnectedType getConnectedType() {
				return WorkflowHandler.ConnectedType.PARAMETER;
			}
			
			@Override
			public WorkflowHandler createCopy() {
				return null;
			}
			
			@Override
			public String getName() {
				return key.getShortDescription();
			}
			
			@Override
			public String getDescription() {
				return key.getLongDescription();
			}
			
			@Override
			public String getClassKey() {
				return key.getUniqueKey();
			}

			@Override
			public void setTypes(List<String> types) {
			}

			@Override
			public void setMultiplicity(Multiplicity value) {
			}

			@Override
			public void setName(String n) {
			}

			@Override
			public void setDescription(String description) {
			}
		};
	}
	
	/**
	 * Handler that reads and writes through to the input channel object, so setters change that
	 * channel directly.
	 */
	private static WorkflowHandler createInputHandler(final ServerAlgoChannelInput serverAlgoInputChannel) {
		return new WorkflowHandler() {
			
			@Override
			public boolean isModifying() {
				return false;
			}
			
			@Override
			public ConnectedType getConnectedType() {
				return WorkflowHandler.ConnectedType.INPUT;
			}
			
			@Override
			public WorkflowHandler createCopy() {
				return null;
			}
			
			@Override
			public String getName() {
				return serverAlgoInputChannel.getName();
			}
			
			@Override
			public String getDescription() {
				return serverAlgoInputChannel.getDescription();
			}
			
			@Override
			public String getClassKey() {
				return serverAlgoInputChannel.getClassKey();
			}

			@Override
			public List<String> getTypes() {
				// The channel holds one type, so getTypes wraps it in a one-element list and
				// setTypes keeps only the first entry.
				return CreateList.of(serverAlgoInputChannel.getOutputType());
			}

			@Override
			public void setTypes(List<String> types) {
				serverAlgoInputChannel.setOutputType((String) Null.firstFromList(types));
			}

			@Override
			public Multiplicity getMultiplicity() {
				final String multiplicity = serverAlgoInputChannel.getMultiplicity();
				// A channel with no multiplicity text counts as ONE. Otherwise the stored text is
				// parsed with Multiplicity.valueOf, matching what setMultiplicity writes via
				// toString.
				if (Null.isEmpty(multiplicity)) {
					return Multiplicity.ONE;
				} else {
					return Multiplicity.valueOf(multiplicity);
				}
			}

			@Override
			public void setMultiplicity(Multiplicity value) {
				serverAlgoInputChannel.setMultiplicity(value.toString());
			}

			@Override
			public void setName(String n) {
				serverAlgoInputChannel.setName(n);
			}

			@Override
			public void setDescription(String description) {
				serverAlgoInputChannel.setDescription(description);
			}
			
		};
	}
	
	/**
	 * Same write-through mapping as the input handler, applied to an output channel's name,
	 * description, class key, type and multiplicity.
	 */
	private static WorkflowHandler createOutputHandler(final ServerAlgoChannelOutput serverAlgoOutputChannel) {
		return new WorkflowHandler() {
			
			@Override
			public boolean isModifying() {
				return false;
			}
			
			@Override
			public ConnectedType getConnectedType() {
				return WorkflowHandler.ConnectedType.INPUT;
			}
			
			@Override
			public WorkflowHandler createCopy() {
				return null;
			}
			
			@Override
			public String getName() {
				return serverAlgoOutputChannel.getName();
			}
			
			@Override
			public String getDescription() {
				return serverAlgoOutputChannel.getDescription();
			}
			
			@Override
			public String getClassKey() {
				return serverAlgoOutputChannel.getClassKey();
			}

			@Override
			public List<String> getTypes() {
				// Only one output type is held; the list form exists to fit the WorkflowHandler
				// interface.
				return CreateList.of(serverAlgoOutputChannel.getOutputType());
			}

			@Override
			public void setTypes(List<String> types) {
				serverAlgoOutputChannel.setOutputType((String) Null.firstFromList(types));
			}

			@Override
			public Multiplicity getMultiplicity() {
				final String multiplicity = serverAlgoOutputChannel.getMultiplicity();
				// An empty multiplicity defaults to ONE, the same as for input channels.
				if (Null.isEmpty(multiplicity)) {
					return Multiplicity.ONE;
				} else {
					return Multiplicity.valueOf(multiplicity);
				}
			}

			@Override
			public void setMultiplicity(Multiplicity value) {
				serverAlgoOutputChannel.setMultiplicity(value.toString());
			}

			@Override
			public void setName(String n) {
				serverAlgoOutputChannel.setName(n);
			}

			@Override
			public void setDescription(String description) {
				serverAlgoOutputChannel.setDescription(description);
			}
			
		};
	}

}
