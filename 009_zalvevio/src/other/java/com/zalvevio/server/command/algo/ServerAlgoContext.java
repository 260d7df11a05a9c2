/*
 * Carries everything one algorithm run needs (algorithm, process holder, activity, application
 * context, session and client parameters) and turns client parameters into algorithm state.
 * validateContext restores the parameters and collects the interpreters' findings as validation
 * beans. initializeContextForExecution restores the parameters, loads input objects from the first
 * input channel, builds a log and wires the output handlers. Both call createAlgoParameters, which
 * starts from defaults plus split/join defaults, overlays the client beans, and fails if any bean
 * cannot be placed. The inner executor runs callables through Edt and records non-interrupt
 * failures on the process holder.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.tools.transformation.ServerAlgoParameterTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ServerAlgoContext {

	private Algo algorithm;
	private CLCServerProcessHolder serverProcessHolder;
	private Activity activity;
	private ApplicationContext userApplicationContext;
	private CLCServerApplicationSession session;
	private ServerCommandAlgoParameters parameters;

	/**
	 * One executor per context, created in the constructor; it reports failures to this context's
	 * process holder.
	 */
	private CallableExecutor objectModificationExecutor;

	private static final int[] STRING_KEY = { 46, 76, 98, 92, 83 };

	/**
	 * Index 0 and 1 feed createLog; 3 and 2 wrap the list of unmatched parameter IDs in
	 * createAlgoParameters.
	 */
	private static final String[] messages = {
			decode("", STRING_KEY), //0
			decode("", STRING_KEY), //1
			decode("", STRING_KEY), //2
			decode("", STRING_KEY) //3
			};

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded, int[] key) {
		// Same cyclic XOR as in the command class: index i uses key[i % 5].
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	public ServerAlgoContext(ApplicationContext userApplicationContext,
			Algo algorithm, CLCServerProcessHolder processHolder,
			Activity algoController, CLCServerApplicationSession session,
			ServerCommandAlgoParameters parameters) {
		this.userApplicationContext = userApplicationContext;
		this.algorithm = algorithm;
		this.serverProcessHolder = processHolder;
		this.activity = algoController;
		this.session = session;
		this.parameters = parameters;

		this.objectModificationExecutor = new ServerCommandCallableExecutor();
	}

	public Algo getAlgo() {
		return algorithm;
	}

	public CLCServerProcessHolder getServerProcessHolder() {
		return serverProcessHolder;
	}

	public Activity getAlgoController() {
		return activity;
	}

	public ApplicationContext getUserApplicationContext() {
		return userApplicationContext;
	}

	public CallableExecutor getObjectModificationExecutor() {
		return objectModificationExecutor;
	}

	public AlgoParameterValidationBeans validateContext()
			throws ServiceException {
		// Any exception, ServiceException included, is wrapped in a new ServiceException.
		try {
			final AlgoParameterValidationBeans bean = new AlgoParameterValidationBeans();

			AlgoParameters restoredAlgoParams = createAlgoParameters(
					this.session, parameters, algorithm);
			// The restored parameters are installed on the algorithm before validation, so they
			// remain set afterwards.
			algorithm.setParameters(restoredAlgoParams);
			ParameterValidationHandler validationHandler = createValidationHandler(bean);

			for (AlgoParametersInterpreter interpreter : algorithm
					.getInterpreters(restoredAlgoParams)) {
				// NullActivity means validation reports no progress.
				interpreter.validate(validationHandler,
						userApplicationContext, NullActivity.INSTANCE);
			}
			return bean;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	private ParameterValidationHandler createValidationHandler(
			final AlgoParameterValidationBeans bean) {
		// Each callback appends one bean: invalid stores the message and one key, missing stores
		// only the key, inconsistent stores the message and every key given. A null keys array
		// adds nothing, while an empty array adds a bean with no keys.
		return new ParameterValidationHandler() {
			@Override
			public void postInvalidParameter(String validation, Key<?> key) {
				AlgoParameterValidationBean invalid = new AlgoParameterValidationBean();
				invalid.setValidation(validation);
				invalid.setValidationType(ParameterValidationType.Invalid);
				invalid.getKeyIDs().add(key.getUniqueKey());
				bean.getValidations().add(invalid);
			}

			@Override
			public void postMissingParameter(Key<?> key) {
				AlgoParameterValidationBean invalid = new AlgoParameterValidationBean();
				invalid.setValidationType(ParameterValidationType.Missing);
				invalid.getKeyIDs().add(key.getUniqueKey());
				bean.getValidations().add(invalid);
			}

			@Override
			public void postInconsistentParameters(String message,
					Key<?>... keys) {
				if (keys != null) {
					AlgoParameterValidationBean invalid = new AlgoParameterValidationBean();
					invalid.setValidationType(ParameterValidationType.Inconsistency);
					invalid.setValidation(message);
					for (Key<?> key : keys) {
						invalid.getKeyIDs().add(key.getUniqueKey());
					}
					bean.getValidations().add(invalid);
				}
			}
		};
	}

	public ServerAlgoOutputHandler initializeContextForExecution()
			throws ServiceException, PersistenceException,
			AuthenticationFailureException, ServerServiceException,
			IOException, InvalidClcUrlException {
		/** internalAlgorithmParameters **/
		AlgoParameters internalAlgorithmParameters = createAlgoParameters(this.session,
				parameters, algorithm);
		/** algoInput **/
		List<ClcUrlParameter> inputParameters = ((ServerAlgoChannelInput) parameters
				.getServerAlgoInputChannels().get(0))
				.getChannelInputObjectReferences();
		// Inputs are resolved before parameters and inputs are set on the algorithm, so a failed
		// lookup leaves the algorithm untouched by this call.
		KnownEndIteratorProvider<ClcObject> algoInput = createInputProvider(
				inputParameters, this.session);
		algorithm.setParameters(internalAlgorithmParameters);
		algorithm.setInputObjectsIteratorProvider(algoInput);

		ServerAlgoOutputHandler outputHandler;

		/** log **/
		AlgoLog log = createLog();

		/* Add handlers for the output channels */
		List<OutputChannel> outputChannels = algorithm.getOutputChannels();

		// With no output channels a single plain handler is returned. Otherwise every channel gets
		// its own channel handler registered on it, all sharing one log, and the method returns a
		// separate void handler.
		if (outputChannels == null || outputChannels.size() <= 0) {
			outputHandler = new ServerAlgoOutputHandler(serverProcessHolder,
					activity, parameters, log, session);
		} else {
			outputHandler = null;
			for (OutputChannel outputChannel : outputChannels) {
				outputHandler = new ServerAlgoOutputHandlerChannel(
						serverProcessHolder, activity, parameters, log,
						session, outputChannel);
				outputChannel.addHandler((OutputDataHandler) outputHandler);
			}
			outputHandler = new ServerAlgoOutputHandlerVoid(serverProcessHolder,
					activity, parameters, log, session);
		}

		return outputHandler;
	}

	private AlgoLog createLog() {
		AlgoLog algoLog = new AlgoLog();
		// The name, history entry and first entry are added inside one no-undo block.
		algoLog.startNoUndoBlock();
		// Name is the algorithm name followed by messages[1]; the entry uses messages[0].
		algoLog.setName(algorithm.getName() + messages[1]);
		algoLog.addHistory(AlgoHistoryTools.getHistoryEntry(algoLog, algorithm));
		algoLog.addEntry(algorithm.getName() + messages[0]);
		algoLog.endNoUndoBlock();
		return algoLog;
	}

	private KnownEndIteratorProvider<ClcObject> createInputProvider(
			List<ClcUrlParameter> parameters, CLCServerApplicationSession session)
			throws ServiceException {
		// A null list yields a provider of size 0 whose iterator has no elements and whose remove
		// does nothing.
		if (parameters == null) {
			return new KnownEndIteratorProvider<ClcObject>(0) {
				@Override
				protected Iterator<ClcObject> getNewIterator() {
					return new Iterator<ClcObject>() {

						@Override
						public boolean hasNext() {
							return false;
						}

						@Override
						public ClcObject next() {
							return null;
						}

						@Override
						public void remove() {
						}
					};
				}
			};
		} else {
			final List<ClcObject> objects = new ArrayList<ClcObject>(
					parameters.size());
			// References are resolved eagerly and in order through ModelService, so three
			// references give a provider of size 3, and any failing lookup aborts before the
			// algorithm starts.
			for (ClcUrlParameter clcRef : parameters) {
				ClcObject clcObject = ModelService.getInstance().getClcObject(
						clcRef, session);
				objects.add(clcObject);
			}
			return new KnownEndIteratorProvider<ClcObject>(objects.size()) {
				@Override
				protected Iterator<ClcObject> getNewIterator() {
					// Each call returns a new iterator over the same resolved list, so the inputs
					// can be walked more than once.
					return objects.iterator();
				}
			};
		}
	}

	private class ServerCommandCallableExecutor implements CallableExecutor {

		@Override
		public Object execute(Callable cb) throws AlgoException,
				InterruptedException {
			Object result = null;
			try {
				// Runs the callable through Edt.executeAndWait and returns its result, or null
				// after any caught exception.
				result = Edt.executeAndWait(cb);
			} catch (Exception e) {
				Throwable t = e.getCause();
				// An OutOfMemoryError cause is rethrown. A caught InterruptedException is not
				// recorded and the method still returns null. Every other exception is added to
				// the process holder.
				boolean interrupted = t instanceof OutOfMemoryError;
				if (interrupted) {
					throw (OutOfMemoryError) e.getCause();
				} else {
					interrupted = e instanceof InterruptedException;
				}
				if (!interrupted) {
					serverProcessHolder.addException(e);
				}
			}
			return result;
		}

	}

	private AlgoParameters createAlgoParameters(
			CLCServerApplicationSession session,
			ServerCommandAlgoParameters parameters, Algo algo)
			throws PersistenceException, AuthenticationFailureException,
			ServiceException, ServerServiceException, IOException,
			InvalidClcUrlException {

		// Starts from a fresh default object whose map is overlaid and then restored into that
		// same object.
		AlgoParameters oldParams = algo.createNewDefaultParameterObject();

		HashMap mapAlgorithm = oldParams.asMap();

		if (algo.getSplitJoinStrategy() != null) {
			HashMap mapSJ = algo.getSplitJoinStrategy()
					.createNewDefaultParametersInterpreter().getAlgoParameters()
					.asMap();
			// Split/join defaults override algorithm defaults under equal keys, as in
			// getReference.
			mapAlgorithm.putAll(mapSJ);
		}

		ServerAlgoParameterTransformer parameterTransformer = new ServerAlgoParameterTransformer();
		// The transformer copies each client bean into the map and returns the IDs it could not
		// place. For example, beans for keys a, b and c where c is unknown give [c].
		List<String> remainingIDs = parameterTransformer
				.copyFromExternalApiBeansToAlgoParams(
						parameters.getAlgoBeanParameters(), mapAlgorithm,
						session);

		if (remainingIDs.size() > 0) {
			// Any unplaced ID aborts, and the message lists the IDs between messages[3] and
			// messages[2].
			throw new ServerServiceException(messages[3] + remainingIDs + messages[2]);
		}

		oldParams.restoreFromMap(mapAlgorithm);
		return oldParams;
	}
}
