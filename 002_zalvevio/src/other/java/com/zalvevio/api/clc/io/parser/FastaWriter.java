/*
 * Writes sequences in FASTA format. Each sequence gets a '>' header line built from the chosen
 * header type, optionally followed by its description, and then its symbols in lines of at most 60
 * characters. The public overloads all lead into the six-argument writeFasta, which iterates the
 * sequences, polls the optional activity for stop requests and progress, and hands each record to
 * the header-and-symbols writer. The output stream is wrapped in a buffered writer that is never
 * closed.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.slf4j.Logger;

public final class FastaWriter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "FastaWriter");

    /**
     * Number of symbols written per output line.
     */
    private static final int FASTA_BLOCK_LENGTH = 60;
    private static final String LINE_SEPERATOR = Platform.getLineSeparator();

    public static final String FASTA_EXPORT_SUBSTITUTE_ID_SEPARATOR_TAG = "?clc?";

    public enum HeaderType {

        NAME,
        ID,
        ANONYMOUS;
    }

    private FastaWriter() {
    }

    public static void writeFasta(SymbolSource sequence, OutputStream output, HeaderType headerTyp, boolean writeDescription) throws IOException {
        writeFasta(IteratorTools.getSingletonIterator(sequence), output, headerTyp, writeDescription, 0, null);
    }

    public static void writeFasta(Iterator<? extends SymbolSource> iter, OutputStream output, HeaderType headerTyp, boolean writeDescription) throws IOException {
        writeFasta(iter, output, headerTyp, writeDescription, 0, null);
    }

    public static void writeFasta(Iterator<? extends SymbolSource> iter, OutputStream output, HeaderType headerTyp, boolean writeDescription, Activity activity) throws IOException {
        writeFasta(iter, output, headerTyp, writeDescription, 0, activity);
    }

    /**
     * numSequences is used only for progress; a value of 0 or less skips progress updates.
     * activity may be null.
     */
    public static void writeFasta(Iterator<? extends SymbolSource> iter, OutputStream output, HeaderType headerTyp, boolean writeDescription, long numSequences, Activity activity) throws IOException {

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));

        String header;
        long counter = 0;

        try {

            while (iter.hasNext()) {

                if (activity != null) {
                    activity.checkStop();
                }

                SymbolSource sequence = iter.next();

                switch (headerTyp) {
                    case NAME:
                        header = StringTools.replaceSpacesWithAnUnderscore(sequence.getName());
                        break;
                    case ID:
                        // A sequence without an identifier falls back to the placeholder header A,
                        // as do the anonymous and default cases.
                        header = sequence instanceof Identified ? ((Identified) sequence).getId() : "A";
                        break;
                    case ANONYMOUS:
                        header = "A";
                        break;
                    default:
                        header = "A";
                        break;
                }

                if (writeDescription && sequence instanceof Described) {

                    String description = ((Described) sequence).getDescription();

                    if (description != null) {
                        // Newlines become spaces and non-ASCII characters are dropped, so the
                        // description stays on the single header line.
                        header = header + " " + description.replace('\n', ' ').replaceAll("[^\\x00-\\x7F]", "");
                    }
                }

                try {

                    writeFasta(sequence, header, writer);
                    counter++;

                } catch (RuntimeException e) {
                    // counter holds how many sequences were written before the failing one, which
                    // is also that sequence's zero-based position; the exception is rethrown after
                    // logging.
                    ClcLogger.Algo.error(
                            String.format("Fasta export failed writing sequence number %,d", counter), e);
                    throw e;
                }

                if (activity != null) {
                    if (numSequences > 0) {
                        activity.setProgress((double) counter / (double) numSequences);
                    }
                    // Checked after each record, so a stop request ends the export only between
                    // sequences, returning without further output.
                    if (activity.shouldStop()) {
                        return;
                    }
                }

            }
        } catch (InterruptedException ex) {
            // An interrupted stop check is logged and swallowed; the sequences already written are
            // then flushed.
            LOGGER.warn("", ex);
        }

        writer.flush();
    }

    /**
     * Writes one complete record, with the separator after the last symbol line; the caller owns
     * and flushes the writer.
     */
    public static void writeFasta(SymbolSource sequence, String header, BufferedWriter writer) throws IOException {
        writer.write(">" + header);
        writer.write(LINE_SEPERATOR);
        writeSymbols(sequence, writer, LINE_SEPERATOR);
    }

    private static void writeSymbols(SymbolSource sequence, BufferedWriter output, String seperator) throws IOException {
        Alphabet alphabet = sequence.getAlphabet();
        BulkByteIterator symbolIterator = sequence.getSymbolIterator();
        int length = sequence.getLength();
        int counter = 0;

        byte[] buffer = new byte[FASTA_BLOCK_LENGTH];
        // The strict comparison leaves the final full or partial block to the code below, so a
        // length that is an exact multiple of 60 gets no empty trailing line: length 130 writes
        // lines of 60, 60 and 10, while length 120 writes 60 and 60.
        while (counter + FASTA_BLOCK_LENGTH < length) {
            symbolIterator.fill(buffer);
            output.write(alphabet.getCharNames(buffer));
            output.write(seperator);
            counter += FASTA_BLOCK_LENGTH;
        }
        // For an empty sequence this writes zero symbols, leaving one empty line after the header.
        int numberToWrite = length - counter;
        symbolIterator.fill(buffer, 0, numberToWrite);
        output.write(alphabet.getCharNames(buffer, 0, numberToWrite));
        output.write(seperator);
    }
}
