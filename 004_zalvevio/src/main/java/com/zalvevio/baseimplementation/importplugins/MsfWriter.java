/*
 * Writes an alignment as GCG MSF text. A first pass over the sequences cleans and deduplicates
 * names, builds one header line each with length and checksum, and buffers each aligned string; a
 * block loop then consumes those buffers 50 columns at a time, writing one labelled row per
 * sequence.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MsfWriter {
    public static void writeMsf(Writer writer, Alignment alignment, Activity activity) throws IOException, PersistenceException, InterruptedException {
        // The header is collected in memory because the NA/AA banner written before it depends on
        // every sequence's alphabet.
        StringBuilder header = new StringBuilder(); // one header line per sequence
        boolean isNucleotide = true;
        int maxNameLength = 0;
        StringBuilder[] residues = null;
        List<String> names = new ArrayList<String>(alignment.getSequenceCount());
        Set<String> usedNames = new HashSet<String>(alignment.getSequenceCount());
        residues = new StringBuilder[alignment.getSequenceCount()];
        for (int i = 0; i < alignment.getSequenceCount(); ++i) {
            activity.setProgress(i, alignment.getSequenceCount());
            activity.checkStop();
            // One protein sequence is enough to mark the whole file as protein; the comparison
            // ignores case.
            if (alignment.getSequence(i).getAlphabetType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
                isNucleotide = false;
            }
            // Spaces become underscores; only the first sequence's name is cut to 130 characters.
            String name = alignment.getSequence(i).getName().replace(' ', '_');
            if (i == 0 && name.length() > 130) {
                name = name.substring(0, 130);
            }
            // Repeated names get the lowest unused numeric suffix, so "a", "a", "a" become "a",
            // "a_1", "a_2".
            if (usedNames.contains(name)) {
                String candidate = "";
                int suffix = 1;
                do {
                    candidate = name + "_" + suffix++;
                } while (usedNames.contains(candidate));
                name = candidate;
            }
            usedNames.add(name);
            names.add(name);
            if (name.length() > maxNameLength) {
                maxNameLength = name.length();
            }
            header.append("\tName: ").append(name).append(" Len: ").append(alignment.getSequenceString(i).length()).append(" Check: ").append(MsfWriter.gcgChecksum(alignment, i)).append(" Weight: 1.0").append("\n");
            if (residues[i] == null) {
                residues[i] = new StringBuilder(alignment.getSequenceString(i));
            }
        }
        header.append("\n//\n\n\n\n");
        String typeLine = "\tMSF: " + alignment.getLength();
        if (isNucleotide) {
            writer.write("!!NA_MULTIPLE_ALIGNMENT\n\n");
            typeLine = typeLine + " Type: N\t..\n\n";
        } else {
            writer.write("!!AA_MULTIPLE_ALIGNMENT\n\n");
            typeLine = typeLine + " Type: P\t..\n\n";
        }
        writer.write(typeLine);
        writer.write(header.toString());
        boolean lastBlock = false;
        while (!lastBlock) {
            for (int i = 0; i < alignment.getSequenceCount(); ++i) {
                StringBuilder scratch = new StringBuilder();
                StringBuilder block = null;
                // Having 50 or fewer residues left marks the final round, but that round still
                // finishes for every sequence; a 120-column alignment prints blocks of 50, 50 and
                // 20.
                if (residues[i].length() > 50) {
                    block = new StringBuilder(residues[i].substring(0, 50));
                    residues[i].delete(0, 50);
                } else {
                    lastBlock = true;
                    block = residues[i];
                }
                // Each insert index adds j - 1 for the spaces already placed, so a 50-residue
                // block gets spaces at 10, 21, 32, 43 and 54, the last one trailing.
                int groupCount = block.length() / 10;
                for (int j = 1; j <= groupCount; ++j) {
                    block.insert(j * 10 + j - 1, " ");
                }
                // Rows are formatted to the longest name's width and then to at least 10
                // characters, so short names still line up.
                String paddedName = StringTools.formatToWidth(names.get(i), maxNameLength);
                if (paddedName.length() < 10) {
                    paddedName = StringTools.formatToWidth(paddedName, 10);
                }
                writer.write(paddedName + "            " + block.toString().replaceAll("-", ".") + "\n");
            }
            writer.write("\n\n");
        }
    }

    /**
     * Each uppercased character, with dashes as dots, is weighted by its position in a cycle of 1
     * to 57 and the sum is reduced modulo 10000; "AC" gives 1*65 + 2*67 = 199.
     */
    private static int gcgChecksum(Alignment alignment, int sequenceIndex) {
        int checksum = 0;
        int position = 0;
        char[] chars = alignment.getSequenceString(sequenceIndex).replace("-", ".").toUpperCase().toCharArray();
        for (char c : chars) {
            ++position;
            checksum += position * c;
            if (position != 57) continue;
            position = 0;
        }
        return checksum % 10000;
    }
}
