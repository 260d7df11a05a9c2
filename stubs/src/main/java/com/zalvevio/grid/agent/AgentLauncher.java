// Stand-in for the launcher of the grid agent: no grid agent is available. It stands for
// com.zalvevio.grid.agent.AgentLauncher, which starts the separate grid-agent program (a JVM that
// talks to the DRMAA library of a grid system) on a free port and hands out its IGridService. That
// program is not part of this tree, so the stand-in starts nothing: launch and getService throw
// AgentFatalException, the exception its caller GridAgentFacade lets through to the grid commands.
package com.zalvevio.grid.agent;

import com.zalvevio.grid.service.IGridService;

import java.io.IOException;

public class AgentLauncher {

    private static final String NOT_AVAILABLE =
            "No grid agent is available: the grid agent program is not part of this installation.";

    private final int agentPort;

    private String logDirectory;

    private String vmOptions;

    /**
     * @param agentPortRangeStart the first port to try for the agent
     */
    public AgentLauncher(int agentPortRangeStart) {
        this.agentPort = agentPortRangeStart;
    }

    /**
     * The folder the agent writes its log into.
     */
    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    /**
     * The options of the agent's JVM, e.g. "-Xmx512m".
     */
    public void setVmOptions(String vmOptions) {
        this.vmOptions = vmOptions;
    }

    /**
     * Starts the agent. The stand-in has none to start.
     */
    public void launch() throws IOException, InterruptedException, AgentFatalException {
        throw new AgentFatalException(NOT_AVAILABLE);
    }

    /**
     * The port the agent listens on; no agent is started, so the first port of the range.
     */
    public int getAgentPort() {
        return agentPort;
    }

    /**
     * The service of the launched agent. The stand-in has none.
     */
    public IGridService getService() throws AgentFatalException {
        throw new AgentFatalException(NOT_AVAILABLE);
    }
}
