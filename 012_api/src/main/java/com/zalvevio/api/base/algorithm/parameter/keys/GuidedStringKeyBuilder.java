/*
 * Collects the settings for a guided string key: the usual key settings, the guides, and an
 * optional separate guide list for workflows. done passes all of them to GuidedStringKeyImpl.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder class for searchfield with guides configuration.
 */
public class GuidedStringKeyBuilder extends AbstractKeyBuilder<String,GuidedStringKeyBuilder> {

    List<SearchGuide> guides;
    List<SearchGuide> guidesInWorkflow;

    public GuidedStringKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // The guides list starts empty and stays the same object, since setGuides replaces its
        // contents in place. guidesInWorkflow stays null unless set, which makes the built key
        // reuse the guides.
        this.guides = new ArrayList<SearchGuide>(0);
    }

    public GuidedStringKeyBuilder(GuidedStringKey copyKey) {
        super(copyKey, GuidedStringKeyImpl.class);
        // copy into a mutable list so that setGuides can replace the contents
        this.guides = new ArrayList<SearchGuide>(copyKey.getGuides());
    }

    public GuidedStringKey done() {
        return new GuidedStringKeyImpl(this);
    }

    public GuidedStringKeyBuilder setGuides(List<SearchGuide> guides) {
        this.guides.clear();
        this.guides.addAll(guides);
        return this;
    }

    public GuidedStringKeyBuilder setGuidesInWorkflow(List<SearchGuide> guidesInWorkflow) {
        // The list is copied, so later changes to the caller's list do not reach the builder.
        this.guidesInWorkflow = new ArrayList<SearchGuide>(guidesInWorkflow);
        return this;
    }

    public GuidedStringKeyBuilder defaultsTo(String... defaults) {
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }
}
