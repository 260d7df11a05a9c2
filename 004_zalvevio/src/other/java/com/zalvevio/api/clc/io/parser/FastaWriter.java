/*
 * Writes sequences as FASTA text: one '>' header line per SymbolSource, followed by its symbols
 * wrapped at a fixed line length. The iterator overload picks each header's name from the
 * HeaderType, can append a cleaned description, and writes each record through writeFasta, which
 * hands the symbols to writeSymbols. An optional Activity is polled for stop requests and, when a
 * total is given, gets progress as a fraction of sequences written. The caller's OutputStream is
 * flushed through a BufferedWriter but is not closed here.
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
     * Chooses the header name: NAME uses the sequence name with spaces replaced by underscores, ID
     * uses the identifier when the sequence is Identified, and ANONYMOUS uses "A".
     */
    public static enum HeaderType {
        NAME,
        ID,
        ANONYMOUS,
    }

    private FastaWriter() {
    }

    /**
     * Default number of symbols per sequence line.
     */
    private static final int FASTA_BLOCK_LENGTH = 60;
    private static final String LINE_SEPERATOR = Platform.getLineSeparator();
    public static final String FASTA_EXPORT_SUBSTITUTE_ID_SEPARATOR_TAG = "?clc?";

    public static void writeFasta(SymbolSource ss, OutputStream out, HeaderType hType, boolean exportDescription) throws IOException {
        writeFasta(
                IteratorTools.getSingletonIterator(ss),
                out,
                hType,
                exportDescription,
                0,
                null
        );
    }

    public static void writeFasta(Iterator<? extends SymbolSource> ss, OutputStream out, HeaderType hType, boolean exportDescription) throws IOException {
        writeFasta(
                ss,
                out,
                hType,
                exportDescription,
                0,
                null
        );
    }

    public static void writeFasta(Iterator<? extends SymbolSource> ss, OutputStream out, HeaderType hType, boolean exportDescription, Activity a) throws IOException {
        writeFasta(
                ss,
                out,
                hType,
                exportDescription,
                0,
                a
        );
    }

    /**
     * totalLen counts sequences, not symbols, because progress is written sequences divided by it;
     * the overloads pass 0, which turns progress off.
     */
    public static void writeFasta(Iterator<? extends SymbolSource> ss, OutputStream out, HeaderType hType, boolean exportDescription, long totalLen, Activity a) throws IOException {

        // The OutputStreamWriter uses the platform default charset, and the stream stays open for
        // the caller.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        long i = 0;

        try {
            while (ss.hasNext()) {
                if (a != null) {
                    a.checkStop();
                }

                SymbolSource seq = ss.next();
                // "A" also remains as the name for ID when the sequence is not Identified.
                String name = "A";
                switch (hType) {
                    case ID:
                        if (seq instanceof Identified) {
                            name = ((Identified) seq).getId();
                        }
                        break;
                    case NAME:
                        name = StringTools.replaceSpacesWithAnUnderscore(seq.getName());
                        break;
                    case ANONYMOUS:
                        name = "A";
                        break;
                }

                if (exportDescription && seq instanceof Described) {
                    String desc = ((Described) seq).getDescription();
                    if (desc != null) {
                        // Newlines become spaces so the header stays one line, and non-ASCII
                        // characters are dropped: "heat\nshock" becomes "heat shock".
                        name = name + " " + desc.replace('\n', ' ').replaceAll("[^\\x00-\\x7F]", "");
                    }
                }
                try {
                    writeFasta(seq, name, writer);

                                    i++;
                } catch (RuntimeException e) {
                    // i is counted only after a successful write, so it is the zero-based index of
                    // the failing sequence; the exception is logged and rethrown.
                    ClcLogger.Algo.error(String.format("Fasta export failed writing sequence number %,d", i), e);
                    throw e;
                }

                if (a != null) {
                    if (totalLen > 0) {
                        // For example, 25 written of a totalLen of 100 reports 0.25.
                        a.setProgress((double)i / totalLen);
                    }
                    if (a.shouldStop()) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interruption from checkStop ends the loop without an exception, and the output
            // written so far is still flushed.
            LOGGER.warn("", e);
        }
        writer.flush();
    }

    public static void writeFasta(SymbolSource seq, String description, BufferedWriter osw) throws IOException {
        osw.write(">" + description);
        osw.write(LINE_SEPERATOR);

        writeSymbols(seq, osw, LINE_SEPERATOR, FASTA_BLOCK_LENGTH);
    }

     public static void writeFasta(SymbolSource seq, String description, BufferedWriter osw, int lineLength) throws IOException {
        osw.write(">" + description);
        osw.write(LINE_SEPERATOR);

        writeSymbols(seq, osw, LINE_SEPERATOR, lineLength);
    }

    /**
     * lineLength must be positive; every sequence ends with exactly one separator, and an empty
     * sequence gives one empty line.
     */
    private static void writeSymbols(SymbolSource seq, BufferedWriter osw,
            String lineSeparator, int lineLength) throws IOException {

        Alphabet a = seq.getAlphabet();

        BulkByteIterator it = seq.getSymbolIterator();

        int len = seq.getLength();
        int symbolsWritten = 0;
        byte[] buf = new byte[lineLength];
        // The loop stops while a full line still remains, so with len 120 and lineLength 60 it
        // writes one line here and the final block writes the second 60.
        while (symbolsWritten + lineLength < len) {
            it.fill(buf);
            osw.write(a.getCharNames(buf));
            osw.write(lineSeparator);
            symbolsWritten += lineLength;
        }
        // Write final block
        int finalBlockLen = len - symbolsWritten;
        // Only the first finalBlockLen bytes of the reused buffer are filled and converted, so
        // leftover bytes from earlier lines are not written.
        it.fill(buf, 0, finalBlockLen);
        osw.write(a.getCharNames(buf, 0, finalBlockLen));
        osw.write(lineSeparator);
    }
}
