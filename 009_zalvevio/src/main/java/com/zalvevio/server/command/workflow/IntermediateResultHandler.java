package com.zalvevio.server.command.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

/**
 * Specifies a class which can take an intermediate result
 */
public interface IntermediateResultHandler {

    /**
     * Adds an intermediate output object and returns a
     * UrlParameter corresponding to it
     *
     * @param output The intermediate output object to add
     * @return a UrlParameter referencing the intermediate result
     */
    public ClcUrlParameter addIntermediateResult(final ClcObject output);

}
