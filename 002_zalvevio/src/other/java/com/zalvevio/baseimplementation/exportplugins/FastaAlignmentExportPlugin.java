/*
 * Writes one alignment as FASTA text, one record per aligned sequence, keeping gaps as dashes so
 * every record covers the alignment's columns. The file filter accepts a file by its extension or,
 * failing that, when the format sniffer recognises FASTA content. canExport admits exactly one
 * alignment type, and doExport reads only the first object.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * @exclude
 */
public class FastaAlignmentExportPlugin extends ExportPlugin {

	public static final String PLUGIN_GROUP = "free";

	public String getName() {
		return "Fasta alignment";
	}

	public String getDescription() {
		return "Export alignments in fasta format";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return /*INFOKEY: Class Key*/"fasta_alignment";
	}

	public boolean canExport(Class<?>[] types) {
		if (types.length == 1) {
			if (Alignment.class.isAssignableFrom(types[0])) {
				return true;
			}
		}
		return false;
	}

	public ChannelDescription<Alignment> canExport() {
		return new ChannelDescription<Alignment>("Alignments", "Alignments", Alignment.class, "input-elements");
	}

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[] { "fa", "fsa", "fasta" }, "FASTA Alignment (.fa/.fsa/.fasta)") {
			@Override
			public boolean accept(File paramFile) {
				return super.accept(paramFile)
						|| FileFormatSniffer.guessFileFormat(paramFile) == ImportExportFileFormat.fasta;
			}
		};
	}

	@SuppressWarnings("deprecation")
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outputStream, Map<String, Object> options, Activity act) throws IOException,
		PersistenceException {
		// The writer uses the platform default charset, and closing it at the end also closes the
		// output stream.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));

		Alignment alignment = (Alignment) objects[0];
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			Sequence seq = alignment.getSequence(i);
			String description = "";
			if (seq.getDescription() != null) {
				// Line breaks are removed from names and descriptions so each header stays on one
				// line, and spaces in the name become underscores. A name "seq 1" with description
				// "x" gives the header ">seq_1 x".
				description += " " + seq.getDescription().replaceAll("\\r|\\n", "");
			}
			String header = ">" + seq.getName().replace(" ", "_").replaceAll("\\r|\\n", "") + description + "\n";
			writer.write(header);
			MovableByteIterator it = alignment.getResidueIterator(i);
			int pos = 0;
			while (it.hasNext()) {
				byte b = it.next();
				// A newline is written before every 51st residue, so each line holds at most 50
				// columns; 120 residues give lines of 50, 50 and 20. A sequence with no residues
				// writes an empty line after its header.
				if (pos == 50) {
					writer.write("\n");
					pos = 0;
				}
				// -1 marks a gap in the alignment
				if (b == -1) {
					writer.write("-");
				} else {
					writer.write(AlphabetTools.convertToString(new byte[] { b }, seq.getAlphabet()));
				}
				pos++;
			}
			writer.write("\n");
		}
		writer.close();

		return true;
	}
}
