package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A non-instantiable class, with a single method used to parse an Alignment from a Reader using the PHYLIP
 * format.
 *  
 */
public final class PhylipReader {

	private PhylipReader() {

	}

	/**
	 * Parses the given reader for the phylip alignment format.
	 * 
	 * @param reader
	 *            Reads the lines to be parsed
	 * @param context
	 *            The application context from which to create the new alignment
	 * @return a new alignment reflecting the contents of the reader
	 * @throws IOException
	 *             if reading the reader throws an IOException
	 * @throws ParseException
	 *             if the first line does not start with the number of sequences
	 * @throws PersistenceException
	 *             from addHistory()
	 */
	public static Alignment parsePhylip(Reader reader, ApplicationContext context) throws IOException, ParseException, PersistenceException {
		BufferedReader br = new BufferedReader(reader);
		String first_line = br.readLine();
		int firstNonSpace = StringTools.indexOf(first_line, "\\S");
		// Trim away space before number of sequences and length
		String trim_line = first_line.substring(firstNonSpace);
		// Only the first field, the sequence count, is used; the length field is ignored. For
		// example, "  3  20" gives nums {"3", "20"} and num_seqs 3.
		String[] nums = trim_line.split("\\s+");
		int num_seqs = 0; // entries for 1st line are space separated
		try {
			num_seqs = Integer.parseInt(nums[0]);
		} catch (NumberFormatException e) {
			throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + first_line, 0);
		}
		// A count of zero is accepted, but a negative count is rejected.
		if (num_seqs < 0) {
			throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + first_line, 0);
		}
		List<String> name_list = new ArrayList<String>();
		List<StringBuffer> seq_buffers = new ArrayList<StringBuffer>();
		int index = -1;
		Boolean sequentialFile = null;
		String line;
		while ((line = br.readLine()) != null) {
			try {
				// A line starting with non-space begins a new row: columns 0 to 9 are the name and
				// the rest is sequence. For example, "Seq1      ACGT" gives name "Seq1" and
				// sequence "ACGT".
				if (line.matches("\\S+.*")) { // if 1st element is something else than
					// space the seq name is present and it
					// is not a title line
					index++;
					// Fails when there are more rows than the declared count, or when the line is
					// shorter than the 10-column name field.
					checkLine(line, index, num_seqs);
					// Pads the list with nulls so that set(index) is always in range.
					while (name_list.size() <= index) {
						name_list.add(null);
					}
					name_list.set(index, line.substring(0, 10).trim()); // Trim discards trailing space of the name
					bufferAt(seq_buffers, index).append(StringTools.trim(line.substring(10)));
				} else {
					// An indented line also loses its first 10 columns. Before any blank line, it
					// extends the latest named row. After a blank line, each such line feeds the
					// next sequence in turn, starting at 0.
					if (line.matches(".*\\S.*")) {
						// if the rest is not only spaces, the current
						// sequence continues on this line
						checkLine(line, index, num_seqs);
						bufferAt(seq_buffers, index).append(StringTools.trim(line.substring(10)));
						if (sequentialFile != null && sequentialFile) {
							// sequential files gather up a name block
							index++;
						}
					} else {
						// switch to sequential format
						sequentialFile = Boolean.TRUE;
						// A whitespace-only line restarts the row cycle at sequence 0.
						index = 0;
					}
				}
			} catch (NumberFormatException e4) {
				throw passThrough(e4);
			}
		}
		// More rows than the count cannot get this far, because checkLine rejects them. So only a
		// shortfall needs checking here.
		if (name_list.size() < num_seqs) {
			throw new ParseException("Expected " + num_seqs + " sequences but found " + name_list.size(), 0);
		}
		// At this point name_list.size() equals num_seqs, so the array has exactly num_seqs
		// entries.
		String[] names = name_list.toArray(new String[num_seqs]);
		String[] seqs = new String[num_seqs];
		try {
			for (int i = 0; i < seqs.length; i++) {
				seqs[i] = bufferAt(seq_buffers, i).toString();
			}
		} catch (NumberFormatException f) {
			throw passThrough(f);
		}

		// estimation of sequence type ...
		StringBuffer seqTestBuffer = new StringBuffer();
		// Gap-free residues are sampled whole sequence by sequence. Sampling stops once the sample
		// passes 1000 characters, so it can exceed that.
		for (int i = 0; i < seqs.length; i++) {
			String seq = seqs[i];
			for (int j = 0; j < seq.length(); j++) {
				char ch = seq.charAt(j);
				try {
					if (ch != '-') {
						seqTestBuffer.append(ch);
					}
				} catch (NumberFormatException e1) {
					throw passThrough(e1);
				}
			}
			try {
				if (seqTestBuffer.length() > 1000) {
					break;
				}
			} catch (NumberFormatException e1) {
				throw passThrough(e1);
			}
		}
		String alphabet = AlphabetTools.guessAlphabet(seqTestBuffer.toString());
		Alphabet alpha = AlphabetTools.getDnaAlphabet();
		// The result is compared by identity, so only the constant instances select protein or
		// RNA. Any other result keeps the DNA alphabet.
		if (alphabet == AlphabetTools.PROTEINTYPE) {
			alpha = AlphabetTools.getProteinAlphabet();
		} else if (alphabet == AlphabetTools.RNATYPE) {
			alpha = AlphabetTools.getRnaAlphabet();
		}

		final FactoryManager factory = FactoryManager.getInstance();
		Alignment aln = factory.getAlignmentFactory().createAlignment(alpha, names, seqs);
		aln.startNoChildHistoriesBlock();
		aln.startNoUndoBlock();
		try {
			for (int i = 0; i < aln.getSequenceCount(); i++) {
				aln.getSequence(i).addHistory(new HistoryEntry("Imported sequence in PHYLIP alignment", context));
			}
		} catch (NumberFormatException f) {
			throw passThrough(f);
		}
		aln.addHistory(new HistoryEntry("Alignment imported from PHYLIP format", context));
		aln.endNoChildHistoriesBlock();
		aln.endNoUndoBlock();
		return aln;
	}

	private static NumberFormatException passThrough(NumberFormatException e) {
		return e;
	}

	/**
	 * The index must lie in [0, count) and the line must have at least 10 characters.
	 */
	private static void checkLine(String line, int index, int count) throws ParseException {
		if (index < 0 || index >= count || line.length() < 10) {
			throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + line, 0);
		}
	}

	/**
	 * Grows the list with empty buffers, so any index of 0 or more returns a buffer.
	 */
	private static StringBuffer bufferAt(List<StringBuffer> buffers, int index) {
		while (buffers.size() <= index) {
			buffers.add(new StringBuffer());
		}
		return buffers.get(index);
	}

}
