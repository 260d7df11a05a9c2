package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Optional role metadata for a key. With both default implementations, a role that is set is
 * dropped and getRole returns null.
 */
public interface KeyHavingRole {
    
    /**
     * Override this method in order to define extra, non mandatory metadata which is only relevant in a particular context.
     * The default implementation ignores the value.
     */
    public default void setRole(String roleDescription) {
    }

    
    /**
     * Use this method to get the role (or usage). The default implementation returns null.
     */
    public default String getRole() {
        return null;
    }
    
}
