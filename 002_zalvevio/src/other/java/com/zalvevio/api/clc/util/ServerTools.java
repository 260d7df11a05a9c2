package com.zalvevio.api.clc.util;

import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Convenience methods to provide useful representations of exceptions thrown from the server.
 */
public class ServerTools {
	// avoid instantiations
	/**
	 * Private constructor.
	 */
    private ServerTools() {

    }

    /**
	 * Filter out the most common exception causes that have helpful default
	 * human messages, but otherwise, return the exception message.
	 * @param e the original exception
	 * @return a more meaningful human readable string
	 */
	public static String getHumanErrorString(Throwable e) {
		// TODO: Add other special human readable exception messages here when appropriate
        if (e instanceof ObjectNotFoundException) {
        	return "One of the elements needed by the process was not found, please ensure that the input data, any reference data parameters, and the destination folder has not been deleted and try again.";
        }
        // A ServiceException whose cause is an ObjectNotFoundException gets the same message as a
        // bare one. This check must stay ahead of the ServiceException branch below, or
        // getHumanMessage would be returned instead.
        if (e instanceof ServiceException) {
            if (e.getCause() != null) {
            	if (e.getCause() instanceof ObjectNotFoundException) {
		        	return "One of the elements needed by the process was not found, please ensure that the input data, any reference data parameters, and the destination folder has not been deleted and try again.";
				}
            }
        }
        if (e instanceof ServiceException) {
        	return ((ServiceException)e).getHumanMessage();
        }
        // A RuntimeException with no message of its own defers to its cause, recursing down the
        // chain. With neither a message nor a cause it yields an empty string rather than null.
        if (e instanceof RuntimeException) {
        	// If normal classes fail with confusing error messages, they can be added here
        	if (e.getMessage() == null) {
        		if (e.getCause() != null) {
        			return getHumanErrorString(e.getCause());
        		}
        		return "";
        	}
        }
        // Everything else returns getMessage unchanged, which can be null.
        return e.getMessage();
	}
}
