package com.zalvevio.baseimplementation.formats.vcf;

/**
 * Entry for a line to be sorted in a normal vcf line context
 */
public class LineEntry {
    public final String text;
    public final int position;
    /**
     * For a line at the current position, true places it before the already buffered lines and
     * false places it after them.
     */
    public final boolean prepend;

    public LineEntry(String text, int position, boolean prepend) {
        this.text = text;
        this.position = position;
        this.prepend = prepend;
    }
}
