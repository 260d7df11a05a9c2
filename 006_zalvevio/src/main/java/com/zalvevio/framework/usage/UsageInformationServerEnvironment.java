/*
 * Carries the telemetry host plus two timing values in seconds, which the sender passes to
 * scheduleAtFixedRate as the initial delay and the period. Fields are final and instances come
 * only from create.
 */
package com.zalvevio.framework.usage;

import com.zalvevio.framework.network.WebServerEnvironment;

class UsageInformationServerEnvironment extends WebServerEnvironment {
    
    private final int secondsBeforeFirstSend;
    private final int secondsBetweenSends;
    
    /**
     * Hostname storage is left to the WebServerEnvironment constructor.
     */
    private UsageInformationServerEnvironment(String hostName, int secondsBeforeFirstSend, int secondsBetweenSends) {
        super(hostName);
        this.secondsBeforeFirstSend = secondsBeforeFirstSend;
        this.secondsBetweenSends = secondsBetweenSends;
    }
    
    public static UsageInformationServerEnvironment create(String hostName, int secondsBeforeFirstSend, int secondsBetweenSends) {
        return new UsageInformationServerEnvironment(hostName, secondsBeforeFirstSend, secondsBetweenSends);
    }
    
    public int getSecondsBeforeFirstSend() {
        return this.secondsBeforeFirstSend;
    }
    
    public int getSecondsBetweenSends() {
        return this.secondsBetweenSends;
    }
}
