package com.zalvevio.api.clc.workflow.outputdirectory;

import java.util.Collection;

/**
 * Decides which file keys of an algorithm are placed in an output directory. Register instances of implementing
 * classes with {@link AlgoWithOutputDirectoryRegistry} to get them invoked.
 */
public interface AlgoWithOutputDirectoryRegistrant {
    /**
     * Tells whether the given algorithm will be handled by this {@code Registrant}.
     *
     * @param algorithmName the name of the algorithm in question
     * @return {@code true} if it can be handled, {@code false} if not
     */
    boolean supports(String algorithmName);

    /**
     * Retrieves the subset of the given {@code fileKeys} which are handled by the given algorithm ({@code
     * algorithmName}) and will place them in an output directory for the algorithm in the workflow, instead of as
     * direct children of the workflow.
     *
     * @param algorithmName the algorithm to which this applies
     * @param fileKeys      all the ones to be considered
     * @return the ones, as a subset or equal to the given {@code fileKeys}, to handle
     */
    Collection<String> getOutputDirectoryFileKeys(String algorithmName, Collection<String> fileKeys);
}
