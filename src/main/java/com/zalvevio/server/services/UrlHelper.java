package com.zalvevio.server.services;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.AugmentedApplicationContext;
import com.zalvevio.server.model.AugmentedApplicationContextProvider;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Turns CLC URLs into the objects and files they name, and objects into server URLs, on behalf of
 * a user session: objects are looked up with the session's credentials, files only inside the
 * Import/Export directories the session may use, and server URLs name the host and port the
 * session reached this server at.
 */
public final class UrlHelper {

	private UrlHelper() {
	}

	private static UserContext createUserContext(CLCServerApplicationSession session) {
		UserContext userContext = new UserContext();
		userContext.setUsername(session.getUsername());
		userContext.setPassword(session.getPassword());
		return userContext;
	}

	private static ApplicationContext getSharedApplicationContext() {
		return ModelService.getInstance().getSharedApplicationContext();
	}

	/**
	 * The server's application context, acting as the session's user.
	 */
	public static AugmentedApplicationContext createFrom(CLCServerApplicationSession session) {
		return new AugmentedApplicationContext(getSharedApplicationContext(), createUserContext(session));
	}

	/**
	 * Like {@link #createFrom(CLCServerApplicationSession)}, and also gives commands the session's
	 * direct commands and settings.
	 */
	public static AugmentedApplicationContextProvider createProviderFrom(CLCServerApplicationSession session, ServletContext servletContext) {
		return new AugmentedApplicationContextProvider(getSharedApplicationContext(), session, createUserContext(session), servletContext);
	}

	/**
	 * @throws ObjectNotFoundException when no object the session may see has this URL.
	 */
	public static PersistenceStructure getFrom(ClcObjectUrl url, CLCServerApplicationSession session)
			throws ObjectNotFoundException, PersistenceException, AuthenticationFailureException {
		PersistenceStructure structure = ClcUrlFactory.getPersistenceStructureFrom(createFrom(session), url);
		if (structure == null) {
			throw new ObjectNotFoundException("Object not found: " + url.asString());
		}
		return structure;
	}

	public static PersistenceStructure getFrom(ClcUrlParameter urlParameter, CLCServerApplicationSession session)
			throws ServiceException, PersistenceException, AuthenticationFailureException {
		final ClcObjectUrl url;
		try {
			url = ClcObjectUrl.valueOf(urlParameter.getClcUrl());
		} catch (InvalidClcUrlException e) {
			throw new ServiceException(e, "Not a valid object URL: " + urlParameter.getClcUrl());
		}
		return getFrom(url, session);
	}

	/**
	 * @throws NoFilePermissionException when the file lies outside every Import/Export directory
	 *             the session may use.
	 */
	public static File getFrom(ClcFileUrl url, CLCServerApplicationSession session) throws ServiceException {
		File file = ClcUrlFactory.getFileFrom(url);
		if (!SafeFileManager.getInstance().isInASafeFilesDirectory(file.getPath(), session)) {
			throw new NoFilePermissionException("Access to " + file.getPath() + " is not permitted outside the Import/Export directories of this user");
		}
		return file;
	}

	public static ClcServerObjectUrl createServerUrl(String persistenceModelId, String objectId, CLCServerApplicationSession session) {
		return ClcUrlFactory.getServerUrl(persistenceModelId, objectId, session.getLastServerName(), session.getLastServerPort());
	}

	public static ClcServerObjectUrl createServerUrl(PersistenceStructure structure, CLCServerApplicationSession session) {
		return ClcUrlFactory.getServerUrl(structure, session.getLastServerName(), session.getLastServerPort());
	}

	public static ClcUrlParameter createClcUrlParameter(PersistenceStructure structure, CLCServerApplicationSession session) {
		ClcUrlParameter urlParameter = new ClcUrlParameter();
		urlParameter.setClcUrl(createServerUrl(structure, session).asString());
		urlParameter.setResourceName(structure.getName());
		return urlParameter;
	}
}
