/*
 * Turns a Throwable into a message for users: a not-found condition gets a fixed explanation, a
 * ServiceException gets its own human message, and other exceptions get their message text.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class ServerTools {
	
	/**
	 * This method tries to make the human error message as tolerable and helpfull as possible.
	 */
	public static String getHumanErrorString(Throwable ex){
		String humError = "";
		// Matches a not-found error whether it was thrown directly or wrapped as the cause of a
		// ServiceException.
		if(ex instanceof ObjectNotFoundException || (ex instanceof ServiceException && ex.getCause() != null && ex.getCause() instanceof ObjectNotFoundException)){
			humError = "One of the elements needed by the process was not found, please ensure that the input data, any reference data parameters, and the destination folder has not been deleted and try again.";
		}else if(ex instanceof ServiceException){
			ServiceException se = (ServiceException) ex;
			humError = se.getHumanMessage();
		}else if(ex instanceof RuntimeException){
			if(ex.getMessage() != null){
				humError = ex.getMessage();
			}else if(ex.getCause() != null){
				// A RuntimeException without a message defers to its cause, recursively; with no
				// cause either, the empty string is returned.
				humError = getHumanErrorString(ex.getCause());
			}
		}else{
			humError = ex.getMessage(); //fall back.
		}
		return humError;
	}

	private ServerTools(){
		
	}

}
