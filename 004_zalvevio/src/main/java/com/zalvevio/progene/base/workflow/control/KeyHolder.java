package com.zalvevio.progene.base.workflow.control;

/**
 * Holds a single string key.
 */
public class KeyHolder {
    
    /**
     * Set once at construction and may be null.
     */
    private final String key;

    public KeyHolder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
