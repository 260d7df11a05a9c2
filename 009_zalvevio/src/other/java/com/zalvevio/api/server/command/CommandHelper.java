/*
 * Resolves server command references by id as a lazily created singleton. It can search a cache of
 * every loaded reference, filled from the server facade on first use and dropped when a logout
 * succeeds. It can also ask the facade for a single id. Both ways fail with a
 * CommandNotFoundException whose message is assembled from messageParts around the id. Static
 * helpers collect the names of parameter values that point at local files, and build a
 * server-object URL parameter for a persistence object.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.api.server.facade.model.exception.CommandNotFoundException;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CommandHelper {

	/**
	 * Created on the first getInstance call; the synchronized getter ensures only one instance,
	 * and so only one logout listener, exists.
	 */
	private static CommandHelper instance;
	/**
	 * Null means "not loaded yet": getCachedServerCommandReference fills it and the logout
	 * listener resets it to null.
	 */
	private List<ServerCommandReference> cachedRefs;
	
	/**
	 * Fragment 0 goes before the command id and fragments 1 and 2 after it in every not-found
	 * message built here.
	 */
	private static final String[] messageParts;
	static {
		String[] decodedParts = new String[3];
		String[] encodedParts = { "", "", "" };
		for (int i = 0; i < encodedParts.length; i++) {
			char[] ca = encodedParts[i].toCharArray();
			int len = ca.length;
			int pos = 0;
			// every character is XORed with a key chosen by its position; the first one is always decoded
			do {
				int key;
				switch (pos % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 84;
					break;
				}
				ca[pos] = (char) (ca[pos] ^ key);
				pos++;
			} while (pos < len);
			decodedParts[i] = new String(ca).intern();
		}
		messageParts = decodedParts;
	}
	
	public synchronized static CommandHelper getInstance() {
		if (instance == null) {
			instance = new CommandHelper();
		}
		return instance;
	}

	/**
	 * Only a successful logout has an effect (the cache is cleared so the next lookup reloads it);
	 * a failed logout is ignored and an imminent one is always answered with a LogOutVeto built
	 * from false.
	 */
	private LogoutListener createListener() {
		LogoutListener logoutListener = new LogoutListener() {
			@Override
			public void logoutSucceeded() {
				// invalidate cache
				cachedRefs = null;
			}

			public void logoutFailed(Throwable t) {
			}

			@Override
			public LogOutVeto logoutImminent(CLCClientSession clientSession) {
				return new LogOutVeto(false, "");
			}
		};
		return logoutListener;
	}
	
	private CommandHelper() {

		// Registration happens once, in the constructor, tying cache invalidation to the
		// singleton's lifetime.
		LoginManagerImpl.getManager().addListener(createListener());
	}
	
	/**
	 * Looks the command up in a cache of loaded command references, which is
	 * cleared on logout.
	 * 
	 * @throws CommandNotFoundException
	 * @throws ServerException
	 */
	public ServerCommandReference getCachedServerCommandReference(String id) throws CommandNotFoundException, ServerException {
		// The first lookup after construction or after a logout loads the full reference list;
		// later lookups only search it in memory.
		if (cachedRefs == null) {
			cachedRefs = ServerFacadeImpl.getFacade().getServerCommandRefsLoaded();
		}
		return identifyCommand(id, cachedRefs);
	}
	
	/**
	 * Bypasses the cache. A null from the facade and a CommandNotFoundException from the facade
	 * both end as the same not-found message, while ServerException passes through unchanged.
	 */
	public ServerCommandReference getServerCommandReference(String id) throws CommandNotFoundException, ServerException {
		ServerCommandReference ref;
		try {
			ref = ServerFacadeImpl.getFacade().getServerCommandRefLoaded(id);

			if (ref == null) {
				throw new CommandNotFoundException(messageParts[0]
						+ id + messageParts[1] + messageParts[2]);
			}
		} catch (CommandNotFoundException e) {
			throw new CommandNotFoundException(messageParts[0]
					+ id + messageParts[1] + messageParts[2]);
		}
		return ref;
	}

	/**
	 * Linear search in list order, so with duplicate ids the first match wins; a null id matches
	 * nothing and ends in CommandNotFoundException.
	 */
	private ServerCommandReference identifyCommand(String id, List<ServerCommandReference> refs) throws CommandNotFoundException {
		ServerCommandReference result = null;
		for (ServerCommandReference ref : refs) {
			String refId = ref.getId();
			if (refId.equals(id)) {
				result = ref;
				break;
			} 
		}

		if (result == null) {
			throw new CommandNotFoundException(messageParts[0]
					+ id + messageParts[1] + messageParts[2]);
		}
		return result;
	}

	public static List<String> doesAnyBinaryUpload(AlgoParameters algoParameters) {
		// Checks every parameter value in the map.
		return doesAnyBinaryUpload(algoParameters.asMap().values());
	}

	/**
	 * Returns one name per value whose URL parses as a local file URL, keeping duplicates and
	 * order. For example, a parameter with two local file beans named a and b plus one server URL
	 * gives [a, b]. Non-URL values and URLs that fail to parse are skipped.
	 */
	public static List<String> doesAnyBinaryUpload(Collection<Parameter<?>> values) {
		List<String> result = new ArrayList<String>();
		Iterator<Parameter<?>> iterator = values.iterator();
		while (iterator.hasNext()) {
			Parameter<?> param = iterator.next();
			List<?> list = param.getValues();
			Iterator<?> iterator2 = list.iterator();
			while (iterator2.hasNext()) {
				Object object = iterator2.next();
				if (object instanceof ClcUrlBean) {
					ClcUrlBean urlBean = (ClcUrlBean) object;
					try {
						ClcUrl url = ClcUrlFactory.createClcUrl(urlBean.getUrl());

						if (url instanceof ClcLocalFileUrl) {
							result.add(urlBean.getName());
						}
					} catch (InvalidClcUrlException e) {
						// an invalid URL is not counted as an upload
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same result shape as UrlParameterHelper.createFrom(PersistenceStructure), but the host comes
	 * from the session's server name.
	 */
	public static ClcUrlParameter createRef(PersistenceStructure obj) {
		ClcUrlParameter urlParameter;
        CLCClientSession session = ServerFacadeImpl.getFacade().getLoginManager().getLoginSession();
        
        ClcServerObjectUrl serverUrl = ClcUrlFactory.getServerUrl(obj,
                session.getServerName(), session.getServerPort());
                
        urlParameter = new ClcUrlParameter();
        urlParameter.setClcUrl(serverUrl.asString());
        urlParameter.setResourceName(obj.getName());
		return urlParameter;
	}
}
