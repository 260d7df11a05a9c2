/*
 * Reports whether a profile is active and which one it is.
 */
package com.zalvevio.framework.profiles.management;

public interface ProfileManager {

    public boolean hasActiveProfile();

    public ProfileInfo getActiveProfile();
}
