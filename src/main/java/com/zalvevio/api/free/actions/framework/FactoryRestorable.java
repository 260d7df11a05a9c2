package com.zalvevio.api.free.actions.framework;

/**
 * An object, such as a wizard step, whose settings can be put back to their defaults.
 */
public interface FactoryRestorable {

    /**
     * Puts the settings back to their defaults.
     */
    public void restoreToFactory();
}
