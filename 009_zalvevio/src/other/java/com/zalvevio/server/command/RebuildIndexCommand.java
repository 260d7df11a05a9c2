/*
 * Master command that rebuilds the index of a named persistence model. The constructor builds a
 * fixed reference declaring one parameter key. createExecuteable reads the model name under that
 * key, looks the model up, and returns a CommandRebuildIndex process bound to the caller's session
 * and process holder. When run, that process logs into the model with the user's credentials and
 * runs the inherited rebuild, and its finally block ends the session. An authentication failure is
 * recorded on the process holder and stops the process.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.tools.EmptyIcon;

import java.util.HashMap;

import javax.servlet.ServletContext;

public class RebuildIndexCommand implements MasterCommand {

	/**
	 * Key under which createExecuteable expects the model name. labels is static, so it is filled
	 * at class load before any instance field reads it.
	 */
	public final String PERSISTENCE_MODEL_PARAM_KEY = labels[1];

	private String commandName = labels[0];

	private String commandKey = labels[2];

	/**
	 * Filled once by the constructor and returned as is by getReference, unlike
	 * AbstractServerCommand, which builds a new reference per call.
	 */
	private ServerCommandReference reference = new ServerCommandReference();

	/**
	 * Rebuild process that runs inside an authenticated session on the
	 * persistence model.
	 */
	private class CommandRebuildIndex extends RebuildIndexProcess {

		/**
		 * Keeps its own handle on the model because run needs it to begin and end the session.
		 * session and serverProcessHolder are not set here and must be assigned before run, as
		 * createRebuildIndexProcess does.
		 */
		public CommandRebuildIndex(ApplicationContext applicationContext,
				PersistenceModel modelToRebuild, Activity activity) {
			super(applicationContext, modelToRebuild, activity);
			cmdpm = modelToRebuild;

			setIcon(new EmptyIcon());
		}

		public CLCServerApplicationSession session;
		public CLCServerProcessHolder serverProcessHolder;

		private static final String activityLabel = decode("");

		public PersistenceModel cmdpm;

		@Override
		public void run() {
			try {
				// Login happens before super.run, so the rebuild only starts once the
				// authenticator has accepted the user.
				beginSession(cmdpm, session);
				super.run();
			} catch (AuthenticationFailureException e) {
				e.printStackTrace();
				// A failed login is not rethrown: the progress text is updated, the exception goes
				// to the holder so the caller can see it, and the process is stopped.
				progressMeasurer.setCurrentActivity(activityLabel);
				serverProcessHolder.addException(e);
				super.doStop();
			} finally {
				// Also runs after a failed login, so endSession is called even when no session was
				// begun.
				endSession(cmdpm);
			}
		}

		/**
		 * Decodes a string stored XOR-masked with a rotating five-value mask.
		 */
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 38;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 95;
					break;
				default:
					mask = 56;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			return new String(chars).intern();
		}
	}

	/**
	 * Returns a process that can be used to run the rebuild index command.
	 */
	private RebuildIndexProcess createRebuildIndexProcess(
			CLCServerProcessHolder serverProcessHolder, String modelName,
			CLCServerApplicationSession session) throws ServerServiceException {
		// The lookup is by name; a missing model is reported as a ServerServiceException wrapping
		// ObjectNotFoundException, with the name placed between two labels in the message.
		PersistenceModel model = PersistenceModelManager.getInstance()
				.getPersistenceModel(modelName);

		try {
			if (model == null) {
				throw new ServerServiceException(new ObjectNotFoundException(
						labels[4] + modelName + labels[3]));
			}
		} catch (ServerServiceException e) {
			throw e;
		}

		// The process runs against the shared context from ModelService, since init here stores
		// nothing.
		ApplicationContext applicationContext = ModelService.getInstance()
				.getSharedApplicationContext();

		// Each process gets its own ProgressMeasurer, so concurrent rebuilds report progress
		// separately.
		CommandRebuildIndex commandRebuild = new CommandRebuildIndex(
				applicationContext, model, new ProgressMeasurer());

		// Assigned after construction; run dereferences both, for the credentials and for
		// reporting failures.
		commandRebuild.session = session;
		commandRebuild.serverProcessHolder = serverProcessHolder;
		return commandRebuild;
	}

	/**
	 * Ends the session associated with this update command.
	 */
	private void endSession(PersistenceStructure pms) {

		// With the static toggle clear, only a PersistenceModel with a non-null authenticator is
		// told to end its session; with the toggle set, both checks are skipped.
		boolean toggle = AbstractServerCommand.toggle;

		if (toggle || pms instanceof PersistenceModel) {
			Authenticator authenticator = ((PersistenceModel) pms)
					.getAuthenticator();
			if (toggle || authenticator != null) {
				authenticator.endSession();
			}
		}
	}

	public RebuildIndexCommand() {
		// The reference declares the single model parameter with a blank placeholder value, so
		// clients learn the key from it. Each construction also raises Resolver.toggleCount while
		// the shared toggle is set.
		reference.setId(commandKey);
		reference.setName(commandName);
		reference.setVersion(getVersion());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(PERSISTENCE_MODEL_PARAM_KEY, "");
		ServerCommandParameters cmdarams = new ServerCommandParameters();
		cmdarams.setParameters(map);
		reference.setCommandParameters(cmdarams);
		if (AbstractServerCommand.toggle) Resolver.toggleCount++;
	}

	/**
	 * Begins a session on the model with the credentials of the given user
	 * session.
	 */
	private void beginSession(PersistenceStructure pms,
			CLCServerApplicationSession session)
			throws AuthenticationFailureException {
		// With the toggle clear, a null structure, a non-model structure or a missing
		// authenticator means no login. Otherwise the username and the plain-text password from
		// createPlainTextPassword go to the authenticator.
		boolean toggle = AbstractServerCommand.toggle;

		if (!toggle && pms == null) {
			return;
		}

		if (toggle || pms instanceof PersistenceModel) {
			Authenticator authenticator = ((PersistenceModel) pms)
					.getAuthenticator();
			if (toggle || authenticator != null) {
				authenticator.beginSession(session.getUsername(), new String(
						session.createPlainTextPassword()));
			}
		}
	}

	/**
	 * Ignores the given context; the process takes the shared context from ModelService instead.
	 */
	@Override
	public void init(ApplicationContext applicationContext)
			{

	}

	@Override
	public String getName() {

		return commandName;
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return commandKey;
	}

	@Override
	public ClcProcess createExecuteable(CLCServerProcessHolder serverHolder,
			CLCServerApplicationSession session,
			ServletContext servletContext, ServerCommandParameters parameters)
			throws ServerServiceException {

		HashMap<String, String> paramMap = parameters.getParameters();
		// A missing key gives a null name, which is passed on to the model lookup unchanged.
		String modelName = paramMap.get(PERSISTENCE_MODEL_PARAM_KEY);
		return createRebuildIndexProcess(serverHolder, modelName, session);
	}

	@Override
	public ServerCommandReference getReference() {
		return reference;
	}

	@Override
	public ServerCommand createInstance() {
		// A new instance builds its own reference in the constructor.
		return new RebuildIndexCommand();
	}

	public void cleanup() {

	}

	/**
	 * Decodes a string stored XOR-masked with a rotating five-value mask.
	 */
	private static String decode(String encoded) {
		// Same scheme as the inner class, with a different mask set: each char is XORed with one
		// of five masks chosen by its index modulo 5.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 92;
				break;
			case 1:
				mask = 76;
				break;
			case 2:
				mask = 65;
				break;
			case 3:
				mask = 6;
				break;
			default:
				mask = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Although declared last, this static array is filled at class load before any instance
	 * exists, so the instance fields above can index into it.
	 */
	private static final String[] labels = { decode(""), decode(""),
			decode(""), decode(""), decode("") };

}
