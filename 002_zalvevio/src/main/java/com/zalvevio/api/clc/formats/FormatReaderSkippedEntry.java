/*
 * Records one skipped input line (its text, line number, source and up to two reason parts) and
 * renders it as a one-line message. The nested class carries the same two reason parts as a
 * checked exception.
 */
package com.zalvevio.api.clc.formats;

public class FormatReaderSkippedEntry {

    public final String text;
    public final int line;
    public final String source;
    public final String reason1;
    public final String reason2;

    public FormatReaderSkippedEntry(String text, int line, String source, String reason1, String reason2) {
        this.text = text;
        this.line = line;
        this.source = source;
        this.reason1 = reason1;
        this.reason2 = reason2;
    }

    @Override
    public String toString() {
        // The reasons are joined with no separator, so any spacing must be in the strings
        // themselves; a null reason2 is left out.
        if (reason2 != null) {
            return "Skipped line " + this.line + " of " + this.source + ": " + this.reason1 + this.reason2;
        }
        return "Skipped line " + this.line + " of " + this.source + ": " + this.reason1;
    }

    @SuppressWarnings("serial")
    public static class FormatReaderSkippedEntryException extends Exception {
        public String reason1;
        public String reason2;

        public FormatReaderSkippedEntryException(String reason1, String reason2) {
            super(reason1 + reason2);
            this.reason1 = reason1;
            this.reason2 = reason2;
        }
    }

}
