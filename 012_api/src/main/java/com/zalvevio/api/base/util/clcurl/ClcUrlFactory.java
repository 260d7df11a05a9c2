package com.zalvevio.api.base.util.clcurl;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.UriUtil;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcFileResourceIdentifier;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcObjectResourceIdentifier;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcServerEntry;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcURIResourceIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ClcUrlFactory {

	/**
	 * Only static members exist, so no instances are created.
	 */
	private ClcUrlFactory() {
	}
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ClcUrlFactory.class);
	public static final String NON_PERSISTENT = "NON_PERSISTENT";
	public static final String WORKFLOW_DUMMY_URL = "clc://dummy";

	public static enum UrlType {
		server, local, cloud, localfile, serverfile, cloudfile
	}

	public static ClcFileUrl castToFileUrl(ClcUrl<?> url) {
		return castUrl(ClcFileUrl.class, url);
	}

	public static List<ClcFileUrl> castToFileUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcFileUrl.class, urls);
	}

	public static ClcLocalFileUrl castToLocalFileUrl(ClcUrl<?> url) {
		return castUrl(ClcLocalFileUrl.class, url);
	}
	
	public static List<ClcLocalFileUrl> castToLocalFileUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcLocalFileUrl.class, urls);
	}
	
	public static ClcServerFileUrl castToServerFileUrl(ClcUrl<?> url) {
		return castUrl(ClcServerFileUrl.class, url);
	}
	
	public static List<ClcServerFileUrl> castToServerFileUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcServerFileUrl.class, urls);
	}
	
	public static ClcCloudFileUrl castToCloudFileUrl(ClcUrl<?> url) {
		return castUrl(ClcCloudFileUrl.class, url);
	}

	public static List<ClcCloudFileUrl> castToCloudFileUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcCloudFileUrl.class, urls);
	}
	
	public static ClcObjectUrl castToObjectUrl(ClcUrl<?> url) {
		return castUrl(ClcObjectUrl.class, url);
	}
	
	public static List<ClcObjectUrl> castToObjectUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcObjectUrl.class, urls);
	}
	
	public static ClcLocalObjectUrl castToLocalObjectUrl(ClcUrl<?> url) {
		return castUrl(ClcLocalObjectUrl.class, url);
	}

	public static List<ClcServerObjectUrl> castToServerObjectUrl(List<ClcUrl<?>> urls) {
		return castUrl(ClcServerObjectUrl.class, urls);
	}
	
	public static ClcServerObjectUrl castToServerObjectUrl(ClcUrl<?> url) {
		return castUrl(ClcServerObjectUrl.class, url);
	}

	/**
	 * Builds a new list and stops at the first element of the wrong type by throwing
	 * WrongClcUrlTypeException, so a partly converted list is never returned.
	 */
	private static <S extends ClcUrl<?>> List<S> castUrl(Class<S> castTo, List<ClcUrl<?>> in) {
		List<S> list = new ArrayList<>();
		for (ClcUrl<?> url : in) {
			list.add(castUrl(castTo, url));
		}
		return list;
	}

	private static <S extends ClcUrl<?>> S castUrl(Class<S> castTo, ClcUrl<?> url) {
		// isAssignableFrom accepts subclasses, so a ClcLocalFileUrl passes a cast to ClcFileUrl. A
		// null url fails here with NullPointerException from getClass.
		if (!castTo.isAssignableFrom(url.getClass())) {
			throw new WrongClcUrlTypeException("The URL: '" + url
					+ "' is of type " + url.getClass().getSimpleName()
					+ " and not of type " + castTo.getSimpleName()
					+ " as required.");
		}
		return castTo.cast(url);
	}

	/**
	 * Only object URLs need a lookup, and they count as resolvable when a persistence structure is
	 * found. Any other kind that parses counts as resolvable. A string that does not parse throws
	 * instead of returning false.
	 */
	public static boolean isUrlResolvable(ApplicationContext context,
			String url) throws InvalidClcUrlException, PersistenceException, AuthenticationFailureException {
		ClcUrl<?> createClcUrl = createClcUrl(url);
		if (createClcUrl instanceof ClcObjectUrl) {
			PersistenceStructure structureFrom = getPersistenceStructureFrom(
					context, (ClcObjectUrl) createClcUrl);
			return structureFrom != null;
		}
		return true;
	}

	public static ClcUrl<?> createClcUrl(String url)
			throws InvalidClcUrlException {
		String sourceString = url;
		boolean isClcUrl = false;
		if (url.length() >= ("clc://").length() + 1) {
			String tmpstr = url.substring(0, ("clc://").length());
			if (tmpstr.toLowerCase().equals("clc://")) {
				isClcUrl = true;
			}
		}
		if (isClcUrl) {
			boolean slashEnding = false;
			// The trailing slash is recorded here because StringTokenizer drops empty tokens, and
			// the identifier classes receive it separately.
			if (url.endsWith("/"))
				slashEnding = true;

			// Get rid of the initial "clc://" and tokenize the rest:
			url = url.substring("clc://".length());
			StringTokenizer splitUrl = new StringTokenizer(url, "/");
			ArrayList<String> urlTokens = new ArrayList<String>();
			while (splitUrl.hasMoreTokens()) {
				String tmpstr = splitUrl.nextToken();
				urlTokens.add(tmpstr);
			}
			if (urlTokens.size() < 1) {
				throw new InvalidClcUrlException("No url type specified in url \""
						+ sourceString + "\"");
			}
			// Only the type token is lower-cased; the remaining tokens keep their case.
			String typeStr = urlTokens.get(0).toLowerCase();
			if (urlTokens.size() < 2
					&& (!typeStr.equals(UrlType.localfile.name()) || !url
							.endsWith("//"))) {
				throw new InvalidClcUrlException(
						"No persistence specified in url \"" + sourceString
								+ "\"");
			}
			String host = "", tmp = "";
			int port = -1;
			// In this branch no host or port is parsed from the string, so the entry gets an empty
			// host and port -1.
			if (typeStr.equals(UrlType.server.name())) {
				host = tmp;
				return new ClcServerObjectUrl(sourceString,
						new ClcServerEntry(host, port,
								new ClcObjectResourceIdentifier(urlTokens,
										slashEnding).getResource()));
			} else if (typeStr.equals(UrlType.local.name())) {

				return new ClcLocalObjectUrl(sourceString,
						new ClcObjectResourceIdentifier(urlTokens, slashEnding)
								.getResource());
			} else if (typeStr.equals(UrlType.cloud.name())) {

				return new ClcCloudObjectUrl(sourceString,
						new ClcURIResourceIdentifier(url.substring(typeStr
								.length() + 1)));
			} else if (typeStr.equals(UrlType.localfile.name())) {
				return new ClcLocalFileUrl(sourceString,
						new ClcFileResourceIdentifier(urlTokens, slashEnding));

			} else if (typeStr.equals(UrlType.serverfile.name())) {
				return new ClcServerFileUrl(sourceString,
						new ClcFileResourceIdentifier(urlTokens, slashEnding));
			} else if (typeStr.equals(UrlType.cloudfile.name())) {
				return new ClcCloudFileUrl(sourceString,
						new ClcURIResourceIdentifier(url.substring(UrlType.cloudfile.name().length() + 1)));
			}
			try {
				String baseUrl = UriUtil.baseUrl("clc://" + typeStr);
				host = UriUtil.getHost(baseUrl);
				port = UriUtil.getPort(baseUrl);
			} catch (Exception exp) {
				throw new InvalidClcUrlException("The string: '" + sourceString + "' is not a valid CLC URL");
			}

			if (host.trim().equals(""))
				throw new InvalidClcUrlException("The string: '" + sourceString + "' is not a valid CLC URL");
			// Only ports from 1 to 65535 are accepted; anything UriUtil reports outside that range
			// is rejected.
			if (port > 65535 || port < 1)
				throw new InvalidClcUrlException("Invalid port:"+port);
			
			return new ClcServerObjectUrl(sourceString,
					new ClcServerEntry(host, port,
							new ClcObjectResourceIdentifier(urlTokens,
									slashEnding).getResource()));
		}
		
		// A string without the clc scheme is tried as a path on the local file system. It becomes
		// a local file URL only if that file or folder exists, and any exception from File is
		// swallowed so the error below is thrown instead.
		try {
			
			File localfile = new File(url);
			if (localfile.exists())
				return new ClcLocalFileUrl(sourceString, new ClcFileResourceIdentifier(localfile));
					
		} catch (Exception exp) {
		}
		throw new InvalidClcUrlException("Either The ClcUrl: '"
				+ url
				+ "' is missing protocol: \"clc://\" or you are referring to a file or folder on your own computer that does not exist!");
	}

	public static ClcLocalObjectUrl getLocalUrl(String persistenceModelId,
			String objectId) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.local);
		sb.append("/");
		sb.append(persistenceModelId);
		sb.append("/");
		sb.append(objectId);
		try {
			return (ClcLocalObjectUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("Problem getting local url for "+objectId,e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private static ClcLocalObjectUrl getLocalUrl(PersistenceStructure ps) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.local);
		sb.append("/");
		// If the structure has no persistence model, calling getId on null raises an exception
		// that is caught here. The literal then stands in for the model id, matching the
		// NON_PERSISTENT constant.
		try {
			sb.append(ps.getPersistenceModel().getId());
		} catch (Exception exp) {
			sb.append("NON_PERSISTENT");
		}
		sb.append("/");
		sb.append(ps.getId());
		try {
			return (ClcLocalObjectUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Unlike getServerUrl, this builds the path from names, not ids. For obj under folder under
	 * model pm, whose parent is the manager, the loop prepends "folder/" and then "pm/", so the
	 * result is ".../pm/folder/obj". A null host returns null instead of throwing.
	 */
	public static ClcServerObjectUrl getServerUrlShort(PersistenceStructure ps,
			String host, int port) {
		if (host == null)
			return null;
		StringBuilder sb = createHostPort(host, port);
		String res = "";
		PersistenceStructure parent = ps.getParent();

		// The walk stops at the PersistenceModelManager, so the manager's own name never enters
		// the path.
		while (parent != null
				&& !(parent instanceof PersistenceModelManager)) {
			res = (parent.getName()) + "/" + res;
			parent = parent.getParent();
		}

		res += ps.getName();
		sb.append(res);

		try {
			return (ClcServerObjectUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Id-based form: ".../<modelId>/<objectId>". For a PersistenceModel itself only the model id
	 * is appended, so the URL has one path token after the host.
	 */
	public static ClcServerObjectUrl getServerUrl(PersistenceStructure ps,
			String host, int port) {
		if (host == null)
			return null;
		StringBuilder sb = createHostPort(host, port);
		if (ps.getPersistenceModel() == null || ps.getPersistenceModel().getId() == null)
			throw new IllegalArgumentException(ps.getName()+" is not associated with any folder on the Server");
		sb.append(ps.getPersistenceModel().getId());
		
		if (!(ps instanceof PersistenceModel)) {
			sb.append("/");
			sb.append(ps.getId());
		}
		
		try {
			return (ClcServerObjectUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private static StringBuilder createHostPort(String host, int port) {
		String hostUriString;
		try {
			hostUriString = UriUtil.uriString("clc", host, port);
		} catch (Exception exp) {
			hostUriString = "clc://" + UrlType.server.name();
		}

		StringBuilder sb = new StringBuilder(hostUriString);
		sb.append("/");
		return sb;
	}

	/**
	 * Unlike the variants that use createHostPort, this method has no fallback when
	 * UriUtil.uriString fails, so such a failure reaches the caller. A null host still returns
	 * null.
	 */
	public static ClcServerObjectUrl getServerUrl(String persistenceModelId,
			String objectId, String host, int port) {
		if (host == null)
			return null;		

		String path ="/"+ persistenceModelId + "/" + objectId;
		String clcUrl = UriUtil.uriString("clc", host, port)+path;

		try {
			return (ClcServerObjectUrl) createClcUrl(clcUrl);
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);			
			throw new IllegalArgumentException(e.getMessage(),e);
		}
	}

	public static ClcCloudObjectUrl getCloudUrl(String cloudUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.cloud);
		sb.append("/");
		sb.append(cloudUrl);
		try {
			return (ClcCloudObjectUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static ClcLocalFileUrl getLocalFileUrl(String absolutePath) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.localfile);
		sb.append("/");
		sb.append(absolutePath);
		try {
			return (ClcLocalFileUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static ClcServerFileUrl getServerFileUrl(String absolutePath) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.serverfile);
		sb.append("/");
		sb.append(absolutePath);
		try {
			return (ClcServerFileUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	public static ClcCloudFileUrl getCloudFileUrl(String cloudUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("clc://");
		sb.append(UrlType.cloudfile);
		sb.append("/");
		sb.append(cloudUrl);
		try {
			return (ClcCloudFileUrl) createClcUrl(sb.toString());
		} catch (InvalidClcUrlException e) {
			LOGGER.warn("", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Only local and server file URLs map to a java.io.File built from the resource string. Cloud
	 * file URLs, and any other kind, are rejected with IllegalArgumentException.
	 */
	public static File getFileFrom(ClcFileUrl fileUrl) {
		
		if (fileUrl instanceof ClcLocalFileUrl
				|| fileUrl instanceof ClcServerFileUrl) {
			File file = new File(fileUrl.getResource());
			return file;
		}
		throw new IllegalArgumentException("No such file: " + fileUrl);
	}
	
	/**
	 * A server-backed structure whose model has no hostname yields null. A structure with no model
	 * or a non-server model always gets a local URL.
	 */
	public static ClcObjectUrl getObjectUrl(PersistenceStructure ps) {
		PersistenceModel pm = ps.getPersistenceModel();
		if (pm != null && pm instanceof ServerPersistenceModel) {
			ServerPersistenceModel serverPm = (ServerPersistenceModel) pm;			
			if (serverPm.getServerHostname() == null) {
				return null;
			} else {
				return getServerUrl(ps, serverPm.getServerHostname(),
						serverPm.getServerPort());
			}
		} else {
			return getLocalUrl(ps);
		}
	}
	
	public static boolean isCloudFile(String url) {		
		return url != null && url.startsWith("clc://" + UrlType.cloudfile+ "/");
	}

	public static String getPersistenceIdFrom(ApplicationContext context,
			ClcObjectUrl url) {
		ClcPersistenceEntry pEntry = (ClcPersistenceEntry) url.getResource();
		List<String> path = pEntry.getObjectPath();
		// A single path token is returned as the id without any lookup, even if it is really a
		// name. Longer paths are resolved first, and any lookup failure ends in null rather than
		// an exception.
		if (path.size()==1) {
			return path.get(0);
		}
		try {
			PersistenceStructure ps = ClcUrlFactory
					.getPersistenceStructureFrom(context, url);
			if (ps == null) {
				return null;
			}
			return ps.getId();
		} catch (PersistenceException e) {
		} catch (AuthenticationFailureException e) {
		}
		return null;
	}

	/**
	 * Hash of the manager's model list as seen at the last logged listing. It starts at -1 so the
	 * first failed lookup normally prints the list.
	 */
	private static AtomicInteger persistenceInfoHashCode = new AtomicInteger(-1);
		
	/**
	 * Model names or ids already warned about. The set is cleared whenever the model list hash
	 * changes and grows to at most 1000 entries. Once full, unseen names are warned about on every
	 * call.
	 */
	private static HashSet<String> prevFailedPersistence = new HashSet<String>();
	
	public static PersistenceStructure getPersistenceStructureFrom(
			ApplicationContext context, ClcObjectUrl sourceURL)
			throws PersistenceException, AuthenticationFailureException {
		ClcPersistenceEntry pe = sourceURL.getResource();
		String persistenceModel = pe.getPersistenceModel();

		String persistenceNameOrId = persistenceModel;
		// The first lookup treats the string as an id. Only if that fails are models scanned by
		// name.
		PersistenceModel pm = PersistenceModelManager.getInstance()
				.getPersistenceModel(persistenceNameOrId);
		if (pm == null) {
			PersistenceContainer pmm = PersistenceModelManager.getInstance();
			Iterator<PersistenceStructure> list = pmm.list();
			while (list.hasNext()) {
				// Every child of the manager is cast to PersistenceModel here.
				PersistenceModel tmpPm = (PersistenceModel) list.next();
				if (tmpPm.getName().equals(persistenceModel)) {
					boolean remotePm = tmpPm.isRemote();
					// A name match whose remoteness fits the URL kind (local URL with a non-remote
					// model, server URL with a remote one) wins at once. Otherwise the last name
					// match found is kept.
					if (!remotePm && sourceURL instanceof ClcLocalObjectUrl) {
						pm = tmpPm;
						break;
					} else if (remotePm
							&& sourceURL instanceof ClcServerObjectUrl) {
						pm = tmpPm;
						break;
					} else {
						pm = tmpPm;
					}
				}
			}
		}

		if (pm == null) {
			StringBuilder phash = new StringBuilder();
			Iterator<PersistenceStructure> iterator = PersistenceModelManager.getInstance().list();
			while (iterator.hasNext()) {
				PersistenceStructure next = iterator.next();
				phash.append(next.getName());
				phash.append(next.getId());
				phash.append(next.getClass().getName());
			}
			// The hash covers name, id and class of every model, so adding, removing or renaming a
			// model changes it and re-enables both the warnings and the listing.
			int hashCode = phash.toString().hashCode();
			
			if (hashCode != persistenceInfoHashCode.get()) {
				prevFailedPersistence.clear();
			}
			
			if (! prevFailedPersistence.contains(persistenceModel)) {				
				LOGGER.warn("Was unable to lookup persistence model with name/id: {}",persistenceModel);	
				if (prevFailedPersistence.size() < 1000)
					prevFailedPersistence.add(persistenceModel);
			}
				
			
			if (hashCode != persistenceInfoHashCode.get()) {
				// only print info if the persistence manager structure has not been already printed
			
				LOGGER.info("Listing available persistence models:");
				iterator = PersistenceModelManager.getInstance().list();
				while (iterator.hasNext()) {
					PersistenceStructure next = iterator.next();
					LOGGER.info(" Persistence model name: {}, id: {}, type: {}",next.getName(),next.getId(),next.getClass().getName());	
				}
				persistenceInfoHashCode.set(hashCode);
			}
		
			return null;
		}
		// The model is now known, so the object lookup is delegated to the overload that takes a
		// model.
		return getPersistenceStructureFrom(context, sourceURL, pm);
	}

	public static PersistenceStructure getPersistenceStructureFrom(
			ApplicationContext context, ClcObjectUrl sourceURL,
			PersistenceModel pm) throws AuthenticationFailureException,
			PersistenceException {

		if (pm == null) {
			return null;
		}
		PersistenceStructure struct = null;
		ClcPersistenceEntry pe = sourceURL.getResource();
		List<String> totalNameList = pe.getObjectPath();
		// An empty object path addresses the model itself. One token is tried first as an object
		// id and then as a path. Two or more tokens are treated only as a path, and null means not
		// found.
		if (totalNameList.size() == 0) {
			return pm;
		} else if (totalNameList.size() == 1) {
			String objectID = pe.getObjectPath().get(0);

			beginSession(pm, context);
			PersistenceException ignoredException = null;
			try {
				struct = pm.fetch(objectID);
			} catch (PersistenceException pex) {

				String message = pex.getMessage();
				// Only a PersistenceException whose message contains "not found:", compared
				// case-insensitively, is held back for the path fallback. Any other message, or a
				// null message, is rethrown at once.
				int pos = message == null ? -1 : message.toLowerCase().indexOf(
						"not found:");
				if (pos == -1) {
					throw pex;
				}
				ignoredException = pex;
			} finally {
				// Each attempt runs in its own session, and endSession in finally closes it even
				// when fetch throws.
				endSession(pm);
			}
			if (struct == null) {
				beginSession(pm, context);
				try {

					struct = getObjectFromPath(totalNameList, pm);
					if (struct == null)
						LOGGER.warn("Unable to find object by id or path");
				} catch (Exception ex) {
					// If the path fallback also fails, the original not-found exception is thrown
					// with the new failure attached as suppressed, so both causes stay visible.
					if (ignoredException != null) {
						ignoredException.addSuppressed(ex);
						throw ignoredException;
					}
					throw ex;
				} finally {
					endSession(pm);
				}

			}
		} else if (totalNameList.size() > 1) {
			beginSession(pm, context);
			try {
				struct = getObjectFromPath(totalNameList, pm);
				if (struct == null)
					LOGGER.warn("Unable to find object by path");
			} finally {
				endSession(pm);
			}
		}
		return struct;
	}

	/**
	 * Does nothing for models without an authenticator, mirroring beginSession.
	 */
	private static void endSession(PersistenceModel pm) {
		Authenticator auth = pm.getAuthenticator();
		if (auth != null) {
			auth.endSession();
		}
	}

	private static void beginSession(PersistenceModel pm, ApplicationContext context)
			throws AuthenticationFailureException {
		Authenticator auth = pm.getAuthenticator();
		if (auth != null) {
			// A context is required only when the model has an authenticator; models without one
			// accept a null context.
			if (context == null) {
				throw new AuthenticationFailureException("Cannot authenticate user with null ApplicationContext");
			}
			
			char[] password = context.getUserContext().getPassword();
			
			String pwd = "";
			
			// A missing password is sent as an empty string rather than null.
			if (password != null) {
				pwd = new String(password);
			}
			
			auth.beginSession(context.getUserContext().getUsername(), pwd);			
		}
	}

	private static PersistenceStructure getObjectFromPath(
			List<String> totalNameList, PersistenceModel tmpPm)
			throws PersistenceException {		
		// An empty path yields the model itself; otherwise the names go to the model as an array,
		// in URL order.
		if (totalNameList.isEmpty()) {
			return tmpPm;
		}
		return tmpPm.getObjectFromPath(totalNameList.toArray(new String[]{}));		
	}
}
