/*
 * Writes nucleotide sequences as CT text. For each stored RNA structure of a sequence it writes
 * one header line plus one row per base; when none are stored it writes a single header and a
 * plain numbered base list instead. Both public entry points end in the private four-argument
 * writeCt, which wraps the caller's stream in a buffered writer, flushes it and leaves closing to
 * the caller. Rows are built from fixed-width number columns produced by writeSpacesAndNumbers.
 */
package com.zalvevio.main.base.rna.io.ct;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CtWriter {

    private CtWriter() {
    }

    /**
     * Write Sequence structures in CT-file format
     */
    public static void writeCt(List<Sequence> seqList, BufferedOutputStream out) throws IOException, PersistenceException {
        // Each sequence's structures are fetched from the sequence itself, so a sequence without
        // any still yields its numbered base list.
        Iterator<Sequence> iterator = seqList.iterator();
        while (iterator.hasNext()) {
            Sequence sequence = iterator.next();
            RnaStructures structures = RnaStructures.getStructures(sequence);
            writeCt(sequence, structures, out);
        }
    }

    /**
     * Write Sequence structures in CT-file format
     */
    public static void writeCt(Sequence sequence, RnaStructures structures, BufferedOutputStream out) throws IOException, PersistenceException {
        writeCt(sequence, structures, out, true);
    }

    private static void writeCt(Sequence sequence, RnaStructures structures, OutputStream out, boolean doHeader) throws IOException, PersistenceException {

        // The writer is flushed but never closed, so the underlying stream stays open for the next
        // sequence. OutputStreamWriter here uses the platform default charset.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out));

        /* decimal number format with 2 digits rounding */
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        // Two fixed decimals in US format, so a stored energy of -123 divided by ten prints as
        // -12.30.
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // A null result and a zero-structure result share the sequence-only layout.
        if (structures == null || structures.getStructureCount() == 0) {
            // No structures, just the sequence information
            writeHeader(sequence, writer);
            writer.write(Platform.getLineSeparator());
            writeOnlySequenceInformations(sequence, writer);
        } else {
            // Every row already ends in a line separator, so the extra separator written after
            // each block leaves a blank line between consecutive structures.
            for (int i = 0; i < structures.getStructureCount(); i++) {
                RnaStructure structure = structures.getStructure(i);
                writeHeader(sequence, structure, writer, formatter);
                writer.write(Platform.getLineSeparator());
                writeStructureInformations(sequence, structure, writer);
                writer.write(Platform.getLineSeparator());
            }
        }
        writer.flush();
    }

    /**
     * Writes one line per base: the base symbol, six spaces, then its 1-based position. The
     * iterator is advanced once per position, in step with the loop over getLength().
     */
    private static void writeOnlySequenceInformations(final Sequence seq, Writer out) throws PersistenceException, IOException {
        Alphabet alphabet = seq.getAlphabet();
        MovableByteIterator it = seq.getSymbolIterator();

        for (int i = 0; i < seq.getLength(); i++) {
            out.write(alphabet.getSymbol(it.next()).getCharName());
            out.write("      ");
            out.write(String.valueOf(i + 1));
            out.write(Platform.getLineSeparator());
        }
    }

    /**
     * Each row holds, in order: the 1-based index, the base, the previous index, the next index,
     * the 1-based partner position and the index again. For i = 0 with base G paired to 0-based
     * position 9, the row is "     1  G     0     2    10     1". The loop stops at the shorter of
     * the structure length and the available symbols.
     */
    private static void writeStructureInformations(final Sequence seq, RnaStructure structure, Writer out) throws PersistenceException, IOException {
        Alphabet alphabet = seq.getAlphabet();
        MovableByteIterator it = seq.getSymbolIterator();
        for (int i = 0; (i < structure.getLength()) && it.hasNext(); i++) {
            writeSpacesAndNumbers(out, i + 1);
            out.write("  ");
            out.write(alphabet.getSymbol(it.next()).getCharName());
            writeSpacesAndNumbers(out, i);
            writeSpacesAndNumbers(out, i + 2);
            // Shifts the 0-based match position to 1-based, so a returned -1 would print as 0.
            writeSpacesAndNumbers(out, (structure.getMatchPosition(i) + 1));
            writeSpacesAndNumbers(out, i + 1);
            out.write(Platform.getLineSeparator());
        }
    }

    /**
     * Right-aligns a number in a six-character column by prefixing five down to two spaces for one
     * to four digits. For example, 7 becomes "     7" and 123 becomes "   123".
     */
    private static void writeSpacesAndNumbers(final Writer out, int i) throws IOException {
        if (i < 10) {
            out.write("     ");
            out.write(String.valueOf(i));
        }
        if (i > 9 && i < 100) {
            out.write("    ");
            out.write(String.valueOf(i));
        }
        if (i > 99 && i < 1000) {
            out.write("   ");
            out.write(String.valueOf(i));
        }
        if (i > 999 && i < 10000) {
            out.write("  ");
            out.write(String.valueOf(i));
        }
    }

    /**
     * The structure header is four spaces, the sequence length, the energy divided by ten and
     * formatted, then the sequence name. It has no line end; the caller adds one.
     */
    private static void writeHeader(Sequence seq, RnaStructure structure, Writer out, NumberFormat formatter) throws IOException {
        out.write("    ");
        out.write(String.valueOf(seq.getLength()));
        out.write(" Energy = ");
        out.write(formatter.format(structure.getEnergy() / 10.));
        out.write("       ");
        out.write(seq.getName());
    }

    /**
     * Header used when no structure exists. It carries no energy and no leading spaces.
     */
    private static void writeHeader(Sequence seq, Writer out) throws IOException {
        out.write(String.valueOf(seq.getLength()));
        out.write("     ");
        out.write(seq.getName());
    }
}
