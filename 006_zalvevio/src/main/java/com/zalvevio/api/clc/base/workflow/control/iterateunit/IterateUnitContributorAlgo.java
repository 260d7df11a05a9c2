/*
 * Lets an algorithm be given the source of its iterate unit receiver.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public interface IterateUnitContributorAlgo {

	void setIterateMetadataValueReceiverSource(IterateUnitReceiverSource iterateMetadataValueReceiverSource);

}
