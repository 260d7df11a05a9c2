/*
 * A string key that also carries search guides, with a separate list for use in workflows.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.List;

public interface GuidedStringKey extends Key<String> {
    List<SearchGuide> getGuides();
    List<SearchGuide> getGuidesInWorkflow();
}
