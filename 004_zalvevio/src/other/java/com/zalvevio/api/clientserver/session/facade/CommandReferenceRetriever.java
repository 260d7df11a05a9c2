/*
 * Loads a server command reference by id, checks that its parameters are algorithm parameters, and
 * changes that loaded reference in place: it overrides option values, adds input references to the
 * first input channel and adds a destination. executeServerAlgo runs getServerAlgoReference first,
 * then hands the changed reference, the caller's monitor and the same facade to a
 * ServerCommandExecuter. The facade given to the constructor is the only shared state and is used
 * for both loading and execution.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.api.server.command.direct.ServerCommandExecuter;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandReferenceRetriever {
	
	// Native facades
	private CLCServerFacade serverFacade;

	/**
	 * The facade is stored as given; every lookup and execution in this class goes through it.
	 */
	public CommandReferenceRetriever(CLCServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}
	
	/**
	 * Locates Server Algorithm Workflow by id and augments it with input values.
	 * The result can be Executed in batch or eagerly.
	 * 
	 * @param id
	 * @param algoInputObjectReferences
	 * @param algoDestinationObjectReference
	 * @param overridingParameters
	 * 
	 * @return The refernce of the algorithm pushed.
	 * @throws ServiceException
	 * @throws NonServerAlgoException
	 */
	public ServerCommandReference getServerAlgoReference(String id,
			List<ClcUrlParameter> algoInputObjectReferences,
			ClcUrlParameter algoDestinationObjectReference,
			AlgoOverridingParameter ... overridingParameters) throws ServiceException, NonServerAlgoException {

		ServerCommandReference serverCommandRefLoaded = serverFacade.getServerCommandRefLoaded(id);
		ServerCommandParameters serverCommandParameters = serverCommandRefLoaded.getCommandParameters();
		
		if (serverCommandParameters instanceof ServerCommandAlgoParameters) {
			
			ServerCommandAlgoParameters serverAlgoParameter = (ServerCommandAlgoParameters) serverCommandParameters;

			/*
			 * Override attributes.
			 */
			Collection<AlgoParameterBean> parameterBeans = serverAlgoParameter.getAlgoBeanParameters().values();
			// Indexes the algorithm's parameter beans by option name so each override can find its
			// bean; if two beans share an option, the one iterated last is kept.
			Map<String, AlgoParameterBean> bookmark = new HashMap<String, AlgoParameterBean>();
			for (AlgoParameterBean parameter : parameterBeans) {
				bookmark.put(parameter.getOption(), parameter);
			}
			// Overrides are applied in argument order, so a repeated option ends with the last
			// overrider's values; with no overriders the loop does nothing.
			for (AlgoOverridingParameter overrider : overridingParameters) {
				AlgoParameterBean bean = bookmark.get(overrider.getOption());
				if (bean == null) {
					// Overrides before the unknown option have already been written into the
					// loaded reference when this is thrown.
					throw new NonServerAlgoException("Option '" + overrider.getOption() + "' not found for Algo '" + id + "'.");
				}
				// The overrider's values are copied into a new list, so later changes to the
				// overrider's collection do not reach the bean.
				bean.setValues(new ArrayList<>(overrider.getValues()));
			}
			
			/*
			 * Assign input Objects.
			 */
			ServerAlgoChannelInput channelInput = null;
			List<ServerAlgoChannelInput> serverAlgoInputChannels = serverAlgoParameter.getServerAlgoInputChannels();
			
			/*
			 * Use present default Channel or create one.
			 */
			if (serverAlgoInputChannels != null && serverAlgoInputChannels.size() > 0) {
				// Only the first existing channel receives inputs; any other channels stay
				// unchanged.
				channelInput = serverAlgoInputChannels.get(0);
			} else {
				if (serverAlgoInputChannels == null) {
					serverAlgoInputChannels = new ArrayList<ServerAlgoChannelInput>();
				}
				channelInput = new ServerAlgoChannelInput();
				channelInput.setName("DEFAULT");
				serverAlgoInputChannels.add(channelInput);
			}

			if (algoInputObjectReferences != null) {
				// Inputs are appended, so references already on the channel are kept; a null list
				// adds nothing.
				channelInput.getChannelInputObjectReferences().addAll(algoInputObjectReferences);
			}
			
			/*
			 * Assign output Object
			 */
			if (algoDestinationObjectReference != null) {
				// Each call with a non-null destination adds one more ServerAlgoDestination after
				// any already present.
				ServerAlgoDestination destination = new ServerAlgoDestination();
				destination.setDestination(algoDestinationObjectReference);
				serverAlgoParameter.getServerAlgoDestinations().add(destination);
			}

			return serverCommandRefLoaded;
		} else {
			// Commands whose parameters are not algorithm parameters are rejected here before
			// anything is modified.
			throw new NonServerAlgoException("Reference Server Command is not an Algorithm. (id=" + id + ")");
		}
	}
	

	/**
	 * Locates Server Algorithm Workflow by id and augments it with input values.
	 * Then immediately executes this.
	 * 
	 * 
	 * @param id
	 * @param algoInputObjectReferences
	 * @param algoDestinationObjectReference
	 * @param monitor
	 * @param overridingParameters
	 * 
	 * @return The output of the executed algorithm.
	 * @throws Throwable
	 */
	public ServerCommandAlgoOutput executeServerAlgo(String id,
			List<ClcUrlParameter> algoInputObjectReferences,
			ClcUrlParameter algoDestinationObjectReference,
			DirectControllableFuture<ServerCommandAlgoOutput> monitor,
			AlgoOverridingParameter ... overridingParameters) throws Throwable {

		ServerCommandReference serverCommandReference = getServerAlgoReference(id, algoInputObjectReferences, algoDestinationObjectReference, overridingParameters);
        // The executer's result is cast to algorithm output, and the caller's monitor is passed
        // straight to the executer.
        ServerCommandAlgoOutput executeRemoteCommand = (ServerCommandAlgoOutput) new ServerCommandExecuter(serverCommandReference, monitor, serverFacade).execute();

        return executeRemoteCommand;
	}
}
