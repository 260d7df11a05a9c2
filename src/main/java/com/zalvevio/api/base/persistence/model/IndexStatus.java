package com.zalvevio.api.base.persistence.model;

/**
 * The state of the search index of a persistence model.
 */
public enum IndexStatus {
	RUNNING,
	FINISHED,
	ABORTED
}
