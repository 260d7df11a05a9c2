package com.zalvevio.baseimplementation.persistence;

import com.zalvevio.api.base.framework.ProgramInfo;

import java.io.File;

/**
 * Represents a version installed on the current machine.
 *
 */
public class InstalledVersion implements Comparable<InstalledVersion> {

    private final File directory;

    private final String productId;

    private final long version;

    /**
     * Versions are encoded as major * 100 + minor * 10 + point, so 452 stands for 4.5.2.
     */
    private static final long MAJOR_RELEASE_INCREMENT = 100L;

    public InstalledVersion(File directory, String productId, long version) {
        this.directory = directory;
        this.productId = productId;
        this.version = version;
    }

    public File getDirectory() {
        return directory;
    }

    public String getProductId() {
        return productId;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Returns the given version formatted as a String of format X.Y.Z based on the given value.
     * <p/>
     * Versions numbers are divided by 100 which would be the X format. The decimal remainder
     * is divided by 10 to get to the Y
     */
    public static String getFormattedVersion(long version) {
        StringBuilder sb = new StringBuilder();
        sb.append(version / MAJOR_RELEASE_INCREMENT);
        long minor = version % MAJOR_RELEASE_INCREMENT;
        long pointIncrement = 10L;
        // Example: 452 gives major 4 and remainder 52, which splits into 5 and 2, so "4.5.2".
        sb.append(".").append(minor / pointIncrement).append(".").append(minor % pointIncrement);

        return sb.toString();
    }

    public String getFormattedVersion() {
        return getFormattedVersion(version);
    }

    /**
     * Is this installed version a previous or the same version?
     */
    public boolean isPreviousOrSame() {
        return version <= ProgramInfo.getVersion();
    }

    /**
     * Is this installed version a previous installed version (not the same version)?
     */
    public boolean isPrevious() {
        return version < ProgramInfo.getVersion();
    }

    public boolean isMajorRelease() {
        long currentVersion = ProgramInfo.getVersion();
        long currentMajorVersion = currentVersion / MAJOR_RELEASE_INCREMENT;
        long majorVersion = version/ MAJOR_RELEASE_INCREMENT;
        // True only when the running program's major is strictly higher, e.g. installed 452
        // against a current 503.
        return currentMajorVersion > majorVersion;
    }

    public boolean isMinorRelease() {
        long currentVersion = ProgramInfo.getVersion();
        long currentMajorVersion = currentVersion / MAJOR_RELEASE_INCREMENT;
        long majorVersion = version/ MAJOR_RELEASE_INCREMENT;
        // Compares the major only, so a newer installed version with the same major also counts.
        return currentMajorVersion == majorVersion;
    }
    
    public boolean isMigrateWorkflows() {
        // True only for versions of the current major that are not newer than the running program.
        return isPreviousOrSame() && isMinorRelease();
    }

    public int hashCode() {
        // Identity is the version alone. Directory and product id are ignored, so two products
        // with the same version are equal, and compareTo agrees with this.
        return Long.hashCode(version);
    }

    public boolean equals(Object obj) {
        if (obj instanceof InstalledVersion) {
            return version == ((InstalledVersion) obj).getVersion();
        }
        return false;
    }

    public int compareTo(InstalledVersion o) {
        return Long.compare(version, o.version);
    }

    public String toString() {
        return productId + "." + Long.toString(version);
    }
}
