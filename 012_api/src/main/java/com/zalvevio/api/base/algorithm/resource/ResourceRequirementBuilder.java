/*
 * Collects thread, exclusivity and streaming settings through chained setters and turns them into
 * a ResourceRequirement in build(), which fills in streaming defaults and rejects settings that
 * are incomplete.
 */
package com.zalvevio.api.base.algorithm.resource;

public final class ResourceRequirementBuilder {

    private ResourceRequest threads;
    /**
     * Boxed so build() can tell whether setExclusive was ever called; null means unset.
     */
    private Boolean exclusive;
    private boolean streamingStyle = false;

    public ResourceRequirementBuilder setThreads(int minThreads, int maxThreads) {
        this.threads = new RangeResourceRequest(minThreads, maxThreads);
        return this;
    }

    public ResourceRequirementBuilder setThreads(int requiredThreads) {
        this.threads = new FixedSizeResourceRequest(requiredThreads);
        return this;
    }

    public ResourceRequirementBuilder setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
        return this;
    }

    public ResourceRequirementBuilder setStreamingStyle(boolean streamingStyle) {
        this.streamingStyle = streamingStyle;
        return this;
    }


    //TOOD: Validate min & max
    public ResourceRequirement build() {
        // A streaming builder whose exclusivity was never set becomes non-exclusive with a fixed
        // request of one thread, replacing any threads set earlier.
        if (streamingStyle && exclusive == null) {
            exclusive = false;
            threads = new FixedSizeResourceRequest(1);
        }
        if (exclusive == null) {
            throw new IllegalArgumentException("setExclusive(..) must be called before calling build");
        }
        // Exclusive requirements may keep threads null, since
        // ResourceRequirement.getMinimumNumberOfThreads returns -1 for them without reading the
        // thread request.
        if (threads == null && !exclusive) {
            throw new IllegalArgumentException("Number of threads must be set before calling build");
        }
        return new ResourceRequirement(threads, exclusive, streamingStyle);
    }
}
