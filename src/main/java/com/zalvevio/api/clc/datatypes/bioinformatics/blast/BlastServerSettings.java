package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

/**
 * Where remote BLAST searches are sent and how hard the server may be used: how many requests
 * may run at once and the longest delay between requests, in milliseconds.
 */
public class BlastServerSettings {

    private final String serverUrl;
    private final int numberOfConcurrentRequests;
    private final long maxDelayBetweenRequests;

    public BlastServerSettings(String serverUrl, int numberOfConcurrentRequests, long maxDelayBetweenRequests) {
        this.serverUrl = serverUrl;
        this.numberOfConcurrentRequests = numberOfConcurrentRequests;
        this.maxDelayBetweenRequests = maxDelayBetweenRequests;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getNumberOfConcurrentRequests() {
        return numberOfConcurrentRequests;
    }

    public long getMaxDelayBetweenRequests() {
        return maxDelayBetweenRequests;
    }
}
