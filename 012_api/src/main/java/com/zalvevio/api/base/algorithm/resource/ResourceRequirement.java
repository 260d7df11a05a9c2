package com.zalvevio.api.base.algorithm.resource;

/**
 * Specifies the resource requirements for an algorithm.
 * 
 *
 */
public final class ResourceRequirement {

    /**
     * This is null for exclusive requirements built without threads, such as
     * createDefaultRequirement().
     */
    private ResourceRequest executionThreads;
    private boolean exclusive;
    private boolean streaming;

    public ResourceRequirement(ResourceRequest threads, boolean exclusive, boolean streaming) {
        this.executionThreads = threads;
        this.exclusive = exclusive;
        this.streaming = streaming;
    }
    
    /**
     * The request for threads for the execution pool. Specify 0 in case the algorithm
     * does not use the execution thread pool.
     */
    public ResourceRequest getExecutionsThreads() {
        // Can return null when the requirement is exclusive and no threads were set.
        return executionThreads;
    }
    
    /**
     * If true, then no other algorithm will be executed at the same time.
     * This can be used when an algorithm uses a large set of resources which are shared on the machine.
     * 
     * Remember to check that this is OK for users that run CLC and scripts at the same time.
     * 
     * In absence of this member, we can up oversubscribe resources.
     */
    public boolean isExclusive() {
        return exclusive;
    }
    
    /**
     * If true, the data is processed as it arrives, without having to store it
     */
    public boolean isStreaming() {
        return streaming;
    }

    
    /**
     * Legacy method intended to convert a {@link ResourceRequirement} into an integer value.
     * In the long term, this should be replaced with code that actually reasons about intervals [min, max].
     * @return The minimum number of threads or -1 if this is an exclusive resource requirement.
     */
    public int getMinimumNumberOfThreads() {
        // Exclusivity is tested first so a null thread request on an exclusive requirement is
        // never dereferenced. The -1 marks exclusive, not a thread count.
        if (exclusive) {
            return -1;
        } else {
            return executionThreads.getMinimum();
        }
    }
    
    /**
     * Constructs a default resource requirement based on the fact that isExclusive is true and data is fetched as a whole.
     */
    public static ResourceRequirement createDefaultRequirement() {
        // No threads are set; the builder allows this only because exclusive is true.
        final ResourceRequirement resourceRequirement = new ResourceRequirementBuilder().setExclusive(true).setStreamingStyle(false).build();
        return resourceRequirement;
    }

    @Override
    public String toString() {
        // The streaming flag is not part of this text.
        return "ResourceRequirement [executionThreads=" + executionThreads + ", exclusive=" + exclusive + "]";
    }
    
    
}
