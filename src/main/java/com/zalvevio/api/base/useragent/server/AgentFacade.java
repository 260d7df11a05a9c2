package com.zalvevio.api.base.useragent.server;

/**
 * A user agent that runs work on behalf of a user.
 *
 * @see AgentManager
 */
public interface AgentFacade {

	/**
	 * @return true if the agent has been shut down and can no longer be used.
	 */
	boolean isDestroyed();

}
