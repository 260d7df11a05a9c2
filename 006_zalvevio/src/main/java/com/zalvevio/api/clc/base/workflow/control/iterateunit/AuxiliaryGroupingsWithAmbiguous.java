/*
 * Adds a collection of ambiguous column names to auxiliary groupings.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Collection;

public interface AuxiliaryGroupingsWithAmbiguous extends AuxiliaryGroupings {

	Collection<String> getAmbiguousColumnNames();

}
