/*
 * Base for format-specific immune reference FASTA readers. It opens the file, runs FastaReader
 * over it into a format-specific ImmuneSequenceConsumer, and exposes that consumer's sequence
 * lists by receptor type. The factory picks the IMGT or IMSEQ subclass from the parameter's file
 * format. Callers construct through the factory, call parse, read lists by type and then close,
 * which closes the reader and cleans up the consumer.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

abstract class ImmuneFastaReader implements Closeable {

    final ImmuneSequenceConsumer consumer;
    private final Reader reader;
    private final long totalSizeFile;

    ImmuneFastaReader(File file, ImmuneSequenceConsumer consumer) throws IOException {
        this.consumer = consumer;
        this.reader = FileUtil.getBufferedReader(file);
        // The uncompressed length is passed to FastaReader as the total size for progress.
        this.totalSizeFile = FileUtil.getUncompressedLength(file);
    }

    void parse(Activity progressMeasurer) throws IOException, ParseException, InterruptedException {
        FastaReader.parse(reader, null, consumer, progressMeasurer, totalSizeFile);
    }

    NucleotideSequenceList getSequenceList(ReceptorType type) {
        NucleotideSequenceList sequenceList = consumer.getSequenceList(type);
        return sequenceList;
    }

    @Override
    public final void close() throws IOException {
        reader.close();
        consumer.cleanup();
    }

    static class ImmuneFastaReaderFactory {

        private ImmuneFastaReaderFactory() {
        }

        /**
         * Any format other than IMGT or IMSEQ throws IllegalArgumentException;
         * checkFileValidityOnly is passed through unchanged.
         */
        static ImmuneFastaReader get(ImportImmuneReferenceParameters param, boolean checkFileValidityOnly) throws IOException {
            ImportImmuneReferenceParameters.FileFormat format = param.fileFormat.get();
            switch (format) {
                case IMGT:
                    return new ImgtFastaReader(param, checkFileValidityOnly);
                case IMSEQ:
                    return new ImseqFastaReader(param, checkFileValidityOnly);
                default:
                    throw new IllegalArgumentException("Unexpected file format " + format);
            }
        }
    }

    /**
     * Unchecked, so consumer callbacks such as parseSpecies can throw it without declaring it.
     */
    static class ImmuneParseException extends RuntimeException {

        private static final long serialVersionUID = 1;

        public ImmuneParseException() {
            super();
        }

        public ImmuneParseException(String msg) {
            super(msg);
        }
    }
}
