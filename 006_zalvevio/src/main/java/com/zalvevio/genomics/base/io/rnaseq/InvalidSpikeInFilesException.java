package com.zalvevio.genomics.base.io.rnaseq;

/**
 * Indicates the input spike-in files were invalid.
 *
 */
final class InvalidSpikeInFilesException extends Exception {

    private static final long serialVersionUID = 3501252229882204938L;

    /**
     * This is a checked exception, so every caller must handle it, as the import algorithm does by
     * wrapping it in an AlgoWarningException.
     */
    public InvalidSpikeInFilesException(String message) {
        super(message);
    }
}
