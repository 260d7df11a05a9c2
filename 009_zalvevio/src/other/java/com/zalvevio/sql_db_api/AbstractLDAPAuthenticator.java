/*
 * Authenticates users against an LDAP directory and falls back to the inherited credential cache.
 * init() builds a JNDI environment from fixed texts and the subclass URL, and can add a fast-bind
 * control. authorize() asks the cache first and contacts the server only after the cache entry for
 * that user has expired. Server checks use a ServerContext per user, held in the contexts map and
 * rebuilt once if the connection fails. User editing is turned off: isEditable returns false and
 * the add, remove and password methods do nothing.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.CachingAuthenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.sql_db_api.authentication.ServerContext;
import com.zalvevio.sql_db_api.authentication.ServerLdapLoginContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginException;

public abstract class AbstractLDAPAuthenticator extends CachingAuthenticator
{
	/**
	 * Stays null until init() runs, so init() must come before generateContext, getEnvironment or
	 * creating any user context.
	 */
	private Hashtable<String, String> environment = null;
	/**
	 * Stays null unless useFastBind() returned true when init() ran.
	 */
	protected Control connCtls[] = null;
	protected boolean useGSSAPI = false;
	/**
	 * Keyed by the user name passed to authorize, so each user keeps and reuses one server
	 * context.
	 */
	protected Map<String,ServerContext> contexts = new HashMap<String,ServerContext>();

	// Encoded texts used for the LDAP environment and the log messages.
	private static final String[] TEXTS = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	private static String decode(String encoded) {
		return decode(encoded, 21, 70, 117, 121, 45);
	}

	/**
	 * XOR is its own inverse, so applying the same masks twice returns the input. The result is
	 * interned, so equal results share one instance.
	 */
	private static String decode(String encoded, int mask0, int mask1, int mask2, int mask3, int mask4) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The five masks repeat every five characters, so the character at index 7 uses mask2
			// because 7 % 5 = 2.
			switch (i % 5) {
				case 0:
					mask = mask0;
					break;
				case 1:
					mask = mask1;
					break;
				case 2:
					mask = mask2;
					break;
				case 3:
					mask = mask3;
					break;
				default:
					mask = mask4;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Creates a context only when none is stored, so later calls for the same user reuse the
	 * stored context.
	 */
	protected ServerContext getContextForUser(String loginContext) throws NamingException, LoginException{
		if (contexts.containsKey(loginContext)){
			return contexts.get(loginContext);
		}
		return initContextForUser(loginContext);
	}
	/**
	 * Always builds a new context and replaces any stored one for that key. authorize uses this to
	 * discard a context whose connection failed.
	 */
	protected ServerContext initContextForUser(String loginContext) throws NamingException, LoginException{
		ServerLdapLoginContext serverContext = new ServerLdapLoginContext(false,loginContext, connCtls,environment,getAdditionalEnv());
		contexts.put(loginContext, serverContext);
		return serverContext;
	}
	/**
	 * Returns a new context on each call, built from the shared environment and the current
	 * connection controls.
	 */
	public LdapContext generateContext() throws NamingException{
		return new InitialLdapContext(this.environment, connCtls);
	}
	
	/**
	 * Hashtable.clone is shallow, but the keys and values are immutable Strings, so callers can
	 * change the copy without touching the shared environment.
	 */
	protected Hashtable<String,String> getEnvironment(){
		return (Hashtable<String,String>)this.environment.clone();
	}
	
	/**
	 * Replaces any earlier environment on each call.
	 */
	protected final void init() throws NamingException{
        environment = new Hashtable<String, String>();
        environment.put(TEXTS[11], TEXTS[13]);
        environment.put(TEXTS[12], getUrl());
        environment.put(TEXTS[8], TEXTS[10]);
        environment.put(TEXTS[9], TEXTS[7]);
        // connCtls is only assigned here, so if useFastBind() is false the field keeps its earlier
        // value.
        if( useFastBind()){
        	connCtls = new Control[]{new FastBindConnectionControl()};
        }
	}
	
	public static boolean debugMode;
	
	public abstract List getUsers(Session session);
	
	/**
	 * Maps a login name to the distinguished name used to bind for that user.
	 */
	protected abstract String getUserDN(String user) throws NamingException;
	
	protected abstract String getUrl();
	
	protected abstract boolean useFastBind();
	
    
    /**
     * {@inheritDoc}
     *
     * @throws AuthenticationFailureException {@inheritDoc}
     */
    public final void authorize(String user, String password) throws AuthenticationFailureException {
        // Null or empty names are rejected before the cache is asked, so they never reach the
        // cache or the server.
        if (StringTools.isEmptyOrNull(user)) {
            throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_LOGIN);
        }
        // Called before the expiry check so the result can decide a fresh cache hit and also serve
        // as the fallback when the server cannot be reached.
        boolean cachedCredentialsCorretct = cacheAuth(user, password);
        // While the cache is still valid, the cached result decides without contacting the server.
        if (!isCacheExpired(user)) {
            if (cachedCredentialsCorretct) {
                return;
            }
            throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_LOGIN);
        }

        try {
            String userDN = getUserDN(user);
            // Only this inner block retries on CommunicationException. A failure in getUserDN goes
            // straight to the outer handlers.
            try{
            	ServerContext ctx = getContextForUser(user);
            	ctx.setUserdn(userDN);
            	ctx.setPassword(password);
            	ctx.reconnect();
            	registerSuccessfullCheck(user, password);
            }
            catch(javax.naming.CommunicationException e){
            	// Retries once with a new context. If the retry also fails to connect, the outer
            	// CommunicationException handler takes over.
            	ServerContext ctx = initContextForUser(user);
            	ctx.setUserdn(userDN);
            	ctx.setPassword(password);
            	ctx.reconnect();
            	registerSuccessfullCheck(user,password);
            }
        } catch (AuthenticationException e) {
            // Rejected credentials are reported as INVALID_LOGIN, while the failure cases below
            // are reported as NO_CONNECTION.
            ClcLogger.Auth.error(TEXTS[1] + user + TEXTS[6] + e.getMessage());
            throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_LOGIN, e);
        } catch (AuthenticationNotSupportedException e) {
            ClcLogger.Auth.error(TEXTS[5]);
            throw new AuthenticationFailureException(AuthenticationFailureException.NO_CONNECTION, e);
        } catch (CommunicationException e) {
            ClcLogger.Auth.error(TEXTS[4] + e.getMessage());
            // When the server cannot be reached, expired cached credentials that still match are
            // accepted instead of locking the user out.
            if (cachedCredentialsCorretct) {
                ClcLogger.Auth.error(TEXTS[3]);
            	return;
            }
            throw new AuthenticationFailureException(AuthenticationFailureException.NO_CONNECTION, e);
        } catch (Exception e) {
            // Any other error, including LoginException from building a context, is logged with
            // its stack trace and reported as NO_CONNECTION.
            ClcLogger.Auth.error(TEXTS[2] + user + TEXTS[0] + e.getMessage());
            e.printStackTrace();
            throw new AuthenticationFailureException(AuthenticationFailureException.NO_CONNECTION, e);
        }
    }
    
    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public final boolean isEditable() {
        // User records live in the directory, so this authenticator offers no editing, and the
        // add, remove and password methods do nothing.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @throws AuthenticationFailureException {@inheritDoc}
     */
    public final void removeUser(String username, Session user) throws AuthenticationFailureException {
    	/* Empty */
    }

    /**
     * {@inheritDoc}
     *
     * @throws AuthenticationFailureException {@inheritDoc}
     */
    public final void addUser(String username, String password, Session user) throws AuthenticationFailureException {                                                           
    	/* Empty */
    }

    /**
     * {@inheritDoc}
     *
     * @throws AuthenticationFailureException {@inheritDoc}
     */
    public final void setPassword(String username, String password, Session user) throws AuthenticationFailureException {
    	/* Empty */
    }

    
    

    /**
     * Returns a new empty map by default. Subclasses can override it to pass extra entries to each
     * new user context.
     */
    protected Map<String,String> getAdditionalEnv(){
    	return new HashMap<String,String>();
    }

    
    /**
     * Used for fast bind.
     */
    class FastBindConnectionControl implements javax.naming.ldap.Control{
		private static final long serialVersionUID = 605432316155185068L;
    	/**
    	 * Decoded with its own mask set, not the one used for TEXTS.
    	 */
    	private static final String controlId = decode("", 64, 13, 27, 30, 8);

		public String getID() {
			return controlId;
		}
		/**
		 * This control sends only its identifier and no value.
		 */
		public byte[] getEncodedValue() {
	 		return null;
 		}
 		/**
 		 * Under LDAP rules, a server that does not support a critical control fails the request
 		 * instead of ignoring the control.
 		 */
 		public boolean isCritical() {
	  		return true;
		}
    }
    
    
}
