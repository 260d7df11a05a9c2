package com.zalvevio.base.algo.gis.imports.feature.bed;

/**
 * Thrown if a BED line could not be parsed
 */
public class InvalidBedLineException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the static helpers in BedLineParser can throw it. BedParser catches it per
     * line and skips that line.
     */
    public InvalidBedLineException(String message) {
        super(message);
    }
}
