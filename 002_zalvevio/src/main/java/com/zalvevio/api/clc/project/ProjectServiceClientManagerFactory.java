/*
 * Lazily creates one shared ProjectServiceClientManager by reflectively instantiating an
 * implementation whose class name is stored scrambled, then returns that same instance to every
 * later caller. Each reflection failure becomes a PersistenceException carrying its own message.
 */
package com.zalvevio.api.clc.project;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * <p/> Instansiates the default ProjectServiceClientManager
 */

public class ProjectServiceClientManagerFactory {

	/**
	 * Stays null until a creation succeeds, so a failed attempt is retried on the next call.
	 */
	private static ProjectServiceClientManager projectServiceClientManager;
	private static final String PROJECT_SERVICE_CLIENT_MANAGER_IMPL = unscramble( "" );
	private static final String[] MESSAGES = { unscramble( "" ), unscramble( "" ), unscramble( "" ) };

	/**
	 * synchronized so concurrent first calls cannot build two instances.
	 */
	public static synchronized ProjectServiceClientManager getProjectServiceClientManager() throws PersistenceException {
		if( projectServiceClientManager == null ) {
			try {
				// The named class needs an accessible no-argument constructor.
				projectServiceClientManager = (ProjectServiceClientManager)Class.forName( PROJECT_SERVICE_CLIENT_MANAGER_IMPL ).newInstance();
			} catch( ClassNotFoundException e ) {
				String message = MESSAGES[2];
				throw new PersistenceException( message, e );
			} catch( InstantiationException e ) {
				String message = MESSAGES[1];
				throw new PersistenceException( message, e );
			} catch( IllegalAccessException e ) {
				String message = MESSAGES[0];
				throw new PersistenceException( message, e );
			}
		}
		return projectServiceClientManager;
	}

	/**
	 * <p/> Do not use outside the framework
	 */

	private ProjectServiceClientManagerFactory() {}

	// Strings are stored XOR-scrambled with a rotating five-value key.
	private static String unscramble( String scrambled ) {
		char[] chars = scrambled.toCharArray();
		for( int i = 0; i < chars.length; i++ ) {
			int key;
			// The key cycles with i % 5; index 7 uses 101 because 7 % 5 = 2.
			switch( i % 5 ) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 125;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		// intern returns the pooled canonical copy of the decoded text.
		return new String( chars ).intern();
	}
}
