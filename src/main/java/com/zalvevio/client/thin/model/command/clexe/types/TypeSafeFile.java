/*
 * A user argument holding a list of clc url parameters, tagged TYPE_SAFE_FILE at construction.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TypeSafeFile extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Initialized empty so a fresh instance reports no entries rather than null; the getter
     * exposes the live list.
     */
    private List<ClcUrlParameter> clcUrlParameters = new ArrayList<>();

    public TypeSafeFile() {
        setArgumentType(UserArgumentType.TYPE_SAFE_FILE);
    }

    public List<ClcUrlParameter> getClcUrlParameters() {
        return clcUrlParameters;
    }

    public void setClcUrlParameters(List<ClcUrlParameter> clcUrlParameters) {
        this.clcUrlParameters = clcUrlParameters;
    }
}
