/*
 * Summary of one read mapping: names and ids for its container, mapping and reference, the
 * reference length, and a consensus length that may be null because it is boxed.
 */
package com.zalvevio.api.genomics.base.algo.mappingreport;

public interface SingletonReadMappingSummary extends ReadMappingSummary
{
    String getContainerId();

    String getContainerName();

    String getMappingName();

    String getReferenceName();

    String getReferenceDescription();

    String getReferenceLatinName();

    int getReferenceLength();

    Integer getConsensusLength();
}
