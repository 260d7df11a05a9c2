package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that holds a password. Its value is not written to the history.
 */
public interface PasswordKey extends Key<String> {
}
