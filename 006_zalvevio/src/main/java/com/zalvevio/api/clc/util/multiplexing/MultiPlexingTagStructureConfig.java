/*
 * Gives read-only access to an ordered list of tag linkers.
 */
package com.zalvevio.api.clc.util.multiplexing;

import java.util.List;

public interface MultiPlexingTagStructureConfig {

	List<? extends MultiPlexingByTagLinker> getLinkers();

}
