/*
 * Provider with a caption, a description that defaults to that caption, and a sort order.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public interface RnaSeqReadMapperRegistrant extends RnaSeqReadMapperProvider {

	String getCaption();

	default String getDescription() {
		return getCaption();
	}
	
	int getOrder();

}
