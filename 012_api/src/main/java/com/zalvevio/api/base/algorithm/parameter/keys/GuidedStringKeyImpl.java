/*
 * Holds read-only copies of the builder's guide lists on top of the string key behaviour.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Key for searchfield with guides configuration.
 */
final class GuidedStringKeyImpl extends AbstractStringKey implements GuidedStringKey {
    private final List<SearchGuide> guides;
    private final List<SearchGuide> guidesInWorkflow;

    GuidedStringKeyImpl(GuidedStringKeyBuilder builder) {
        super(builder);
        // Copying before wrapping keeps later builder changes, such as setGuides, out of the built
        // key.
        guides = Collections.unmodifiableList(new ArrayList<SearchGuide>(builder.guides));
        List<SearchGuide> inWorkflow = builder.guidesInWorkflow;
        // With no workflow-specific list set, the workflow guides are the very same list object as
        // the general guides.
        if (inWorkflow != null) {
            guidesInWorkflow = Collections.unmodifiableList(new ArrayList<SearchGuide>(inWorkflow));
        } else guidesInWorkflow = guides;

    }

    @Override
    public List<SearchGuide> getGuides() {
        return guides;
    }

    @Override
    public List<SearchGuide> getGuidesInWorkflow() {
        return guidesInWorkflow;
    }
}
