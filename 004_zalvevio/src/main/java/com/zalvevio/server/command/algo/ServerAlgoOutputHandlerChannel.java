/*
 * Narrows the base handler to one algorithm output channel. Results go into the
 * ServerAlgoChannelOutput whose class key matches this channel, which is created from the
 * channel's attributes when missing, and the save folder can come from a destination bound to that
 * channel. Objects posted through OutputDataHandler are wrapped in posting info and follow the
 * base save path. Static createFrom helpers convert input and output channels into server channel
 * descriptions.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.SeparateFolderSaver;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.services.UrlHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Output handler that stores the results of a single output channel
 * of an algorithm.
 */
public class ServerAlgoOutputHandlerChannel 
extends ServerAlgoOutputHandler 
implements OutputDataHandler<ClcObject>
{
	/**
	 * Its class key selects both the server output channel and the channel-specific destination.
	 */
	private final OutputChannel<? extends ClcObject> outputChannel;
	
	/**
	 * Set only here, so setServerProcessHolder on the base class does not change which holder
	 * getOutputChannel reads.
	 */
	private final CLCServerProcessHolder holder;

	public ServerAlgoOutputHandlerChannel(
			CLCServerProcessHolder 	processHolder, 
			Activity            	activity,
			ServerCommandAlgoParameters cmdParams,
			AlgoLog log, 
			CLCServerApplicationSession session,
			final OutputChannel<? extends ClcObject> outputChannel) throws ServiceException, PersistenceException, AuthenticationFailureException
			{
		super(processHolder, activity, cmdParams, log, session);
		this.outputChannel = outputChannel;
		this.holder = processHolder;
			}

	/**
	 * No need for implementation
	 */
	public void startPosting() {
		// nothing needed
	}


	/**
	 * Called by the algorithms objects to add newly created objects.
	 *
	 */
	public void postOutputObjects(Collection<? extends ClcObject> objects, OutputInfo outputInfo) {
		// The output info is wrapped into posting info so grouping and destination choices reach
		// prepareSavedObjects.
		addAndSaveNewObjects(objects, OutputPostingInfo.begin().outputInfo(outputInfo).finish());
	}
	
	/**
	 * Called by the algorithms objects to add newly created objects.
	 *
	 */
	@Override
	public void postOutputObject(ClcObject object) {
		// A single object is posted with no output info, so it goes to the saver's destination
		// root.
		addAndSaveNewObjects(Collections.singletonList(object),OutputPostingInfo.NULL_INSTANCE);
	}

	/**
	 * No need for implementation
	 */
	public void endPosting() {
		// nothing needed
	}


	@Override
	protected ServerAlgoChannelOutput getOutputChannel() {
		// Channels are searched by class key and the first match is used; when none matches, a new
		// channel is appended so later calls find it.
		final ServerCommandAlgoOutput processOutput = (ServerCommandAlgoOutput) holder.getProcessOutput();
		final List<ServerAlgoChannelOutput> outputChannels = processOutput.getServerAlgoOutputChannels();
		
		ServerAlgoChannelOutput correctOne = null;
		for (ServerAlgoChannelOutput outputChannel: outputChannels) {
			if (outputChannel.getClassKey().equals(this.outputChannel.getClassKey())) {
				correctOne = outputChannel;
				break;
			}
		}

		if (correctOne == null) {
			correctOne = createFrom(this.outputChannel);
			outputChannels.add(correctOne);
		}
		return correctOne;
	}

	@Override
	protected SeparateFolderSaver getSeparateFolderSaver() {
		
		
		// The destination is resolved on every call, so each save builds a new saver. Resolution
		// errors are printed, and they, like a non-container target, fall back to the base saver.
		final ServerAlgoDestination destination = findChannelDestination();
		if (destination != null) {
			try {
				final PersistenceStructure where = UrlHelper.getFrom(destination.getDestination(), session);
				if (where instanceof PersistenceContainer) {
					return new SeparateFolderSaver((PersistenceContainer) where);
				}
			} catch (ServiceException e) {
				e.printStackTrace();
			} catch (PersistenceException e) {
				e.printStackTrace();
			} catch (AuthenticationFailureException e) {
				e.printStackTrace();
			}
		}
		return super.getSeparateFolderSaver();
	}

	/**
	 * Finds the destination configured for this output channel;
	 * the last matching destination wins.
	 *
	 */
	private ServerAlgoDestination findChannelDestination() {
		// This lookup can add a new channel entry to the process output as a side effect.
		final ServerAlgoChannelOutput currentServerAlgoChannelOutput = getOutputChannel();
		final List<ServerAlgoDestination> serverAlgoDestinations = this.cmdParams.getServerAlgoDestinations();
		
		ServerAlgoDestination mostSpecialized = null;
		// Destinations without a channel are skipped, and the last match wins; for example, two
		// destinations for key K resolve to the second one.
		for (ServerAlgoDestination destination: serverAlgoDestinations) {
			final ServerAlgoChannel channel = destination.getChannel();
			if (channel != null) {
				if (currentServerAlgoChannelOutput.getClassKey().equals(channel.getClassKey())) {
					mostSpecialized = destination;
				}
			}
		}
		
		return mostSpecialized;
		
	}
	/**
	 * Builds a new server channel description from the algorithm channel's attributes.
	 */
	public static ServerAlgoChannelOutput createFrom(
			final OutputChannel<? extends ClcObject> outputChannel) {
		final ServerAlgoChannelOutput serverChannel = new ServerAlgoChannelOutput();
		copyChannelAttributes(outputChannel, serverChannel);
		return serverChannel;
	}

	/**
	 * Input counterpart of createFrom that fills a ServerAlgoChannelInput.
	 */
	public static ServerAlgoChannelInput createFrom(
			final InputChannel<? extends ClcObject> inputChannel) {
		final ServerAlgoChannelInput serverChannel = new ServerAlgoChannelInput();
		copyChannelAttributes(inputChannel, serverChannel);
		return serverChannel;
	}

	/* Copies channel data for input and output channels.
	 * (ServerAlgoChannel is the super class of ServerAlgoChannelInput
	 * and ServerAlgoChannelOutput)
	 */
	private static void copyChannelAttributes(
			final Channel<? extends ClcObject> channel,
			final ServerAlgoChannel serverChannel) {
		// The type is stored as its class name and the multiplicity as its enum constant name.
		serverChannel.setClassKey(channel.getClassKey());
		serverChannel.setDescription(channel.getDescription());
		serverChannel.setName(channel.getName());
		serverChannel.setOutputType(channel.getType().getName());
		serverChannel.setMultiplicity(channel.getMultiplicity().name());
	}

}
