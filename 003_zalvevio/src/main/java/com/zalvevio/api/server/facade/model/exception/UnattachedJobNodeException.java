package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

/**
 * Thrown to indicate that the user does not have any nodes attached to the job
 *
 */
public class UnattachedJobNodeException extends NotAuthorizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * Being a NotAuthorizedException, it reaches handlers written for authorization failures.
	 */
	public UnattachedJobNodeException(String msg) {
		super(msg);
	}

}
