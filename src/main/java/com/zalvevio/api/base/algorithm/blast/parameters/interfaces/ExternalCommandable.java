package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import java.util.TreeMap;

/**
 * Parameters that can be sent to a remote blast service, as names and values.
 */
public interface ExternalCommandable {

    TreeMap<String, String> getExternalCommands();

}
