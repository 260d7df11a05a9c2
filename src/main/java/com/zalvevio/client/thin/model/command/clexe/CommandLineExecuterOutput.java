/*
 * Extends ServerCommandOutput with a raw map of output files that starts empty; its key and value
 * types are not fixed here, so readers must cast.
 */
package com.zalvevio.client.thin.model.command.clexe;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommandLineExecuterOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map outputFiles = new HashMap();

    public CommandLineExecuterOutput() {
    }

    public Map getOutputFiles() {
        return outputFiles;
    }

    public void setOutputFiles(Map outputFiles) {
        this.outputFiles = outputFiles;
    }
}
