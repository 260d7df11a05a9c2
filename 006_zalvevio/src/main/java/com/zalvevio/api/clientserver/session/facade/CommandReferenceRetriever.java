/*
 * Prepares and runs server algorithm commands. getServerAlgoReference loads a command reference
 * through the server facade and rejects it unless its parameters are algorithm parameters. It then
 * edits those parameters in place: it overrides option values, adds the sources to the first input
 * channel and appends a destination. executeServerAlgo calls it and passes the edited reference to
 * a ServerCommandExecuter with the same facade, so a failure during preparation stops the run
 * before execution.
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
	/**
	 * Used for both steps: it loads the command reference and is passed on to the executer that
	 * runs it.
	 */
	private CLCServerFacade serverFacade;

	public CommandReferenceRetriever(CLCServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	/**
	 * Returns the loaded reference itself with its parameters changed. An empty overridingParams
	 * leaves every option value as loaded. Throws NonServerAlgoException when the command is not
	 * an algorithm or names an unknown option.
	 */
	public ServerCommandReference getServerAlgoReference(String serverCommandAlgoId, List<ClcUrlParameter> source,
			ClcUrlParameter destination, AlgoOverridingParameter... overridingParams) throws ServiceException,
			NonServerAlgoException {

		ServerCommandReference cmdRef;
		cmdRef = serverFacade.getServerCommandRefLoaded(serverCommandAlgoId);

		ServerCommandParameters cmdParams = cmdRef.getCommandParameters();
		if (cmdParams instanceof ServerCommandAlgoParameters) {
			ServerCommandAlgoParameters algoParams = (ServerCommandAlgoParameters) cmdParams;

			Collection<AlgoParameterBean> apb = algoParams.getAlgoBeanParameters().values();
			// Indexes the option beans by option name. If two beans share an option, the later one
			// in iteration order replaces the earlier, so only the later one can be overridden.
			Map<String, AlgoParameterBean> apbMap = new HashMap<String, AlgoParameterBean>();
			for (AlgoParameterBean algoParameterBean : apb) {
				apbMap.put(algoParameterBean.getOption(), algoParameterBean);
			}
			for (AlgoOverridingParameter overridingParam : overridingParams) {
				AlgoParameterBean aBean = apbMap.get(overridingParam.getOption());
				// An unknown option aborts the call before sources or destination are applied, but
				// earlier overrides in the same call have already been written. Example:
				// overriding "-x" on an algo without that option throws with a message naming "-x"
				// and the algo id.
				if (aBean == null) {
					throw new NonServerAlgoException("Option '" + overridingParam.getOption()
							+ "' not found for Algo '" + serverCommandAlgoId + "'.");
				}
				// Replaces the bean's values rather than merging them. The list is copied, so
				// later changes to the overriding parameter's collection do not reach the command.
				aBean.setValues(new ArrayList<String>(overridingParam.getValues()));
			}

			List<ServerAlgoChannelInput> inputChannels = algoParams.getServerAlgoInputChannels();
			ServerAlgoChannelInput inputChannel;
			// Sources always go to the first input channel. A channel named DEFAULT is created
			// only when there is none.
			if (inputChannels != null && inputChannels.size() > 0) {
				inputChannel = inputChannels.get(0);
			} else {
				if (inputChannels == null) {

					inputChannels = new ArrayList<ServerAlgoChannelInput>();
				}
				inputChannel = new ServerAlgoChannelInput();
				inputChannel.setName("DEFAULT");
				inputChannels.add(inputChannel);
			}
			if (source != null) {
				inputChannel.getChannelInputObjectReferences().addAll(source);
			}
			// Appended to the existing destinations, so any destinations already in the loaded
			// command remain.
			if (destination != null) {
				ServerAlgoDestination serverAlgoDestination = new ServerAlgoDestination();
				serverAlgoDestination.setDestination(destination);
				algoParams.getServerAlgoDestinations().add(serverAlgoDestination);
			}

		} else {
			throw new NonServerAlgoException("Reference Server Command is not an Algorithm. (id="
					+ serverCommandAlgoId + ")");
		}

		return cmdRef;
	}

	/**
	 * Executes a Server Algorithm
	 * 
	 * @param serverCommandAlgoId
	 *            The id of the server command
	 * @param persistenceModelSources
	 *            The sources, added to the first input channel. May be 'null'.
	 * @param persistenceModelDestination
	 *            The destination to write the result. May be 'null'.
	 * @param callBack
	 *            Some progress indication will be provided through this call
	 *            back
	 * @param overridingParams
	 *            Parameters whose values replace the present values of the
	 *            matching options of the command.
	 * @return The result of the command execution
	 * @throws Throwable
	 *             If something fails
	 */
	public ServerCommandAlgoOutput executeServerAlgo(String serverCommandAlgoId,
			List<ClcUrlParameter> persistenceModelSources, ClcUrlParameter persistenceModelDestination,
			DirectControllableFuture<ServerCommandAlgoOutput> callBack, AlgoOverridingParameter... overridingParams)
			throws Throwable {

		ServerCommandReference cmdRef = getServerAlgoReference(serverCommandAlgoId, persistenceModelSources,
				persistenceModelDestination, overridingParams);
		ServerCommandExecuter sce = new ServerCommandExecuter(cmdRef, callBack, serverFacade);
		// The executer's result is cast, so a command that produces another output type fails here
		// with a ClassCastException.
		ServerCommandAlgoOutput scao = (ServerCommandAlgoOutput) sce.execute();
		return scao;
	}
}
