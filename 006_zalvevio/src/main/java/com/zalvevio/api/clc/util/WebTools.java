/*
 * Turns an IOException from a web-service call into a message for users, naming the service and
 * explaining known HTTP error codes.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;

import java.io.IOException;

import org.slf4j.Logger;

public final class WebTools {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "WebTools");
  
  private WebTools() {
  }

  public static String parseIOExceptionMessages(IOException e, String webServiceName) {
    // isolates IOException cases by the HTTP response code in the message
    String message = e.getMessage();
    // The full exception is logged at info level together with the service name.
    LOGGER.info("web service name: " + webServiceName, e);

    if (message.startsWith("Server returned HTTP response code: ")) {
      // message looks like:
      // out="Server returned HTTP response code: 403 for URL:..."

      int id = Integer.parseInt(message.substring(36, 39));
      // The prefix is 36 characters long, so characters 36 to 38 hold the status code: "...code:
      // 403 for URL:..." gives 403 and the refusal message.
      switch (id) {
        case 400:
          return "The " + webServiceName + " web-service reported Bad Request.";
        case 403:
          return "The " + webServiceName + " web-service refuses the fulfill the request.";
        case 401:
          return "The " + webServiceName + " web-service requires authorization.";
        case 410:
          return "The " + webServiceName + " web-service is no longer available.";
        case 404:
          return "The " + webServiceName + " web-service is out of order.";
        case 414:
          return "The " + webServiceName + " web-service can not handle sequences of this length.";
        case 502:
          return "The " + webServiceName + " web-service could not handle request";
        // Codes without a case, such as 500, fall through to the generic advice.
        default:
          // fall back to general instructions below
          break;
      }
    }
    // The generic advice is followed by the platform line separator and then the original
    // exception message.
    return "Check internet connection and retry." + Platform.getLineSeparator() + message;

  }

}
