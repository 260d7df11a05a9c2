package com.zalvevio.genomics.base.gis.refine.impl;

/**
 * Joins strings with a separator between each two of them.
 */
class StringsBuilder {
    private final String separator;
    private final StringBuilder builder = new StringBuilder();
    private boolean empty = true;

    StringsBuilder(String separator) {
        this.separator = separator;
    }

    StringsBuilder append(String string) {
        if (!empty) {
            builder.append(separator);
        }
        builder.append(string);
        empty = false;
        return this;
    }

    /**
     * @return the strings appended so far, joined by the separator
     */
    String done() {
        return builder.toString();
    }
}
