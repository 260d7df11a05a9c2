package com.zalvevio.grid.agent;

/**
 * Settings of the grid agent kept between server starts (written with XMLEncoder): the first port
 * to try when launching the agent.
 */
public class GridAgentConfiguration {

    private int agentPortRangeStart = 7700;

    public GridAgentConfiguration() {
    }

    public int getAgentPortRangeStart() {
        return agentPortRangeStart;
    }

    public void setAgentPortRangeStart(int agentPortRangeStart) {
        this.agentPortRangeStart = agentPortRangeStart;
    }
}
