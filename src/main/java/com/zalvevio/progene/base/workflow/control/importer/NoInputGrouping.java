package com.zalvevio.progene.base.workflow.control.importer;

/**
 * The grouping of files that are not grouped at all: all of them go to one importer.
 */
final class NoInputGrouping implements InputGrouping {

    static final NoInputGrouping INSTANCE = new NoInputGrouping();

    private NoInputGrouping() {
    }

    /**
     * Blank, so the importer element is named after its input alone.
     */
    @Override
    public String getImporterElementNameSuffix() {
        return "";
    }

    @Override
    public int hashCode() {
        return NoInputGrouping.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NoInputGrouping;
    }

    @Override
    public String toString() {
        return "No grouping";
    }
}
