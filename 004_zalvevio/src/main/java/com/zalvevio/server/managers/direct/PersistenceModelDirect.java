/*
 * Exposes persistence-model operations to server-side code acting for one user session, and keeps
 * a model session open while each operation runs. Most listing and mutating methods build an
 * anonymous ServerPersistenceCommand whose doExecute does the work; the command opens the session
 * through the shared ModelSessionHandler, runs, and ends the session in a finally block. URL
 * lookups go through UrlHelper with the stored userContext, and mkdirs combines lookup with
 * container creation recursively. Copy operations go straight to the ModelService singleton, and
 * visitContainedElements walks a container tree under one session, with a controllable that can
 * stop the walk.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.direct.ControllableActivity;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.UrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PersistenceModelDirect extends ManagerProxy
{
	/**
	 * Strategy for opening and closing the model session around each operation; commands,
	 * getObjectFromPath and visitContainedElements all share it.
	 */
	private ModelSessionHandler sessionHandler;

	/**
	 * Default setup: the handler ignores the entity and binds or unbinds the session on the
	 * calling thread through ModelService.
	 */
	public PersistenceModelDirect(
			CLCServerApplicationSession _userContext)
	{
		super(_userContext);

		this.sessionHandler = new ModelSessionHandler()
		{
			@Override
			public void beginSession(PersistenceStructure entity, CLCServerApplicationSession clcServerApplicationSession)
					throws AuthenticationFailureException
			{
				ModelService.beginSessionOnThread(clcServerApplicationSession);
			}

			@Override
			public void endSession(PersistenceStructure entity)
			{

				ModelService.endSessionOnThread();

			}
		};
	}

	/**
	 * Lets the caller inject the session handling that every operation of this instance uses, in
	 * place of the thread-bound default.
	 */
	public PersistenceModelDirect(
			CLCServerApplicationSession _userContext, ModelSessionHandler sessionHandler)
	{
		super(_userContext);
		this.sessionHandler = sessionHandler;
	}

	/**
	 * Resolves a CLC URL to a persistence structure
	 * @param clcUrl Url to the object
	 * @return the object
	 * @throws InvalidClcUrlException Url cannot be parsed or is not of expected type
	 * @throws ObjectNotFoundException Object not found
	 * @throws PersistenceException Persistence error occurred
	 * @throws AuthenticationFailureException User not authorized to resolve the Url
	 */
	public PersistenceStructure resolve(String clcUrl) throws ObjectNotFoundException, PersistenceException, AuthenticationFailureException, InvalidClcUrlException
	{
		// Parse errors from the factory propagate as InvalidClcUrlException; only object URLs can
		// be resolved, and any other URL kind is rejected below.
		ClcUrl url = ClcUrlFactory.createClcUrl(clcUrl);

		if (url instanceof ClcObjectUrl)
		{
			try
			{
				// No model session is opened here; the lookup is left to UrlHelper with this
				// user's context.
				return UrlHelper.getFrom((ClcObjectUrl) url, userContext);
			}
			catch (ObjectNotFoundException e){	throw e;}
		}
		else
			throw new InvalidClcUrlException("The ClcUrl " + clcUrl + " is not of type ClcObjectUrl");

	}

	/**
	 * Resolves a CLC URL to a persistence structure
	 * @param clcUrl Url to the object
	 * @return the object
	 * @throws ObjectNotFoundException Object not found
	 * @throws PersistenceException When resolving is unsuccessful
	 * @throws AuthenticationFailureException User not authorized to resolve the url
	 */
	public PersistenceStructure resolve(ClcObjectUrl clcUrl) throws ObjectNotFoundException, PersistenceException, AuthenticationFailureException
	{
		return UrlHelper.getFrom(clcUrl, userContext);
	}

	public PersistenceStructure getObjectFromPath(String[] fullPathString, PersistenceContainer persistenceModel) throws  AuthenticationFailureException, PersistenceException
	{
		try
		{
			// Opens the session on the given model itself, not on its getPersistenceModel() as
			// ServerPersistenceCommand does, and ends it even when the lookup throws.
			sessionHandler.beginSession(persistenceModel, userContext);
			return PersistenceUtil.getObjectFromPath(fullPathString, persistenceModel);
		} finally
		{
			sessionHandler.endSession(persistenceModel);
		}
	}

	/**
	 * Returns the direct children of a container in its iteration order; any other structure gives
	 * an empty list, not an error.
	 */
	public List<PersistenceStructure> listContentsOf(final PersistenceStructure persistenceModel) throws AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<List<PersistenceStructure>> command = new ServerPersistenceCommand<List<PersistenceStructure>>(userContext, sessionHandler)
		{
			@Override
			List<PersistenceStructure> doExecute(PersistenceStructure entity) throws PersistenceException {
				if (entity instanceof PersistenceContainer) {
					PersistenceContainer persistenceContainer = (PersistenceContainer) entity;
					List<PersistenceStructure> structures = new ArrayList<PersistenceStructure>();
					Iterator iterator = persistenceContainer.list();
					while (iterator.hasNext()) {
						structures.add((PersistenceStructure) iterator.next());
					}
					return structures;
				} else
					return new ArrayList<PersistenceStructure>();
			}
		};
		return command.execute(persistenceModel);
	}

	/**
	 * Runs on the container passed as before and calls its createContainerBeforeIfNotExist with
	 * null for the two extra arguments; mkdirs uses this to add one missing path segment.
	 */
	public PersistenceContainer createContainerBeforeIfNotExist(final String name, PersistenceContainer before) throws AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<PersistenceContainer> command = new ServerPersistenceCommand<PersistenceContainer>(userContext, sessionHandler) {
			@Override
			PersistenceContainer doExecute(PersistenceStructure entity) throws PersistenceException {
				PersistenceContainer persistenceContainer = (PersistenceContainer) entity;
				return persistenceContainer.createContainerBeforeIfNotExist(name, null, null);
			}
		};
		return command.execute(before);
	}

	/**
	 * Differs from createContainerBeforeIfNotExist only in the container method it calls.
	 */
	public PersistenceContainer createContainerBefore(final String name, PersistenceContainer before) throws AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<PersistenceContainer> command = new ServerPersistenceCommand<PersistenceContainer>(userContext, sessionHandler) {
			@Override
			PersistenceContainer doExecute(PersistenceStructure entity) throws PersistenceException, AuthenticationFailureException
			{
				PersistenceContainer persistenceContainer = (PersistenceContainer) entity;
				return persistenceContainer.createContainerBefore(name, null, null);
			}
		};
		return command.execute(before);
	}

	public void delete(PersistenceStructure structure) throws AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<Void> command = new ServerPersistenceCommand<Void>(userContext, sessionHandler) {
			@Override
			Void doExecute(PersistenceStructure entity) throws PersistenceException, AuthenticationFailureException
			{
				// Null structures, recycle bins and model managers are refused before any
				// transaction starts.
				if (entity == null || entity instanceof RecycleBin || entity instanceof PersistenceModelManager)
					throw new PersistenceException("createContainerBefore() needs a folder or location to create a folder");

					// The removal goes through the entity's parent, inside a transaction on the
					// entity's model that is committed straight away.
					PersistenceTransaction transaction = entity.getPersistenceModel().beginTransaction();
					entity.getParent().remove(entity, transaction);
					transaction.commit();

				return null;
			}
		};

		command.execute(structure);
		command.execute(structure);
	}

	public TransportPersistenceStructure insertCopyBefore(String ref, String sourceRef, String name, boolean overwrite, String parentRef, String annotation, DirectControllable controllable) throws ServiceException, InterruptedException {
		// Wraps the controllable in a ControllableActivity, and the copy is run with that
		// activity; the copying itself is done by the ModelService singleton with this user's
		// context.
		ControllableActivity activity = new ControllableActivity(controllable);
		return ModelService.getInstance().insertCopyBefore(ref, sourceRef, name, overwrite, parentRef, annotation, userContext, activity);
	}

	public TransportPersistenceStructure insertCopyBefore(String ref, String sourceRef, String name, boolean overwrite, String parentRef, String annotation) throws ServiceException {
		// Same copy without progress control: a null activity is passed to the service.
		return ModelService.getInstance().insertCopyBefore(ref, sourceRef, name, overwrite, parentRef, annotation, userContext, null);
	}

	public PersistenceStructure insertFileBefore(PersistenceContainer m,
			final File file, PersistenceStructure before, final Activity activity) throws ServiceException, AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<PersistenceStructure> command = new ServerPersistenceCommand<PersistenceStructure>(userContext, sessionHandler) {
			@Override
			PersistenceStructure doExecute(PersistenceStructure entity) throws PersistenceException, AuthenticationFailureException {

				// The transaction belongs to the target container's model and is committed only
				// after the insert succeeds; a PersistenceException rolls it back and is rethrown.
				PersistenceTransaction transaction = entity.getPersistenceModel().beginTransaction();

				PersistenceStructure result;
				try {
					// An InterruptedException from this stop check or from the insert makes the
					// method return null instead of a structure.
					activity.checkStop();

					result = ((PersistenceContainer) entity).insertFileBefore(file, transaction, entity, activity);
					transaction.commit();

					return result;

				} catch (PersistenceException e1) {

					transaction.rollback();

					throw e1;

				} catch (InterruptedException e2) {

					return null;

				}
			}
		};
		return command.execute(m);
	}

	/**
	 * Update an object
	 * @param container Container of the object
	 * @param persistenceElement Object to update
	 * @return False if the update was aborted
	 */
	public boolean update(final PersistenceContainer container, final PersistenceElement persistenceElement, final Activity activity) throws AuthenticationFailureException, PersistenceException
	{
		ServerPersistenceCommand<Boolean> command = new ServerPersistenceCommand<Boolean>(userContext, sessionHandler) {
			@Override
			Boolean doExecute(PersistenceStructure entity) throws PersistenceException, AuthenticationFailureException {
				PersistenceContainer persistenceContainer = (PersistenceContainer) entity;
				// The transaction is begun on the container argument's model, and the container
				// argument is also the structure the command runs on.
				PersistenceTransaction transaction = container.getPersistenceModel().beginTransaction();

				try
				{
					// A stop before or during the update rolls back and returns false, so callers
					// can tell an aborted update from a failed one, which throws.
					activity.checkStop();
					persistenceContainer.update(persistenceElement, transaction, activity);
					transaction.commit();
					return true;
				} catch (PersistenceException e1) {
					transaction.rollback();
					throw e1;
				} catch (InterruptedException i )
				{
					// Thrown when activity is stopped before it's done
					transaction.rollback();
					return false;
				}
			}
		};
		return command.execute(container);
	}

	/**
	 * Returns the container at the URL and creates each missing folder from the deepest existing
	 * ancestor down. For a path a/b/c where only a exists, resolving a/b/c and then a/b fails, a
	 * resolves, then b is created in a and c in b, each by createContainerBeforeIfNotExist.
	 */
	public PersistenceContainer mkdirs(ClcObjectUrl clcUrl) throws InvalidClcUrlException, PersistenceException, AuthenticationFailureException, ObjectNotFoundException
	{

		try
		{
			PersistenceStructure structure = resolve(clcUrl);
			// An existing non-container at the URL stops the process; it is not replaced.
			if (! (structure instanceof PersistenceContainer))
				throw new PersistenceException("An existing object " +
						"with name " + structure.getName() +
						" prevents the creation of a folder with that name, " +
						"thus the realisation of the CLC Url " + clcUrl.asString());
			else
				return (PersistenceContainer) structure;
		}
		catch (ObjectNotFoundException e)
		{
			//Now we create the necessary folders
			ClcPersistenceEntry url = (ClcPersistenceEntry) clcUrl.getResource();
			// An empty path means the URL names the model itself, so a failed lookup there is
			// reported as a missing model, and the recursion ends.
			List<String> path = url.getObjectPath();

			try
			{
				if (path.isEmpty())
					throw new ObjectNotFoundException("Persistence Model " + url.getPersistenceModel() + " was not found.");
			}catch (ObjectNotFoundException modelNotFound)	{ throw modelNotFound;}

			ClcObjectUrl parentUrl = parentUrl(clcUrl);

			// The last path segment becomes the name of the new container, created inside the
			// container returned for the parent URL.
			return createContainerBeforeIfNotExist(path.get(path.size() - 1), mkdirs(parentUrl));
		}

	}

	/**
	 * Builds the parent's server URL by dropping the last path segment and joining the rest with
	 * leading slashes: [a, b, c] gives /a/b, while [a] and an empty path both give an empty
	 * string.
	 */
	private ClcObjectUrl parentUrl(ClcObjectUrl clcUrl) throws InvalidClcUrlException
	{
		ClcPersistenceEntry url = (ClcPersistenceEntry) clcUrl.getResource();
		// Copied so that removing the last segment leaves the URL's own path list untouched.
		List<String> path = new ArrayList<String>(url.getObjectPath());
		StringBuilder sb = new StringBuilder();

		if (! path.isEmpty())
		{
			path.remove(path.size() - 1);
			for (String value : path )
			{
				sb.append("/").append(value);
			}
		}


		return UrlHelper.createServerUrl(url.getPersistenceModel(), sb.toString(), userContext);
	}

	/**
	 * These three methods pass straight to UrlHelper and add this user's context.
	 */
	public ClcServerObjectUrl createServerUrl(PersistenceStructure structure)
	{
		return UrlHelper.createServerUrl(structure, userContext);
	}

	public ClcServerObjectUrl createServerUrl(String model, String objectString)
	{
		return UrlHelper.createServerUrl(model, objectString, userContext);
	}

	public ClcUrlParameter createClcUrlParameter(PersistenceStructure structure)
	{
		return UrlHelper.createClcUrlParameter(structure, userContext);
	}

	/**
	 * Walks a container's children under one session, opened on the container itself and closed
	 * even if a visitor throws; the top container is never passed to the visitor. Types in
	 * ignoredSubtypes are neither visited nor descended into.
	 */
	@SafeVarargs
	public final void visitContainedElements(PersistenceContainer container, PersistenceStructureVisitor visitor, DirectControllable controllable, Boolean recursive, Class<? extends PersistenceStructure>... ignoredSubtypes) throws PersistenceException, AuthenticationFailureException {
		try {
			sessionHandler.beginSession(container, userContext);
			visitRecursively(container, visitor, controllable, recursive, ignoredSubtypes);
		} finally {
			sessionHandler.endSession(container);
		}
	}

	@SafeVarargs
	private final void visitRecursively(PersistenceContainer container, PersistenceStructureVisitor visitor, DirectControllable controllable, Boolean recursive, Class<? extends PersistenceStructure>... ignoredSubtypes) throws PersistenceException {
		// An ignored container adds nothing, so a subtree under an ignored type is skipped whole,
		// the top container included.
		if (isNotOfTypes(container, ignoredSubtypes)) {
			Iterator iterator = container.list();
			// The stop flag is checked before each child, so a stop takes effect between visits
			// and ends the loop at every nesting level as the recursion unwinds.
			while (iterator.hasNext() && ! controllable.getShouldStop())
			{
				PersistenceStructure contained = (PersistenceStructure) iterator.next();

				if (isNotOfTypes(contained, ignoredSubtypes))
					visitor.visit(contained, controllable);

				// Descent is depth-first, right after the child is visited; an ignored child
				// container still reaches this call, but the type check at the top of the call
				// then skips it.
				if (contained instanceof PersistenceContainer && recursive)
					visitRecursively((PersistenceContainer) contained, visitor, controllable, recursive, ignoredSubtypes);
			}
		}
	}

	/**
	 * True when no listed class is the object's class or a supertype of it, so with no ignored
	 * types it is always true; ignoring RecycleBin, for example, excludes any RecycleBin
	 * implementation.
	 */
	private boolean isNotOfTypes(PersistenceStructure contained, Class<? extends PersistenceStructure>[] ignoredSubtypes) {
        return !Arrays.asList(ignoredSubtypes).stream().anyMatch(c -> c.isAssignableFrom(contained.getClass()));
    }
}
