/*
 * Holds a caption, a URL and an order for a link shown in the workflow guide, set only through the
 * nested Builder because the constructor is private. The forPanel and forKit shortcuts supply a
 * preset caption and the given URL, and they leave the order at its default.
 */
package com.zalvevio.api.clc.workflow.guide.link;

/**
 * A data object for information containing a caption and a URL,
 * intended to be displayed to users of the {@link WorkflowGuide}.
 *
 */
public class WorkflowGuideInformationLink {

    public static final String CAPTION_PANEL = "Panel description";

    public static final String CAPTION_KIT = "Kit description";

    public static final int DEFAULT_ORDER = 0;

    private final String caption;

    private final String url;

    private final int order;

    private WorkflowGuideInformationLink(String caption, String url, int order) {
        this.caption = caption;
        this.url = url;
        this.order = order;
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        // For a link with caption "Kit description" and URL "u", the result is "Kit description:
        // u".
        return caption + ": " + url;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static WorkflowGuideInformationLink forPanel(String url) {
        return begin()
        .caption(CAPTION_PANEL)
        .url(url)
        .finish();
    }

    public static WorkflowGuideInformationLink forKit(String url) {
        return begin()
        .caption(CAPTION_KIT)
        .url(url)
        .finish();
    }

    public static class Builder {

        /**
         * The caption starts as the panel caption, so a builder given only a URL yields a panel
         * link.
         */
        private String caption = CAPTION_PANEL;

        private String url;

        /**
         * The order stays 0 unless order(int) is called.
         */
        private int order = DEFAULT_ORDER;

        public Builder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public WorkflowGuideInformationLink finish() {
            // Only the URL is checked here: a null caption passed to caption(...) still builds.
            if (url == null) {
                throw new IllegalStateException("The URL has not been set");
            }
            return new WorkflowGuideInformationLink(caption, url, order);
        }
    }
}
