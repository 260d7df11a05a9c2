package com.zalvevio.api.base.algorithm.parameter.keys;

/**
 * Key that identifies a workflow node. Keys that start workflow nodes should return {@code true} from the method {@link #unlockedByDefault()}. Keys that
 * don't start workflow nodes should return {@code false}.
 *
 */
public interface WorkflowKey {
    boolean unlockedByDefault();
}
