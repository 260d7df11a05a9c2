package com.zalvevio.baseimplementation.importplugins.parsers.msf;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for exporting alignments as msf files.
 */
public final class MsfWriter {

	/**
	 * GCG parsing has trouble with names being longer than 130 characters. Only the first sequence's name is truncated.
	 */
	private static final int MAX_LENGTH_OF_FIRST_NAME = 130;

	/**
	 * Write an MSF file for an alignment to a small Writer object
	 *
	 * @param writer The small Writer object to write to
	 * @param alignment The alignment to write
	 */
	public static void writeMsf(Writer writer, Alignment alignment, Activity act) throws IOException, PersistenceException, InterruptedException {
		// One protein sequence is enough to make the whole file protein.
		boolean isNucleotide = true;

		StringBuilder description = new StringBuilder();
		int lengthOfLongestName = 0;
		// For storing names and test for name clashes
		List<String> nameList = new ArrayList<String>(alignment.getSequenceCount());
		Set<String> nameSet = new HashSet<String>(alignment.getSequenceCount());
		StringBuilder[] sequences = new StringBuilder[alignment.getSequenceCount()];

		// Main loop: Loop over all sequences to collect and format description(header), check alphabet and get sequence data
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			// Progress and a stop check run once per sequence, so the export can be cancelled
			// between sequences.
			act.setProgress(i, alignment.getSequenceCount());
			act.checkStop();


			// Treat protein and nucleotide alignments differently since there are different header etc.
			if (alignment.getSequence(i).getAlphabetType().equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
				isNucleotide = false;
			}

			Sequence seq = alignment.getSequence(i);
			// Spaces become underscores because readers split the name from the residues at the
			// first whitespace.
			String noSpacesName = seq.getName().replace(' ', '_');

			// GCG parsing has trouble with long names. Truncating the first name is better than truncating them all.
			if (i == 0 && noSpacesName.length() > MAX_LENGTH_OF_FIRST_NAME) {
				// Truncation happens before the clash check, so the truncated name is still made
				// unique.
				noSpacesName = noSpacesName.substring(0, MAX_LENGTH_OF_FIRST_NAME);
			}

			// Name clash protection
			String name = noSpacesName;
			// Repeated names get the first free suffix, e.g. "a", "a", "a" are written as "a",
			// "a_1", "a_2".
			if (nameSet.contains(name)) {
				int suffix = 1;
				do {
					name = noSpacesName + "_" + suffix;
					suffix++;
				} while (nameSet.contains(name));
			}
			nameSet.add(name);
			nameList.add(name);
			// Write that line (one line for each sequence)
			description.append("	Name: ").append(name).append(" Len: ").append(alignment.getSequenceString(i).length()).append(" Check: ")
					.append(gcgChecksum(alignment, i)).append(" Weight: 1.0").append("\n");

			if (name.length() > lengthOfLongestName) {
				lengthOfLongestName = name.length();
			}

			if (sequences[i] == null) {
				sequences[i] = new StringBuilder(alignment.getSequenceString(i));
			}
		}

		// The header must end with "//" on its own line, which is what MsfParser looks for.
		description.append("\n//\n\n\n\n");

		String line = "	MSF: " + alignment.getLength();
		if (isNucleotide) {
			writer.write("!!NA_MULTIPLE_ALIGNMENT\n\n");
			line = line.concat(" Type: N	..\n\n");
		} else {
			writer.write("!!AA_MULTIPLE_ALIGNMENT\n\n");
			line = line.concat(" Type: P	..\n\n");
		}
		writer.write(line);
		writer.write(description.toString());
		boolean end = false;

		// Loop over sequences and write
		while (!end) { // Repeat this until the sequences are written completely.
			for (int i = 0; i < alignment.getSequenceCount(); i++) {
				StringBuilder sequence = new StringBuilder();
				if (sequences[i].length() > 50) {
					sequence = new StringBuilder(sequences[i].substring(0, 50));
					sequences[i].delete(0, 50);
				} else {
					sequence = sequences[i];
					end = true;
				}
				// Each space insert shifts later positions by one, hence j*10 + j - 1. For 50
				// characters the positions are 10, 21, 32, 43 and 54, the last one trailing.
				int spaces = sequence.length() / 10;
				for (int j = 1; j <= spaces; j++) {
					sequence.insert(j * 10 + j - 1, " ");
				}
				String name = nameList.get(i);
				String paddedName = StringTools.formatToWidth(name, lengthOfLongestName);
				// Names are padded to the longest name, and to at least 10 characters.
				if (paddedName.length() < 10) {
					paddedName = StringTools.formatToWidth(paddedName, 10);
				}
				// Gaps are written as '.', the MSF gap character.
				writer.write(paddedName + "            " + sequence.toString().replaceAll("-", ".") + "\n");
			}
			writer.write("\n\n");
		}
	}

	/*
	 * Replace gaps by '.', make upper case and report the check sum modulo 10000. Avoid iterator because of efficiency.
	 */
	private static int gcgChecksum(Alignment al, int index) {
		// GCG checksum: the weights 1 to 57 repeat along the sequence, each weight is multiplied
		// by the character code, and the sum is taken mod 10000. E.g. "AC" gives 1*65 + 2*67 =
		// 199.
		int count = 0;
		int check = 0;
		char[] bases = al.getSequenceString(index).replace("-", ".").toUpperCase().toCharArray();
		for (char c : bases) {
			count++;
			check += count * c;
			if (count == 57)
				count = 0;
		}
		return check % 10000;
	}
}
