package com.zalvevio.progene.base.workflow.control.execution;

/**
 * A dependency-pair is a connection from an outgoing port by one vertex,
 * to an incoming port of another vertex.
 */
class DependencyPair {

    private final DownstreamDependency downstream;
    private final UpstreamDependency upstream;

    /**
     * Both sides are stored as given. toString prints upstream first, following data-flow
     * direction.
     */
    public DependencyPair(final DownstreamDependency downstream, final UpstreamDependency upstream) {
        this.downstream = downstream;
        this.upstream = upstream;
    }

    public UpstreamDependency getUpstream() {
        return upstream;
    }
    public DownstreamDependency getDownstream() {
        return downstream;
    }
    
    @Override
    public String toString() {
        return upstream + " -> " + downstream;
    }
}
