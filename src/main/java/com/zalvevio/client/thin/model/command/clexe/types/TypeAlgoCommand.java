/*
 * A user command-line argument that holds a reference to default parameters for a post-processing
 * command, plus a map from user argument ids to that command's algorithm parameter ids. Unlike the
 * other argument subtypes here, its constructors never call setArgumentType, so the inherited
 * argument type stays unset until a caller sets it. Both fields can be replaced through the
 * two-argument constructor or the setters.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TypeAlgoCommand extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private ServerCommandReference postProcessCommandDefaultParameters;
    /**
     * Starts as an empty HashMap, so the getter returns a usable map on a default-constructed
     * instance. The two-argument constructor and the setter store the caller's map reference as
     * given, so later changes the caller makes to that map show through here.
     */
    private Map<String, String> userArgIdToPostProcessAlgoParamIdMap = new HashMap<>();

    public TypeAlgoCommand() {
    }

    public TypeAlgoCommand(Map<String,String> userArgIdToPostProcessAlgoParamIdMap, ServerCommandReference postProcessCommandDefaultParameters) {
        this.userArgIdToPostProcessAlgoParamIdMap = userArgIdToPostProcessAlgoParamIdMap;
        this.postProcessCommandDefaultParameters = postProcessCommandDefaultParameters;
    }

    public ServerCommandReference getPostProcessCommandDefaultParameters() {
        return postProcessCommandDefaultParameters;
    }

    public Map<String, String> getUserArgIdToPostProcessAlgoParamIdMap() {
        return userArgIdToPostProcessAlgoParamIdMap;
    }

    public void setPostProcessCommandDefaultParameters(ServerCommandReference postProcessCommandDefaultParameters) {
        this.postProcessCommandDefaultParameters = postProcessCommandDefaultParameters;
    }

    public void setUserArgIdToPostProcessAlgoParamIdMap(Map<String, String> userArgIdToPostProcessAlgoParamIdMap) {
        this.userArgIdToPostProcessAlgoParamIdMap = userArgIdToPostProcessAlgoParamIdMap;
    }
}
