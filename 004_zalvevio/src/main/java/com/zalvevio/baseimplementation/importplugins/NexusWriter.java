/*
 * Writes sequences, an alignment or a tree as NEXUS text to a given Writer. Sequence and alignment
 * writes share one path: they reset the static nameCounts map, emit a TAXA block through
 * writeTaxa, then a data block whose row labels pass through uniqueName and then quoteLabel. That
 * map is the only shared state, so duplicate-name suffixes restart with each call. Tree writes use
 * only quoteLabel and a Newick string from PhyloTools.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class NexusWriter {

    /**
     * Wraps the one sequence in a list so it takes the same path as writeSequences.
     */
    public static void writeSequence(Sequence sequence, Writer writer) throws IOException {
        List<Sequence> sequences = Collections.singletonList(sequence);
        writeSequences(sequences, writer);
    }

    /**
     * The datatype comes from the first sequence only, compared case-sensitively, and every
     * sequence is then cast to that type, so mixed lists fail with a ClassCastException; an empty
     * list fails at get(0) after the TAXA block is written.
     */
    public static void writeSequences(List<Sequence> sequences, Writer writer) throws IOException {
        // Clearing the static map restarts suffix counting for this file.
        nameCounts.clear();
        writer.write("#NEXUS\n");
        writeTaxa(sequences, writer);
        writer.write("BEGIN UNALIGNED;\n");
        if (sequences.get(0).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
            writer.write("format datatype=protein gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < sequences.size(); i++) {
                ProteinSequence sequence = (ProteinSequence) sequences.get(i);
                Alphabet alphabet = sequence.getAlphabet();
                String name = quoteLabel(uniqueName(sequence.getName()));
                writer.write(name + "\t");
                MovableByteIterator iterator = sequence.getSymbolIterator();
                try {
                    while (iterator.hasNext()) {
                        // Each stored symbol code is mapped back to its character through the
                        // sequence's own alphabet.
                        writer.write(alphabet.getSymbol(iterator.next()).getCharName());
                    }
                } catch (IOException e) {
                    throw passException(e);
                }
                try {
                    // Rows are separated by a comma and the last one closes the matrix with a
                    // semicolon.
                    if (i < sequences.size() - 1) {
                        writer.write(",\n");
                    } else {
                        writer.write(";\n");
                    }
                } catch (IOException e1) {
                    throw passException(e1);
                }
            }
        } else {
            writer.write("format datatype=nucleotide gap=- ;\n");
            writer.write("matrix\n");

            for (int i = 0; i < sequences.size(); i++) {
                NucleotideSequence sequence = (NucleotideSequence) sequences.get(i);
                Alphabet alphabet = sequence.getAlphabet();
                String name = quoteLabel(uniqueName(sequence.getName()));
                writer.write(name + "\t");
                MovableByteIterator iterator = sequence.getSymbolIterator();
                try {
                    while (iterator.hasNext()) {
                        writer.write(alphabet.getSymbol(iterator.next()).getCharName());
                    }
                } catch (IOException e) {
                    throw passException(e);
                }
                try {
                    if (i < sequences.size() - 1) {
                        writer.write(",\n");
                    } else {
                        writer.write(";\n");
                    }
                } catch (IOException e1) {
                    throw passException(e1);
                }
            }
        }
        writer.write("END;\n");

    }

    /**
     * Counts how often each raw name has been seen in the current write; shared by every call in
     * this class.
     */
    static HashMap<String, Integer> nameCounts = new HashMap<String, Integer>();

    /**
     * The first occurrence keeps its name and stores 0; later ones get the incremented count, so
     * "x", "x", "x" become "x", "x_1", "x_2".
     */
    private static String uniqueName(String name) {
        String outname = "";
        if (nameCounts.containsKey(name)) {
            Integer count = nameCounts.get(name);
            Integer count_inc = count + 1;
            nameCounts.put(name, count_inc);
            outname = name + "_" + count_inc;
        } else {
            nameCounts.put(name, 0);
            outname = name;
        }

        return outname;
    }

    /**
     * Unlike writeSequences, the datatype is chosen by the runtime class of sequence 0 and each
     * row is the aligned string with its gaps, one per line, closed by a single semicolon.
     */
    public static void writeAlignment(Alignment alignment, Writer writer) throws IOException {
        nameCounts.clear();
        writer.write("#NEXUS\n");
        List<Sequence> sequences = new ArrayList<Sequence>();


        for (
                int i = 0; i < alignment.getSequenceCount(); i++)

        {
            sequences.add(alignment.getSequence(i));
        }

        writeTaxa(sequences, writer);

        writer.write("BEGIN CHARACTERS;\n");

        writer.write("dimensions nchar=" + alignment.getLength() + ";\n");
        if (alignment.getSequence(0) instanceof ProteinSequence) {
            writer.write("format datatype=protein gap=- ;\n");
            writer.write("matrix\n");

            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                ProteinSequence sequence = (ProteinSequence) alignment.getSequence(i);
                writer.write(quoteLabel(uniqueName(sequence.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
            }
            writer.write(";\n");

        } else {
            writer.write("format datatype=nucleotide gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                NucleotideSequence sequence = (NucleotideSequence) alignment.getSequence(i);
                writer.write(quoteLabel(uniqueName(sequence.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
            }
            writer.write(";\n");

        }
        writer.write("END;\n");
    }

    /**
     * Leaves nameCounts untouched; only the tree name is quoted.
     */
    public static void writeTree(PhyloTree tree, Writer writer) throws IOException {
        writer.write("#NEXUS\n");
        writer.write("BEGIN TREES;\n");
        String newick = PhyloTools.getNewickString(tree);
        writer.write("tree " + quoteLabel(tree.getName()) + "=" + newick + "\n");
        writer.write("END;\n");
    }

    /**
     * Labels here are quoted raw names without uniqueName suffixes, and the count is the list
     * size.
     */
    private static void writeTaxa(List<Sequence> sequences, Writer writer) throws IOException {
        writer.write("BEGIN TAXA;\n");
        writer.write("dimensions ntax=" + sequences.size() + ";\n");
        writer.write("taxlabels ");
        for (Sequence sequence : sequences) {
            writer.write(quoteLabel(sequence.getName()) + " ");
        }
        writer.write(";\n");
        writer.write("END;\n");

    }

    /**
     * Labels of word characters and spaces are rewritten to the bare-token form, so "my_seq 1"
     * becomes "my__seq_1"; anything else is wrapped in double quotes with inner double quotes
     * turned into single ones.
     */
    public static String quoteLabel(String label) {
        if (label.matches("[\\w_ ]*")) // if it contains only alphanumerical characters, underscores and spaces
        {
            label = label.replaceAll("_", "__"); // escape underscores
            return label.replaceAll(" ", "_"); // replace whitespace with underscores
        } else {
            return "\"" + label.replaceAll("\"", "'") + "\"";
        }
    }

    /**
     * Returns its argument unchanged, so the throw sites rethrow the original IOException.
     */
    private static IOException passException(IOException e) {
        return e;
    }

}
