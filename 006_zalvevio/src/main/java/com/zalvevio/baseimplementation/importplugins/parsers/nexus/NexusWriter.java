package com.zalvevio.baseimplementation.importplugins.parsers.nexus;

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
import java.util.Iterator;
import java.util.List;

/**
 * Writer for the NEXUS format.<P>The format is required, at minimum, to have a taxa block specifying the names of the taxa. The second
 * block is commonly either a characters block containing an alignment matrix or a data block containing data about the taxa. Names
 * that contain characters other than word characters and spaces must be included in double quotes (double quotes inside such names are
 * then converted to single quotes).</P>
 */

public final class NexusWriter {

	/**
	 * Counts uses of each name within one write. It is static and cleared at the start of each
	 * sequence list or alignment write.
	 */
	static HashMap<String, Integer> testDuplicateName = new HashMap<String, Integer>();

	/**
	 * writeSequence - method to write a Sequence object to a small writer object.
	 *
	 * @param sequence the Sequence object to write
	 * @param writer the small writer object to use
	 */
	public static void writeSequence(Sequence sequence, Writer writer) throws IOException {
		writeSequenceList((List<Sequence>) Collections.singletonList(sequence), writer);
	}

	/**
	 * writeSequenceList - method to write a list of sequence objects to a small writer object.
	 *
	 * @param list the list of Sequence Objects to write
	 * @param writer the small writer object to use
	 */
	public static void writeSequenceList(List<Sequence> list, Writer writer) throws IOException {
		testDuplicateName.clear();
		writer.write("#NEXUS\n");
		// The taxa block is written with plain nexusName names, without the duplicate suffixes
		// used in the matrix.
		writeTaxaBlock(list, writer);
		writer.write("BEGIN UNALIGNED;\n");
		// The first sequence decides the format and every sequence is cast to that type. The list
		// must therefore be non-empty and must not mix protein and nucleotide sequences.
		Sequence s = (Sequence) list.get(0);
		if (s.getAlphabetType().equals(AlphabetTools.PROTEINTYPE)) {
			writer.write("format datatype=protein gap=- ;\n");
			writer.write("matrix\n");
			for (int i = 0; i < list.size(); i++) {
				ProteinSequence seq = (ProteinSequence) list.get(i);
				Alphabet alphabet = seq.getAlphabet();
				String name = nexusName(checkName(seq.getName()));
				writer.write(name + "\t");
				MovableByteIterator it = seq.getSymbolIterator();
				while (it.hasNext()) {
					writer.write(alphabet.getSymbol(it.next()).getCharName());
				}
				// Rows are separated by ",\n", and the last row ends the matrix with ";".
				if (i < list.size() - 1) {
					writer.write(",\n");
				} else {
					writer.write(";\n");
				}
			}
		} else {
			writer.write("format datatype=nucleotide gap=- ;\n");
			writer.write("matrix\n");
			for (int i = 0; i < list.size(); i++) {
				NucleotideSequence seq = (NucleotideSequence) list.get(i);
				Alphabet alphabet = seq.getAlphabet();
				String name = nexusName(checkName(seq.getName()));
				writer.write(name + "\t");
				MovableByteIterator it = seq.getSymbolIterator();
				while (it.hasNext()) {
					writer.write(alphabet.getSymbol(it.next()).getCharName());
				}
				if (i < list.size() - 1) {
					writer.write(",\n");
				} else {
					writer.write(";\n");
				}
			}
		}
		writer.write("END;\n");

	}

	/*
	 * Returns the name, with a numbered suffix if it has already been used.
	 */
	private static String checkName(String s) {
		// The first use of a name is kept unchanged; later uses get "_1", "_2", and so on, e.g.
		// "x", "x", "x" become "x", "x_1", "x_2".
		String name = "";
		if (testDuplicateName.containsKey(s)) {
			Integer integer = testDuplicateName.get(s);
			Integer integer1 = integer;
			integer = new Integer(integer.intValue() + 1);
			testDuplicateName.put(s, integer);
			name = s + "_" + integer;
		} else {
			testDuplicateName.put(s, 0);
			name = s;
		}
		return name;
	}

	/**
	 * writeAlignment - method to write an Alignment object to a small writer object.
	 *
	 * @param alignment the Alignment object to write
	 * @param writer the small writer object to use
	 */
	public static void writeAlignment(Alignment alignment, Writer writer) throws IOException {
		testDuplicateName.clear();
		writer.write("#NEXUS\n");
		List<Sequence> list = new ArrayList<Sequence>();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			list.add(alignment.getSequence(i));
		}
		writeTaxaBlock(list, writer);
		writer.write("BEGIN CHARACTERS;\n");
		// nchar is the alignment length, so every row written below is expected to be that long.
		writer.write("dimensions nchar=" + alignment.getLength() + ";\n");
		// The type is decided by the first sequence's class and every row is cast to it; an empty
		// alignment fails here.
		Sequence firstSeq = alignment.getSequence(0);
		if (firstSeq instanceof ProteinSequence) {
			writer.write("format datatype=protein gap=- ;\n");
			writer.write("matrix\n");
			for (int i = 0; i < alignment.getSequenceCount(); i++) {
				ProteinSequence seq = (ProteinSequence) alignment.getSequence(i);
				// The gap '-' in the row strings matches gap=- in the format line.
				writer.write(nexusName(checkName(seq.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
			}
			writer.write(";\n");
		} else {
			writer.write("format datatype=nucleotide gap=- ;\n");
			writer.write("matrix\n");
			for (int i = 0; i < alignment.getSequenceCount(); i++) {
				NucleotideSequence seq = (NucleotideSequence) alignment.getSequence(i);
				writer.write(nexusName(checkName(seq.getName())) + "\t" + alignment.getSequenceString(i) + "\n");
			}
			writer.write(";\n");
		}
		writer.write("END;\n");
	}

	/**
	 * writeTree - method to write a Tree object to a small writer object.
	 *
	 * @param tree the Tree object to write
	 * @param writer the small writer object to use
	 */
	public static void writeTree(PhyloTree tree, Writer writer) throws IOException {
		writer.write("#NEXUS\n");
		writer.write("BEGIN TREES;\n");
		String rep = PhyloTools.getNewickString(tree);
		// The tree name is quoted by the same rules as taxon names.
		writer.write("tree " + nexusName(tree.getName()) + "=" + rep + "\n");
		writer.write("END;\n");
	}

	/*** Help methods ***/

	private static void writeTaxaBlock(List<Sequence> list, Writer writer) throws IOException {
		writer.write("BEGIN TAXA;\n");
		writer.write("dimensions ntax=" + list.size() + ";\n");
		writer.write("taxlabels ");
		Iterator<Sequence> iter = list.iterator();
		while (iter.hasNext()) {
			Sequence seq = (Sequence) iter.next();
			writer.write(nexusName(seq.getName()) + " ");
		}
		writer.write(";\n");
		writer.write("END;\n");
	}
	/*** Utility methods ***/

	/**
	 * Nexus allows unquoted tokens to include spaces but requires such spaces to be typed as underscore, so existing underscores are
	 * doubled. Also if a token contains any other characters it must be enclosed in quotes. In that case any internal quotes must be
	 * typed as single quotes. This function handles this.
	 */
	public static String nexusName(String s) {
		// \w already includes '_'. Examples: "my_seq 1" becomes "my__seq_1"; "a-b" becomes
		// "\"a-b\""; a name containing "x" in double quotes becomes "...'x'..." wrapped in double
		// quotes.
		if (s.matches("[\\w_ ]*")) {
			String s2 = s.replaceAll("_", "__");
			return s2.replaceAll(" ", "_");
		} else {
			return "\"" + s.replaceAll("\"", "'") + "\"";
		}
	}
}
