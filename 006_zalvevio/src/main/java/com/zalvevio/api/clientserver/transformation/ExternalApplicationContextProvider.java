package com.zalvevio.api.clientserver.transformation;

/**
 * Externalization of knowledge about the context an {@link InstalledTemplateCommand} is being run in.
 */
public interface ExternalApplicationContextProvider {

    /**
     * Enum defining the runtime context that the external app is being executed in.
     */
    enum ExtAppExecutionContext {
        /**
         * The external app is being executed by a {@link com.zalvevio.api.config.extensions.CommandHandler} on the CLC server.
         */
        CLC_SERVER_DIRECT,
        /**
         * The external app is being executed remotely. E.g. in VCRC it might be running on a remote grid node.
         */
        REMOTE
    }
    /**
     * @return the runtime context that the external app is being executed in.
     */
    ExtAppExecutionContext getExecutionContext();

}
