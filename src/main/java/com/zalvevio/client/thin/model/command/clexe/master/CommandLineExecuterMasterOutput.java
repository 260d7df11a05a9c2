/*
 * Extends MasterCommandOutput with one string-to-string map that starts as an empty HashMap. The
 * getter returns it by reference, so callers fill it in place, and the setter may replace it or
 * set it to null.
 */
package com.zalvevio.client.thin.model.command.clexe.master;

import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommandLineExecuterMasterOutput extends MasterCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> resultProcessIdUserArgIdMap = new HashMap<>();

    public CommandLineExecuterMasterOutput() {
    }

    public Map<String, String> getResultProcessIdUserArgIdMap() {
        return resultProcessIdUserArgIdMap;
    }

    public void setResultProcessIdUserArgIdMap(Map<String, String> resultProcessIdUserArgIdMap) {
        this.resultProcessIdUserArgIdMap = resultProcessIdUserArgIdMap;
    }
}
