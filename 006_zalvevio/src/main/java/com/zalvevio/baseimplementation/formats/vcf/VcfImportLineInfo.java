/*
 * Immutable holder of a start position, an end position and a line number, all set once by the
 * constructor.
 */
package com.zalvevio.baseimplementation.formats.vcf;

public class VcfImportLineInfo {
    public final int startPosition;
    public final int endPosition;
    public final int lineNumber;

    public VcfImportLineInfo(int startPosition, int endPosition, int lineNumber) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.lineNumber = lineNumber;
    }
}
