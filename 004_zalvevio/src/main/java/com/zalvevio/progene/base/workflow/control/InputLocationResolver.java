/*
 * Maps an input receiver to a location string: the stored location for empty-subworkflow
 * receivers, the identifier for input-element receivers, and for any other receiver a logged
 * message and null.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

class InputLocationResolver {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, InputLocationResolver.class);

	public static final String unknownName = null;

	public static String getInputLocation(InputReceiver q, LogHandler log) {
		if (q instanceof EmptySubWorkflowInputReceiver)
			return ((EmptySubWorkflowInputReceiver) q).getLocation();
		else if (q instanceof InputElementReceiver)
			return ((InputElementReceiver) q).getIdentifier();
		else {
			log.log(logger, "Unexpected input-receiver " + q.getDescription());
			return unknownName;
		}
	}
}
