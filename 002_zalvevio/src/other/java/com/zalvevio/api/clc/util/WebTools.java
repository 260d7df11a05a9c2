package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Web stuff that does not require HTML.
 */
public final class WebTools {
	// avoid instantiations
    private WebTools() {
    	
    }
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "WebTools");
	
	/**
	 * Return nice error messages. Returns a human read-able error message given
	 * an IOException that was thrown while connecting to a web-service. 
	 * 
	 * @param ioE the exception to parse
	 * @param webServiceName the name of the web service
	 * @return the parsed error message as a String
	 */
	public static String parseIOExceptionMessages(IOException ioE, String webServiceName) {
		String originalMessage = ioE.getMessage();
		LOGGER.info("web service name: "+webServiceName,ioE);
		if (originalMessage.startsWith("Server returned HTTP response code: ")) {
			// The prefix is 36 chars, so chars 36 to 38 are the status code, e.g. "Server returned
			// HTTP response code: 404 for URL" gives "404".
			String code = originalMessage.substring(36,39);
			// Codes not listed here fall through to the generic connection message below.
			switch (Integer.parseInt(code)) { 
			case 400:
				return "The "+webServiceName+" web-service reported Bad Request.";
			case 401:
				return "The "+webServiceName+" web-service requires authorization.";
			case 404:
				return "The "+webServiceName+" web-service is out of order.";		
			case 403:
				return "The "+webServiceName+" web-service refuses the fulfill the request.";		
			case 502:
				return "The "+webServiceName+" web-service could not handle request";
			case 414:
				return "The "+webServiceName+" web-service can not handle sequences of this length.";
			case 410:
				return "The "+webServiceName+" web-service is no longer available.";
			}
		}
		// The original message is kept on its own line after the hint.
		return "Check internet connection and retry."+Platform.getLineSeparator()+originalMessage;
	}
}
