/*
 * Receives the objects and messages a running algorithm posts, saves unsaved objects into a folder
 * chosen from the command parameters, and records server URLs for them in the process output of
 * the process holder. The constructor resolves the first destination URL once and builds a folder
 * saver from it. Posted objects flow through addAndSaveNewObjects, then saveNewObjects, then
 * prepareSavedObjects, which saves or places each object, then persistObjects, which turns the
 * results into URLs merged into an output channel. Messages go into a synchronized postings list
 * that is copied into the process output on every post and are also written to the algorithm log.
 * Every per-object persistence step is bracketed by an authenticator session and a usage
 * increase/decrease pair.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.SeparateFolderSaver;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.helper.ThinExceptionHelper;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.AlgoOutputPosting;
import com.zalvevio.client.thin.model.command.algo.AlgoReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelOutputInfo;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoOutput;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.AugmentedApplicationContext;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.services.UrlHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ServerAlgoOutputHandler collects output objects and script messages
 * and saves the objects to the location specified by the caller.
 * 
 * It also stores the result data into the process holder
 * provided by the algorithm caller.
 */
public class ServerAlgoOutputHandler 
implements OutputHandler 
{
	
	/**
	 * Holder whose process output, cast to ServerCommandAlgoOutput, receives the channels,
	 * messages and log reference; it can be swapped through setServerProcessHolder.
	 */
	private CLCServerProcessHolder processHolder;

	protected final ServerCommandAlgoParameters cmdParams;

	/**
	 * Built only in the constructor, so it stays null when no destination URL was given; objects
	 * without a parent then get no place and no URL.
	 */
	private SeparateFolderSaver folderSaver;

	/** List has to be synchronized, since it can be updated/read
		from separated threads (scripts and user)
	*/
	private final List<AlgoOutputPosting> postings = Collections.synchronizedList(new ArrayList<AlgoOutputPosting>());

	/**
	 * Only the first destination of the command parameters ends up here; replacing it through the
	 * setter leaves folderSaver as it was built.
	 */
	private ClcUrlParameter destination;

	protected CLCServerApplicationSession session;

	private final AlgoLog log;

	private Activity activity;

	public ServerAlgoOutputHandler(
			CLCServerProcessHolder processHolder, 
			Activity            activity,
			ServerCommandAlgoParameters cmdParams,
			AlgoLog log, 
			CLCServerApplicationSession session)
	throws ServiceException, PersistenceException,
	AuthenticationFailureException
	{
		this.processHolder = processHolder;
		this.activity   = activity;
		// With an empty destination list, destination stays null and no folder saver is created.
		List<ServerAlgoDestination> destinations = cmdParams.getServerAlgoDestinations();
		if (destinations.size() > 0) {
			final ServerAlgoDestination serverDestination = destinations.get(0);
			this.destination = serverDestination.getDestination();
		}
		this.cmdParams  = cmdParams;
		this.session    = session;

		this.log        = log;

		PersistenceStructure destinationContainer = null;
		// A null or empty URL skips the lookup, so destinationContainer stays null.
		if ((this.destination != null) && (this.destination.getClcUrl() != null) && (this.destination.getClcUrl().length() > 0)) {
			destinationContainer = UrlHelper.getFrom(this.destination, session);
		}
		if (destinationContainer instanceof PersistenceContainer) {
			// A container destination is used directly as the save folder.
			this.folderSaver = new SeparateFolderSaver((PersistenceContainer) destinationContainer);
		} else if (destinationContainer != null) {
			// A destination that resolves to a non-container structure makes its parent the save
			// folder.
			this.folderSaver = new SeparateFolderSaver(destinationContainer.getParent());
		}

	}

	/**
	 * Called by the algorithms objects to add newly created objects.
	 *
	 */
	@Override
	public void postOutputObjects(List<? extends ClcObject> objects, Algo source, final OutputPostingInfo info) throws AlgoException, InterruptedException {
		// The source algorithm is not used; every posting takes the same save path.
		addAndSaveNewObjects(objects,info);
	}

	public void postOutputObjectUrls(List<ClcUrlParameter> objectUrls, Algo source) {
		final ServerAlgoChannelOutput outputChannel = getOutputChannel();
		// The URLs are appended as they are, without saving anything; persistObjects later copies
		// this list and adds its own URLs after them.
		outputChannel.getChannelOutputObjectReferences().addAll(objectUrls);
	}

	/**
	 * Saves the newly added objects to the preferred location and/or
	 * stores them into the result object.
	 *
	 */
	protected void addAndSaveNewObjects(final Collection<? extends ClcObject> objects, final OutputPostingInfo info) {
		try {
			// The stop check runs before anything is saved, so a stopped activity does no saving.
			activity.checkStop();
			saveNewObjects(objects, info);
		} catch (Exception ex) {
			// An OutOfMemoryError wrapped as the cause is rethrown unwrapped, while other failures
			// are recorded instead of propagated.
			if (ex.getCause() instanceof OutOfMemoryError) {
				final OutOfMemoryError oome = (OutOfMemoryError) ex.getCause();
				throw oome;
			}
			// An interruption is dropped without a report, so cancelling does not appear as a save
			// error.
			if (!(ex instanceof InterruptedException)) {
				reportError(ex);
				this.activity.setCurrentActivity("Save Error: " + ex.getMessage());
			}
		}
	}

	private void reportError(final Exception ex) {
		// Each failure is printed, kept as an exception on the process holder, and logged as
		// "Error: <message>" with the current time.
		ex.printStackTrace();
		processHolder.addException(ex);
		postStatus("Error: " + ex.getMessage(), new Date());
	}


	/**
	 * Saves all new posted messages to the result object.
	 *
	 */
	private void publishPostings() {
		final ServerCommandAlgoOutput processOutput = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
				
		// The output receives a new list built from the synchronized postings, so it holds every
		// message posted so far.
		processOutput.setMessages(new ArrayList<AlgoOutputPosting>(postings));
	}
	/**
	 * Produces URL to newObjects and
	 * adds it to application output and adds
	 * the URLs of the results as well as those newly saved
	 *
	 */
	private void persistObjects(SavedObjects objects, OutputPostingInfo info) throws AuthenticationFailureException {
		final ServerAlgoChannelOutput outputChannel = getOutputChannel();
		List<ClcUrlParameter> newUrls = outputChannel.getChannelOutputObjectReferences();
		// The existing references and their persisted subset are copied below, so URLs from
		// earlier postings are kept.
		final Set<ClcUrlParameter> persistedAndNonDirtySubset = outputChannel.getPersistedAndNonDirtySubset();


		final List<ClcUrlParameter> objectUrls = new ArrayList<ClcUrlParameter>();
		final Set<ClcUrlParameter> persistedAndNonDirty = new HashSet<ClcUrlParameter>();

		// A channel with no earlier references starts from an empty list rather than failing.
		if (newUrls != null) {
			objectUrls.addAll(newUrls);
		}

		if (persistedAndNonDirtySubset != null) {
			persistedAndNonDirty.addAll(persistedAndNonDirtySubset);
		}

		for (final ClcObject object: objects.getObjects()) {
			// The session is opened before the try, so if opening fails, neither decreaseUsage nor
			// endObjectSession runs for that object.
			beginObjectSession(object);
			try{
				object.increaseUsage();
				final ClcUrlParameter parameter = createObjectUrl(object);
				objectUrls.add(parameter);
				// Only objects recorded as already saved and not dirty enter the persisted subset.
				if (objects.isPersistedAndNonDirty(object)) {
					persistedAndNonDirty.add(parameter);
				}
			} finally {
				object.decreaseUsage();
				endObjectSession(object);
			}
		}

		// The channel's lists are replaced by the merged copies, which hold the old entries
		// followed by the new ones.
		outputChannel.setChannelOutputObjectReferences(objectUrls);
		outputChannel.setPersistedAndNonDirtySubset(persistedAndNonDirty);

		final OutputInfo outputInfo = info.getOutputInfo();
		// The forwarded flag is copied only when the posting carries output info; otherwise the
		// channel keeps its previous info.
		if (outputInfo!=null) {
			final ServerAlgoChannelOutputInfo serverOutputInfo = new ServerAlgoChannelOutputInfo();
			serverOutputInfo.setForwarded(outputInfo.isForwarded());
			outputChannel.setOutputInfo(serverOutputInfo);
		}
	}
	
	/**
	 * The base handler keeps everything in the first channel and creates an empty one on first use
	 * if none exists.
	 */
	protected ServerAlgoChannelOutput getOutputChannel() {
		final ServerCommandAlgoOutput processOutput = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
		final List<ServerAlgoChannelOutput> outputChannels = processOutput.getServerAlgoOutputChannels();
		if (outputChannels.size() == 0) {
			ServerAlgoChannelOutput outputChannel = new ServerAlgoChannelOutput();
			outputChannels.add(outputChannel);
			return outputChannel;
		} else {
			return outputChannels.get(0);
		}
	}

	/**
	 * Creates a server URL to the supplied object.
	 * 
	 * @param object	object used to create the URL.
	 * @return			url created for the object.
	 */
	private ClcUrlParameter createObjectUrl(final ClcObject object) {
		final String resourceName = object.getName();
		final String resourceKey  = object.getId();
		final PersistenceModel persistenceModel = object.getPersistenceModel();
		// An object without a persistence model gets an empty data provider id instead of a
		// NullPointerException.
		final String dataProviderId = (persistenceModel == null ? "" : persistenceModel.getId());
		final ClcServerObjectUrl clcServerObjectUrl = UrlHelper.createServerUrl(dataProviderId, resourceKey, session);
		final ClcUrlParameter urlParameter = new ClcUrlParameter();
		urlParameter.setClcUrl(clcServerObjectUrl.asString());
		urlParameter.setResourceName(resourceName);
		return urlParameter;
	}

	/**
	 * Writes new message to the algorithm log. 
	 */
	@Override
	public void postStatus(final String statusMessage, final Algo source) {
		// Null or whitespace-only messages are ignored; for example "  " trims to length 0 and
		// returns here.
		if ((statusMessage == null) || (statusMessage.trim().length() <= 0)) {
			return;
		}
		// Characters that are not valid in XML are stripped before the text reaches the log.
		final String filteredMessage = ThinExceptionHelper.stripNonValidXMLCharacters(statusMessage);
		this.log.addEntry(filteredMessage);
	}

	/**
	 * Timestamped variant that reportError uses with the current date.
	 */
	public void postStatus(String statusMessage, Date timeStamp) {
		if ((statusMessage == null) || (statusMessage.trim().length() <= 0)) {
			return;
		}
		statusMessage = ThinExceptionHelper.stripNonValidXMLCharacters(statusMessage);
		this.log.addEntry(statusMessage, timeStamp);
	}


	/**
	 * Adds new message to the process result and
	 * additionally writes it to the algorithm log.
	 */
	@Override
	public void postMessage(String message, Algo source) {
		if ((message == null) || (message.trim().length() <= 0)) {
			return;
		}
		message = ThinExceptionHelper.stripNonValidXMLCharacters(message);
		// The latest message is kept on the holder apart from the full postings list.
		processHolder.setLastPostedMessage(message);
		AlgoOutputPosting posting = createPosting(message, source);
		postings.add(posting);
		// Each new message republishes the whole list, so the process output is always current.
		publishPostings();
		// The message is also mirrored into the algorithm log with a prefix.
		postStatus("Message posted: " + message, source);
	}

	private AlgoOutputPosting createPosting(String message, Algo source) {
		final AlgoReference algoReference = new AlgoReference();
		algoReference.setAlgoName(source.getName());
		final AlgoOutputPosting posting = new AlgoOutputPosting();
		posting.setAlgoReference(algoReference);
		posting.setPosting(message);
		// The timestamp is wall-clock milliseconds taken when the posting is created.
		posting.setTimestampMilis(System.currentTimeMillis());
		return posting;
	}

	/**
	 * Saves objects to the specified location
	 */
	private void saveNewObjects(final Collection<? extends ClcObject> objects, final OutputPostingInfo info) throws InterruptedException, Exception {
		// For null or empty input the activity text is left untouched.
		if ((objects == null) || objects.isEmpty()) {
			return;
		}
		activity.setCurrentActivity("Saving results");
		final SavedObjects savedObjects = prepareSavedObjects(objects,info);
		persistObjects(savedObjects, info);
		// If saving throws, "Done" is not set and addAndSaveNewObjects sets "Save Error: …"
		// instead.
		activity.setCurrentActivity("Done");
	}

	private SavedObjects prepareSavedObjects(final Collection<? extends ClcObject> objects, final OutputPostingInfo info)
	throws PersistenceException, AuthenticationFailureException, InvalidClcUrlException, ServiceException {
		final SavedObjects result = new SavedObjects();
		final List<ClcObject> toPlace = new ArrayList<ClcObject>();
		for (final ClcObject object: objects) {
			// Objects that are already stored and clean are recorded as persisted, without being
			// saved again or logged.
			if (isAlreadySaved(object)) {
				result.addPersistedObject(object);
				continue;
			}
			this.log.addEntry("Saving " + object.getName());
			// Objects without a parent are queued for placement by the folder saver.
			if (object.getParent() == null) {
				toPlace.add(object);
				continue;
			}
			/*
			 * Double check the object is on disk.
			 */
			beginObjectSession(object);
			try {
				object.increaseUsage();
				object.save();
				result.addObject(object);
			} catch (PersistenceException ioex) {
				reportError(ioex);
			} finally {
				object.decreaseUsage();
				endObjectSession(object);
			}
		}
		final AugmentedApplicationContext context = UrlHelper.createFrom(session);
		final SeparateFolderSaver preferredPlacer = getSeparateFolderSaver();
		final OutputInfo outputInfo = info.getOutputInfo();
		// Without a saver, the queued objects are neither placed nor given URLs.
		if (preferredPlacer != null) {
			for (final ClcObject object: toPlace) {
				final PersistenceStructure placedStructure;
				// Grouped output with output info uses the group name when it is non-empty (for
				// example, group "" falls back to a plain insert); otherwise a destination path
				// from the output info is used, otherwise the destination root.
				if (cmdParams.isUseGroupedOutput() && outputInfo!=null) {
					final String groupName = outputInfo.getGroupName();
					if (groupName!=null && groupName.length()>0) {
						placedStructure = preferredPlacer.insert(object, groupName, context);
					} else {
						placedStructure = preferredPlacer.insert(object, context);
					}
				} else if (outputInfo!=null && outputInfo.getDestination().isPresent()) {
					placedStructure = preferredPlacer.insertWithPath(object, (Path) outputInfo.getDestination().get(), context);
				} else {
					placedStructure = preferredPlacer.insertAtDestinationRoot(object, context);					
				}
				// The object taken from the placed structure is recorded, not the input object.
				result.addObject(placedStructure.getObject());
			}
		}
		return result;
	}

	private boolean isAlreadySaved(final ClcObject object) {
		// Has a parent and is not dirty, the same two tests prepareSavedObjects uses to skip
		// saving.
		return ((object.getParent() != null) && (object.isDirty() == false));
	}

	/**
	 * Overridden by the channel handler to pick a folder for each channel.
	 */
	protected SeparateFolderSaver getSeparateFolderSaver() {
		return this.folderSaver;
	}
	
	public void setNewObjectsOutputDestination(ClcUrlParameter destination) {
		this.destination = destination;
	}

	public ClcUrlParameter getNewObjectsOutputDestination() {
		return this.destination;
	}

	public void setServerSession(CLCServerApplicationSession session) {
		this.session = session;
	}

	public CLCServerApplicationSession getServerSession() {
		return session;
	}

	public CLCServerProcessHolder getServerProcessHolder() {
		return processHolder;
	}
	
	public void setServerProcessHolder(CLCServerProcessHolder processHolder) {
		this.processHolder = processHolder;
	}

	/**
	 * A no-op here; the void handler overrides it.
	 */
	public void cleanUp() {
		// Nothing to clean up.
	}

	private void endObjectSession(ClcObject applicationObject) {
		// Requires the object to have a persistence model; the authenticator may be null, in which
		// case no session is ended.
		final Authenticator auth = applicationObject.getPersistenceModel().getAuthenticator();
		if (auth != null) {
			auth.endSession();
		}
	}

	private void beginObjectSession(ClcObject applicationObject) throws AuthenticationFailureException {
		final Authenticator auth = applicationObject.getPersistenceModel().getAuthenticator();
		if (auth != null) {
			// The session's credentials open the authenticator session; the password char array is
			// turned into a String for the call.
			auth.beginSession(session.getUsername(), new String(session.getPassword()));
		}
	}

	public void setAlgoController(final Activity algoController) {
		this.activity = algoController;
	}

	/**
	 * The log is placed at the destination root only when a saver exists, but its URL is set on
	 * the output either way; errors are reported, not thrown.
	 */
	public void saveLogObject() {
		final List<ClcObject> toPlace = new ArrayList<ClcObject>();
		toPlace.add(this.log);
		try {
			final AugmentedApplicationContext context = UrlHelper.createFrom(session);
			if (folderSaver != null) {
				folderSaver.insertAtDestinationRoot(this.log, context);
			}
			final ServerCommandAlgoOutput processOutput = (ServerCommandAlgoOutput) processHolder.getProcessOutput();
			processOutput.setLogObjRef(createObjectUrl(this.log));
		} catch (Exception ex) {
			reportError(ex);
		}
	}

	/**
	 * Without a folder saver there is nothing to check, and the method returns without error.
	 */
	public void checkWritePermission() throws PersistenceException, AuthenticationFailureException {
		if (this.folderSaver != null) {
			final AugmentedApplicationContext context = UrlHelper.createFrom(session);
			this.folderSaver.checkWritePermission(context);
		}
	}

	/**
	 * Used to keep track of new objects. 
	 * */
	private static final class SavedObjects {
		final List<ClcObject> objects = new ArrayList<ClcObject>();
		final Set<ClcObject> persistedSet = new HashSet<ClcObject>();

		Iterable<ClcObject> getObjects() {
			// Callers get a read-only view of the list.
			return Collections.unmodifiableList(objects);
		}

		boolean isPersistedAndNonDirty(final ClcObject object) {
			return persistedSet.contains(object);
		}

		void addObject(final ClcObject newObject) {
			objects.add(newObject);
		}

		void addPersistedObject(final ClcObject persisted) {
			objects.add(persisted);
			persistedSet.add(persisted);
		}
	}
}
