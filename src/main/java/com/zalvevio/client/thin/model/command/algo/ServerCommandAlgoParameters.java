/*
 * Extends the base command parameters with named algorithm parameter beans, output destinations,
 * input channels, and two flags.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerCommandAlgoParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by string; starts empty.
     */
    private Map<String, AlgoParameterBean> algoBeanParameters = new HashMap<String, AlgoParameterBean>();

    private List<ServerAlgoDestination> serverAlgoDestinations = new ArrayList<>();
    /**
     * Raw list at the field, but the setter accepts only List<ServerAlgoChannelInput>.
     */
    private List serverAlgoInputChannels = new ArrayList();
    private boolean logAlways;
    private boolean useGroupedOutput;

    public ServerCommandAlgoParameters() {
    }

    /**
     * Hands out the internal map typed for the caller's chosen bean subtype. Going through
     * Map<String, ?> allows the unchecked cast, and nothing is checked when it happens. A wrong B
     * only fails, with ClassCastException, when a value is read as B.
     */
    @SuppressWarnings("unchecked")
    public <B extends AlgoParameterBean> Map<String, B> getAlgoBeanParameters() {
        return (Map<String, B>) (Map<String, ?>) algoBeanParameters;
    }

    public List<ServerAlgoDestination> getServerAlgoDestinations() {
        return serverAlgoDestinations;
    }

    public List getServerAlgoInputChannels() {
        return serverAlgoInputChannels;
    }

    public boolean isLogAlways() {
        return logAlways;
    }

    public boolean isUseGroupedOutput() {
        return useGroupedOutput;
    }

    /**
     * Copies the given map into a new HashMap, so later changes to the argument map do not reach
     * this object. A null argument throws NullPointerException from the HashMap constructor.
     */
    public void setAlgoBeanParameters(Map<String, ? extends AlgoParameterBean> algoBeanParameters) {
        this.algoBeanParameters = new HashMap<String, AlgoParameterBean>(algoBeanParameters);
    }

    public void setLogAlways(boolean logAlways) {
        this.logAlways = logAlways;
    }

    public void setServerAlgoDestinations(List<ServerAlgoDestination> serverAlgoDestinations) {
        this.serverAlgoDestinations = serverAlgoDestinations;
    }

    public void setServerAlgoInputChannels(List<ServerAlgoChannelInput> serverAlgoInputChannels) {
        this.serverAlgoInputChannels = serverAlgoInputChannels;
    }

    public void setUseGroupedOutput(boolean useGroupedOutput) {
        this.useGroupedOutput = useGroupedOutput;
    }
}
