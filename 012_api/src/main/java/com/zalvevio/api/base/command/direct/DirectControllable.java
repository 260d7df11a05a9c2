/*
 * Default callbacks that ignore progress and status and never ask to stop.
 */
package com.zalvevio.api.base.command.direct;

public class DirectControllable {
    public void onProgress(Integer completePercentage) {}
    public void onStatusDescription(String statusDescription) {}
    public Boolean getShouldStop() {return false;}
}
