package com.zalvevio.api.base.misc;

/**
 * An object that holds resources (files, threads, memory) that are released by cleanup.
 */
public interface Cleanupable {

	void cleanup();

}
