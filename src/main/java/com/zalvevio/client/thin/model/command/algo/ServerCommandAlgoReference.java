/*
 * Adds two algorithm-specific flags to a command reference: hidden from command line tools, and
 * takes no input.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class ServerCommandAlgoReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags default to false.
     */
    private boolean hideAlgoFromCommandLineTools;
    private boolean noInputAlgo;

    public ServerCommandAlgoReference() {
    }

    public boolean isHideAlgoFromCommandLineTools() {
        return hideAlgoFromCommandLineTools;
    }

    public boolean isNoInputAlgo() {
        return noInputAlgo;
    }

    public void setHideAlgoFromCommandLineTools(boolean hideAlgoFromCommandLineTools) {
        this.hideAlgoFromCommandLineTools = hideAlgoFromCommandLineTools;
    }

    public void setNoInputAlgo(boolean noInputAlgo) {
        this.noInputAlgo = noInputAlgo;
    }
}
