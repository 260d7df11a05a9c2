/*
 * Checked exception the exporter throws for input it cannot write, such as repeated IDs or
 * sequence-ID characters above 0xFF.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

/**
 * Exception used in {@link Gff3Exporter}
 *
 */
public class Gff3ExporterException extends Exception {

    private static final long serialVersionUID = 1L;

    public Gff3ExporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public Gff3ExporterException(String message) {
        super(message);
    }
}
