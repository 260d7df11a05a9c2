/*
 * The two places metadata can come from: a file or embedded text.
 */
package com.zalvevio.api.clc.base.workflow.metadata.importer;

public enum ImportableMetadataSourceType
{
	FILE,
	EMBEDDED
}
