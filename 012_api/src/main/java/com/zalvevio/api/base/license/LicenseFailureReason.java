package com.zalvevio.api.base.license;

/**
 * Means for describing what the problem is when a license operation fails.
 */
public enum LicenseFailureReason {
    /**
     * Indicates that the license server did not find the feature specified.
     */
    NOT_FOUND,

    /**
     * Indicates that all available licenses are used.
     */
    NONE_AVAILABLE,

    /**
     * Indicates that the wrong versions were specified in the request.
     */
    UNMATCHED_VERSION,

    /**
     * Indicates that the license server is up, but refuses to grant the
     * request.
     */
    REJECTED,

    /**
     * Indicates an internal error when communicating with the license manager,
     * that is, a system call being unavailable etc. This error typically means
     * an error prior to the actual checkout of the license.
     */
    INTERNAL_ERROR;
}
