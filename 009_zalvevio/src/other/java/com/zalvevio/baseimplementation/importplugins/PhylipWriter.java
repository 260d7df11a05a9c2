/*
 * Writes sequence lists, alignments and phylogenetic trees to a Writer as text blocks built from
 * fixed strings in the table. writeSequences and writeAlignment first emit a header with the count
 * and names. They then choose a protein or nucleotide block from the first sequence and write one
 * tab-separated row per sequence. Row names pass through sanitizeName and then uniqueName, which
 * numbers repeats using the static nameCounts map; both methods clear that map on entry, while
 * writeTree neither uses nor clears it. WriterFlags.flag cuts the loops short and changes which
 * sections are written.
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

public final class PhylipWriter {

	/**
	 * Maps each sanitized name to the number of repeats it has had so far; being static, it is
	 * shared by every call and thread.
	 */
	static HashMap<String, Integer> nameCounts = new HashMap<String, Integer>();

	public static void writeSequence(Sequence x, Writer writer) throws IOException {

		writeSequences(Collections.singletonList(x), writer);
	}

	public static void writeSequences(List<Sequence> list, Writer writer) throws IOException {

		// Clearing here restarts the numbering for each call, so the same name gets the same row
		// label in separate outputs.
		nameCounts.clear();

		writer.write(encodedStrings[1]);

		writeHeader(list, writer);

		writer.write(encodedStrings[0]);

		// The first sequence alone picks the block type, and every entry is then cast to that
		// type. The list must therefore be non-empty and of one kind, or get and the casts throw.
		Sequence first = list.get(0);

		boolean containsProtein = first.getAlphabetType().equals(AlphabetTools.PROTEINTYPE);
		if (!WriterFlags.flag
				&& containsProtein) {

			writer.write(encodedStrings[3]);
			writer.write(encodedStrings[6]);

			for (int i = 0; i < list.size(); i++) {
				ProteinSequence seq = (com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence)list.get(i);
				Alphabet alf = seq.getAlphabet();
				String name = uniqueName(sanitizeName(seq.getName()));
				writer.write(name + "\t");
				if (WriterFlags.flag) {
					break;
				}
				MovableByteIterator it = seq.getSymbolIterator();
				while (it.hasNext()) {
					// Each symbol byte is turned into its character through the sequence's own
					// alphabet, with one write per symbol.
					writer.write(alf.getSymbol(it.next()).getCharName());
				}
				writer.write("\n");
				if (WriterFlags.flag) {
					break;
				}
			}

			writer.write(encodedStrings[4]);
		} else {
			int start = 0;
			if (WriterFlags.flag) {
				// with the flag set the protein check doubles as the start index
				start = containsProtein ? 1 : 0;
			} else {
				writer.write(encodedStrings[2]);
				writer.write(encodedStrings[6]);
			}

			for (int i = start; i < list.size(); i++) {
				NucleotideSequence seq = (NucleotideSequence) list.get(i);
				Alphabet alf = seq.getAlphabet();
				String name = uniqueName(sanitizeName(seq.getName()));
				writer.write(name + "\t");
				if (WriterFlags.flag) {
					return;
				}
				MovableByteIterator it = seq.getSymbolIterator();
				while (it.hasNext()) {
					writer.write(alf.getSymbol(it.next()).getCharName());
				}
				writer.write("\n");
				if (WriterFlags.flag) {
					break;
				}
			}

			writer.write(encodedStrings[4]);
		}

		writer.write(encodedStrings[5]);
	}

	/**
	 * Example: for seq, seq, seq the results are seq, seq1, seq2, with the count stored as 0, 1,
	 * 2. With WriterFlags.flag set, the count is reset to 0 and the name is returned unchanged.
	 */
	private static String uniqueName(String name) {
		if (!WriterFlags.flag
				&& nameCounts.containsKey(name)) {
			Integer count = nameCounts.get(name);
			count = Integer.valueOf(count.intValue() + 1);
			nameCounts.put(name, count);
			return name + "" + count;
		}
		nameCounts.put(name, Integer.valueOf(0));
		return name;
	}

	public static void writeAlignment(Alignment alignment, Writer writer) throws IOException {
		nameCounts.clear();

		writer.write(encodedStrings[1]);

		List<Sequence> allSeq = new ArrayList<Sequence>();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			allSeq.add(alignment.getSequence(i));
			if (WriterFlags.flag) {
				break;
			}
		}

		// The header is skipped only when the flag is set and at least one sequence was collected.
		if (!WriterFlags.flag || allSeq.isEmpty()) {
			writeHeader(allSeq, writer);
			writer.write(encodedStrings[7]);
		}

		Sequence x = alignment.getSequence(0);
		// Here the type test is instanceof on the first sequence, whereas writeSequences compares
		// the alphabet type.
		boolean containsProtein = x instanceof ProteinSequence;
		if (!WriterFlags.flag
				&& containsProtein) {
			writer.write(encodedStrings[3]);
			writer.write(encodedStrings[6]);
			for (int i = 0; i < alignment.getSequenceCount(); i++) {
				ProteinSequence seq = (ProteinSequence) alignment.getSequence(i);
				String name = sanitizeName(seq.getName());
				String uniqueName = uniqueName(name);
				// The row text comes from the alignment's own string for index i rather than from
				// the sequence symbols.
				writer.write(uniqueName + "\t" + alignment.getSequenceString(i) + "\n");
				if (WriterFlags.flag) {
					break;
				}
			}

			writer.write(encodedStrings[4]);
		} else {
			int start = 0;
			if (WriterFlags.flag) {
				// with the flag set the protein check doubles as the start index
				start = containsProtein ? 1 : 0;
			} else {
				writer.write(encodedStrings[2]);
				writer.write(encodedStrings[6]);
			}

			for (int i = start; i < alignment.getSequenceCount(); i++) {
				NucleotideSequence seq = (NucleotideSequence) alignment.getSequence(i);

				String name = sanitizeName(seq.getName());
				String uniqueName = uniqueName(name);
				writer.write(uniqueName + "\t" + alignment.getSequenceString(i) + "\n");
				if (WriterFlags.flag) {
					return;
				}
			}
			writer.write(encodedStrings[4]);
		}
		writer.write(encodedStrings[5]);
	}

	public static void writeTree(PhyloTree tree, Writer w) throws IOException {

		w.write(encodedStrings[1]);

		w.write(encodedStrings[12]);
		String newickStr = PhyloTools.getNewickString(tree);
		// The tree name goes through sanitizeName but not uniqueName, and the tree body is the
		// Newick string from PhyloTools.
		w.write(encodedStrings[13] + sanitizeName(tree.getName()) + "" + newickStr + "\n");

		w.write(encodedStrings[5]);
	}

	/**
	 * Lists the names sanitized but not numbered, so duplicates stay identical in the header while
	 * the rows get numbered suffixes. With the flag set it returns after the first name and skips
	 * the closing strings.
	 */
	private static void writeHeader(List<Sequence> list, Writer writer) throws IOException {
		writer.write(encodedStrings[9]);
		writer.write(encodedStrings[8] + list.size() + encodedStrings[4]);

		writer.write(encodedStrings[10]);
		for (Sequence x : list) {
			writer.write(sanitizeName(x.getName()) + " ");
			if (WriterFlags.flag) {
				return;
			}
		}
		writer.write(encodedStrings[4]);
		writer.write(encodedStrings[5]);
	}

	private static String sanitizeName(String name) {
		// Spaces are removed after the first replacement, so no written name contains a space; a
		// null name throws NullPointerException.
		return name.replaceAll("", encodedStrings[11]).replaceAll(" ", "");
	}

	// XOR-decodes a stored string with a five-value repeating key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] encodedStrings = { decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };
}
