package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import java.util.List;

/**
 * Parameters that can be given to a local blast program as command line arguments.
 */
public interface Commandable {

    List<String> getCommands();

}
