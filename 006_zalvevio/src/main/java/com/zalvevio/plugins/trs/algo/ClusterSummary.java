package com.zalvevio.plugins.trs.algo;

/**
 *
 * cluster information
 * 
 */
public class ClusterSummary {

    private final String name;
    private final int readsTotal;
    private final int readsInAmplicon;
    private final long basesTotal;
    private final long basesInAmplicon;

    /**
     * Package-private. The two int counts and the two long counts come in the order total then
     * in-amplicon, and neither pair is checked, so swapping them compiles silently.
     */
    ClusterSummary(String name, int readsInTotal, int readsInAmplicon, long basesInTotal, long basesInAmplicon) {
        this.name = name;
        this.readsTotal = readsInTotal;
        this.readsInAmplicon = readsInAmplicon;
        this.basesTotal = basesInTotal;
        this.basesInAmplicon = basesInAmplicon;
    }

    /**
     * 
     * @return name of cluster
     */
    public String name() {
        return name;
    }

    /**
     * 
     * @return number of reads in cluster (combined)
     */
    public int getReadsInTotal() {
        return readsTotal;
    }

    /**
     * 
     * @return number of reads in cluster for the amplicon
     */
    public int getReadsInAmplicon() {
        return readsInAmplicon;
    }

    /**
     * 
     * @return number of bases in cluster (combined)
     */
    public long getBasesInTotal() {
        return basesTotal;
    }

    /**
     * 
     * @return number of bases in cluster for the amplicon
     */
    public long getBasesInAmplicon() {
        return basesInAmplicon;
    }
}
