/*
 * Exposes an algorithm, supplied by a subclass through getAlgorithm, as a server command.
 * getReference describes the algorithm to clients as a reference holding its input and output
 * channels and its default parameters. createExecuteable turns matching client parameters into a
 * ServerAlgoClcProcess. qualify checks a reference through a ServerAlgoQualifier. Both
 * createExecuteable and qualify pass the context stored by init into a ServerAlgoContext, so init
 * should run first.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.tools.transformation.ServerAlgoParameterTransformer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletContext;

public abstract class ServerAlgoCommand implements ServerCommand,
		CommandReferenceQualifier {

	private static final int[] STRING_KEY = { 113, 37, 61, 83, 121 };

	/**
	 * Message of the exception thrown when createExecuteable gets parameters that are not
	 * ServerCommandAlgoParameters.
	 */
	private static final String unsupportedCommandMessage = decode("", STRING_KEY);
	private ApplicationContext applicationContext;

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded, int[] key) {
		// Each character is XORed with the key entry at index modulo key length, so the character
		// at index 6 uses key[1] and the key repeats every five characters; intern returns the
		// pooled instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Called afresh by getName, getReference, createProcess and qualify; getReference also
	 * installs default parameters on the returned algorithm.
	 */
	public abstract Algo getAlgorithm();

	@Override
	public abstract ServerCommand createInstance();

	@Override
	public String getName() {
		return getAlgorithm().getName();
	}

	@Override
	public void init(ApplicationContext applicationContext) {
		// Stays null until this runs, and the contexts built later receive whatever was stored
		// here.
		this.applicationContext = applicationContext;
	}

	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public final ServerCommandReference getReference() {
		final Algo algo = this.getAlgorithm();
		ServerCommandAlgoReference reference = new ServerCommandAlgoReference();
		reference.setId(getClassKey());
		reference.setName(getName());
		reference.setVersion(algo.getVersion());

		// Overridable factory, so a subclass can return a parameters subtype; the input channel
		// list filled below belongs to this object.
		ServerCommandAlgoParameters cmdParams = this.createCommandParameters();

		ServerCommandAlgoOutput output = new ServerCommandAlgoOutput();

		List inputChannels = cmdParams
				.getServerAlgoInputChannels();
		List outputChannels = output
				.getServerAlgoOutputChannels();

		// Both kinds of channel are converted with the same createFrom, keeping the algorithm's
		// channel order.
		for (InputChannel inputChannel : algo.getInputChannels()) {
			inputChannels.add(ServerAlgoOutputHandlerChannel
					.createFrom(inputChannel));
		}
		for (OutputChannel outputChannel : algo.getOutputChannels()) {
			outputChannels.add(ServerAlgoOutputHandlerChannel
					.createFrom(outputChannel));
		}

		// True only when the algorithm implements the NoInputAlgo marker.
		reference.setNoInputAlgo(algo instanceof NoInputAlgo);

		AlgoParameters newDefaultParameterObject = algo
				.createNewDefaultParameterObject();
		// Side effect: the algorithm now holds fresh defaults, not any earlier client values.
		algo.setParameters(newDefaultParameterObject);

		// the map that will contain the default algo parameters
		HashMap mapRestoredFromClient = newDefaultParameterObject
				.asMap();

		Collection parameterKeys;
		// With a split/join strategy, its default parameters are merged into the same map, and
		// putAll lets them replace algorithm values under equal keys.
		if (algo.getSplitJoinStrategy() != null) {
			// add split join parameters
			HashMap sjMap = algo.getSplitJoinStrategy()
					.createNewDefaultParametersInterpreter().getAlgoParameters()
					.asMap();
			mapRestoredFromClient.putAll(sjMap);
			parameterKeys = Keys.getAllKeys(algo, newDefaultParameterObject);
		} else
			parameterKeys = Keys.getAllKeys(algo, newDefaultParameterObject);

		ServerAlgoParameterTransformer serverAlgoParameterMarshaller = new ServerAlgoParameterTransformer();
		// Turns the merged default map and the key collection into external beans, which become
		// the parameter list the client sees.
		List marshalledParams = serverAlgoParameterMarshaller
				.createExternalApiBeansFrom(mapRestoredFromClient,
						parameterKeys);
		cmdParams.setAlgoBeanParameters(marshalledParams);
		reference.setCommandParameters(cmdParams);
		reference.setCommandOutputType(output);
		return reference;
	}

	public ServerCommandAlgoParameters createCommandParameters() {
		return new ServerCommandAlgoParameters();
	}

	@Override
	public final ClcProcess createExecuteable(
			CLCServerProcessHolder serverProcessHolder,
			CLCServerApplicationSession session, ServletContext servletContext,
			ServerCommandParameters parameters) throws ServerServiceException {
		try {
			// A null argument also fails this instanceof test and ends in the exception below.
			if (parameters instanceof ServerCommandAlgoParameters) {
				return createProcess(serverProcessHolder, session,
						(ServerCommandAlgoParameters) parameters);
			} else {
				throw new ServerServiceException(unsupportedCommandMessage);
			}
		} catch (ServerServiceException e) {
			throw e;
		}
	}

	private ClcProcess createProcess(
			CLCServerProcessHolder serverProcessHolder,
			CLCServerApplicationSession session,
			ServerCommandAlgoParameters parameters)
			throws ServerServiceException {
		// Any failure while building the process is printed and wrapped, so callers see only
		// ServerServiceException.
		try {
			Algo algo = getAlgorithm();
			// A fresh progress measurer per process; the same Activity goes to the algorithm and
			// to the context.
			final Activity algoController = new ProgressMeasurer();
			algoController.setCurrentActivity("");
			algo.setProgressMeasurer(algoController);
			// The start time is recorded and the holder's output is reset to an empty algorithm
			// output before the process exists.
			serverProcessHolder.setJobStartTime(System.currentTimeMillis());
			serverProcessHolder.setProcessOutput(new ServerCommandAlgoOutput());

			ServerAlgoContext context = new ServerAlgoContext(
					applicationContext, algo, serverProcessHolder,
					algoController, session, parameters);
			ServerAlgoClcProcess process = new ServerAlgoClcProcess(context);
			process.setLogAlways(parameters.isLogAlways());
			return process;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerServiceException(e);
		}
	}

	@Override
	public QualificationReport qualify(CLCServerApplicationSession appSession,
			ServerCommandReference commandReference) {

		Algo algo = this.getAlgorithm();
		// Holder and activity are null here; the cast throws ClassCastException if the reference
		// carries another parameters type.
		ServerAlgoContext context = new ServerAlgoContext(applicationContext, algo, null,
				null, appSession,
				(ServerCommandAlgoParameters) commandReference
						.getCommandParameters());
		return new ServerAlgoQualifier(context).qualify(appSession,
				commandReference);
	}
}
