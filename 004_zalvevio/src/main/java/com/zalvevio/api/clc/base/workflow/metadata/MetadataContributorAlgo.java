/*
 * Lets an algorithm be given a source for metadata receivers.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public interface MetadataContributorAlgo {
	void setMetadataValueReceiverSource( MetadataValueReceiverSource source );
}
