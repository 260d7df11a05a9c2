/*
 * Lets a caller hand an ActivityPhaseHelper to the implementing object.
 */
package com.zalvevio.process;

public interface ActivityPhaseHelperUser {

    public void setActivityPhaseHelper(ActivityPhaseHelper helper);
}
