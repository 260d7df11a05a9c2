/*
 * Writes sequences, alignments and phylogenetic trees as NEXUS text to a Writer. Sequence and
 * alignment output both start with a TAXA block from writeTaxa, then a matrix block: UNALIGNED for
 * plain sequences and CHARACTERS for alignments. The protein or nucleotide datatype of that block
 * is decided from the first sequence alone. Names go through escapeName, and matrix row names also
 * go through uniqueName, which numbers repeats using the static nameCounts map. Calls from several
 * threads share that map. Trees are written as a single Newick line inside a TREES block.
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
     * Maps each escaped name to the number of repeats seen so far in the current write.
     * writeSequences and writeAlignment clear it; writeTree never touches it.
     */
    static HashMap<String, Integer> nameCounts = new HashMap<String, Integer>();

    public static void writeSequence(Sequence sequence, Writer writer) throws IOException {
        // Wraps the sequence in a one-element list so it gets the same TAXA and UNALIGNED output
        // as a batch.
        writeSequences(Collections.singletonList(sequence), writer);
    }

    public static void writeSequences(List<Sequence> sequences, Writer writer) throws IOException {
        // Cleared first so that duplicate suffixes restart for every file written.
        nameCounts.clear();

        writer.write("#NEXUS\n");
        writeTaxa(sequences, writer);

        writer.write("BEGIN UNALIGNED;\n");
        // Only the first sequence picks the branch. An empty list throws from get(0). A later
        // sequence of the other kind throws at the cast.
        if (sequences.get(0).getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
            writer.write("format datatype=protein gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < sequences.size(); i++) {
                ProteinSequence sequence = (ProteinSequence) sequences.get(i);
                Alphabet alphabet = sequence.getAlphabet();
                // Only matrix names are made unique; the TAXA block uses escapeName alone. For two
                // sequences named "seq", taxlabels reads "seq seq" while the matrix rows are "seq"
                // and "seq_1".
                String sequenceName = uniqueName(escapeName(sequence.getName()));
                writer.write(sequenceName + "\t");
                MovableByteIterator symbols = sequence.getSymbolIterator();
                try {
                    // Each symbol byte is mapped through the sequence's alphabet to its character
                    // name. The row therefore holds the residues back to back with no separators.
                    while (symbols.hasNext()) {
                        writer.write(alphabet.getSymbol(symbols.next()).getCharName());
                    }
                } catch (IOException e) {
                    throw e;
                }
                writer.write("\n");
            }
            writer.write(";\n");
        } else {
            writer.write("format datatype=nucleotide gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < sequences.size(); i++) {
                NucleotideSequence sequence = (NucleotideSequence) sequences.get(i);
                Alphabet alphabet = sequence.getAlphabet();
                String sequenceName = uniqueName(escapeName(sequence.getName()));
                writer.write(sequenceName + "\t");
                MovableByteIterator symbols = sequence.getSymbolIterator();
                try {
                    while (symbols.hasNext()) {
                        writer.write(alphabet.getSymbol(symbols.next()).getCharName());
                    }
                } catch (IOException e) {
                    throw e;
                }
                writer.write("\n");
            }
            writer.write(";\n");
        }
        writer.write("END;\n");
    }

    /**
     * The first occurrence of a name is returned unchanged and recorded with count 0. Each repeat
     * increments the count and appends it, so "a", "a", "a" yields "a", "a_1", "a_2". An input
     * name "a_1" arrives here as "a__1" after escapeName, so it cannot clash with a generated
     * suffix.
     */
    private static String uniqueName(String name) {
        String uniqueName = "";
        if (nameCounts.containsKey(name)) {
            Integer count = nameCounts.get(name);
            count++;
            nameCounts.put(name, count);
            uniqueName = name + "_" + count;
        } else {
            nameCounts.put(name, 0);
            uniqueName = name;
        }
        return uniqueName;
    }

    /**
     * The sequences are copied into a list only for writeTaxa. Matrix rows come from the
     * alignment's getSequenceString for each index, not from the symbol iterators used in
     * writeSequences.
     */
    public static void writeAlignment(Alignment alignment, Writer writer) throws IOException {
        nameCounts.clear();
        writer.write("#NEXUS\n");
        List<Sequence> sequences = new ArrayList<Sequence>();
        try {
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                sequences.add(alignment.getSequence(i));
            }
        } catch (IOException e) {
            throw e;
        }
        writeTaxa(sequences, writer);
        writer.write("BEGIN CHARACTERS;\n");
        // An instanceof check on the first sequence picks the branch here, whereas writeSequences
        // compares alphabet types. Every non-protein sequence takes the nucleotide branch and must
        // cast to NucleotideSequence.
        if (alignment.getSequence(0) instanceof ProteinSequence) {
            writer.write("format datatype=protein gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                ProteinSequence sequence = (ProteinSequence) alignment.getSequence(i);
                writer.write(uniqueName(escapeName(sequence.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
            }
            writer.write(";\n");
        } else {
            writer.write("format datatype=nucleotide gap=- ;\n");
            writer.write("matrix\n");
            for (int i = 0; i < alignment.getSequenceCount(); i++) {
                NucleotideSequence sequence = (NucleotideSequence) alignment.getSequence(i);
                writer.write(uniqueName(escapeName(sequence.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
            }
            writer.write(";\n");
        }
        writer.write("END;\n");
    }

    /**
     * The tree name is escaped the same way as sequence names. The Newick string from PhyloTools
     * is written unmodified after "=".
     */
    public static void writeTree(PhyloTree tree, Writer writer) throws IOException {
        writer.write("#NEXUS\n");
        writer.write("BEGIN TREES;\n");
        String newickString = PhyloTools.getNewickString(tree);
        writer.write("tree " + escapeName(tree.getName()) + "=" + newickString + "\n");
        writer.write("END;\n");
    }

    private static void writeTaxa(List<Sequence> sequences, Writer writer) throws IOException {
        writer.write("BEGIN TAXA;\n");
        // ntax counts every sequence, duplicates included, matching the number of labels written
        // below.
        writer.write("dimensions ntax=" + sequences.size() + ";\n");
        writer.write("taxlabels ");
        for (Sequence sequence : sequences) {
            writer.write(escapeName(sequence.getName()) + " ");
        }
        writer.write(";\n");
        writer.write("END;\n");
    }

    /**
     * Underscores are doubled before spaces become underscores, so an original underscore stays
     * distinct from a replaced space: "my_seq 1" becomes "my__seq_1". replaceAll takes regular
     * expressions, but neither "_" nor " " is special in them.
     */
    private static String escapeName(String name) {
        String escaped;

        // Replace underscore with double underscore
        escaped = name.replaceAll("_", "__");

        // Replace spaces with underscore
        escaped = escaped.replaceAll(" ", "_");

        return escaped;
    }
}
