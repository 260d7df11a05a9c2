/*
 * Result of AutoImportFiltering.selectSupportedImporters: the supported importers in candidate
 * order and the rejected ones, each with its message and reason type; both collections are stored
 * as passed.
 */
package com.zalvevio.api.clc.base.workflow.control.input;

import java.util.Collection;
import java.util.List;

public class AutoImportersSelection<T extends AutoImportFiltering.AutoImporter> {

    private final List<T> supportedImporters;
    private final Collection<DisallowedImporter<T>> disallowedImporters;

    public AutoImportersSelection(List<T> supportedImporters, Collection<DisallowedImporter<T>> disallowedImporters) {
        this.supportedImporters = supportedImporters;
        this.disallowedImporters = disallowedImporters;
    }

    public List<T> getSupportedImporters() {
        return supportedImporters;
    }

    public Collection<DisallowedImporter<T>> getDisallowedImporters() {
        return disallowedImporters;
    }

    /**
     * One rejected importer together with the message built for it and the check that rejected it.
     */
    public static class DisallowedImporter<T extends AutoImportFiltering.AutoImporter> {

        private final T importer;
        private final String description;
        private final DisallowedReasonType reasonType;

        public DisallowedImporter(T importer, String description, DisallowedReasonType reasonType) {
            this.importer = importer;
            this.description = description;
            this.reasonType = reasonType;
        }

        public T getImporter() {
            return importer;
        }

        public String getDescription() {
            return description;
        }

        public DisallowedReasonType getReasonType() {
            return reasonType;
        }
    }

    /**
     * Set by AutoImportFiltering: type mismatch for an importer not named by an active restriction
     * list, type mismatch for one that is, and types that fit but a restriction that excludes the
     * importer.
     */
    public enum DisallowedReasonType {
        CHANNEL_TYPE_MISMATCH,
        CHANNEL_TYPE_MISMATCH_PRECONFIGURED,
        NOT_ALLOWED_IN_PRECONFIGURE,
    }
}
