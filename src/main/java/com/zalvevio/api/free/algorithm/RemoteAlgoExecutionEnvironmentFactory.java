package com.zalvevio.api.free.algorithm;

/**
 * Makes the environments in which actions run their algos elsewhere, for instance on a server.
 * Added with {@link RemoteAlgoExecutionEnvironmentFactoryManager#addFactory(RemoteAlgoExecutionEnvironmentFactory)}.
 */
public interface RemoteAlgoExecutionEnvironmentFactory {

    /**
     * @param actionKey the key of the action
     * @param clientServerCompatibilityVersion the version the remote side must be compatible with
     * @param stepProvider gives the wizard steps of the action
     * @return the environment for the action, or null when this factory has none for it
     */
    AlgoExecutionEnvironment getRemoteAlgoExecutionEnvironment(String actionKey, double clientServerCompatibilityVersion,
            AlgoExecutionEnvironment.StepProvider stepProvider);
}
