/*
 * Reads CT text into sequences that carry RNA secondary structures and hands each finished
 * sequence to a SequenceConsumer. parseAll walks the lines once and keeps one pending
 * RnaSeqBuilder. A header line stores the pending structure, may emit the pending sequence, and
 * sets the energy. Each six-column residue line fills the builder's folding array and, during the
 * first structure only, its residues. RnaSeqListBuilder remembers the name and length of every
 * emitted sequence, and structures that fail to build are logged rather than ending the import.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Object for parsing CT files containing RNA sequences and secondary
 * structures.
 * 
 * Each structure starts with a header line holding the sequence length, the
 * energy and the sequence name, followed by one line of six columns per
 * residue:
 * <ul>
 * <li>second column: the residue symbol
 * <li>fifth column: position of paired nucleotide, 0 if unpaired
 * </ul>
 * Structures with the same name and length are added to the same sequence.
 */
public class CtReader {

	/**
	 * Logs the ParseExceptions thrown by addStructure, so one bad structure does not stop the
	 * import.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CtReader");

	/**
	 * Parses the specified stream and calls methods of the specified consumer
	 * for found sequences.
	 */
	public static void parse(final Reader reader, final SequenceConsumer callback, final ApplicationContext context)
			throws IOException, ParseException, PersistenceException {

		parse(reader, callback, null, context);
	}

	/**
	 * Parses the specified stream and calls methods of the specified consumer
	 * for found sequences.
	 */

	public static void parse(final Reader reader, final SequenceConsumer callback, final Activity progressMeasurer,
			final ApplicationContext context) throws IOException, ParseException, PersistenceException {

		parseAll(reader, new RnaSeqListBuilder(callback), progressMeasurer, context);
	}

	/** Makes a sequence for each name and length, holding all its structures */

	private static void parseAll(final Reader reader, final RnaSeqListBuilder seqListBuilder,
			final Activity progressMeasurer, final ApplicationContext context) throws IOException,
			PersistenceException, ParseException {

		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();

		// Holds the 1-based number of the next residue in the current structure. It stays -1 until
		// a header is read, so a residue line before any header gives position -2 and throws
		// before the still-null builder is used.
		int currentLineNumber = -1;
		// Counts only six-column residue lines and serves as the ParseException offset, so it is
		// not the line number in the file.
		int lineNumber = 0;
		RnaSeqBuilder seqBuilder = null;

		while (line != null) {
			String[] splitLine = line.trim().split("(\\s)+");

			// A header is any line that holds "dG", "=" or "Energy". For example, "73 dG = -21.3
			// tRNA" gives length 73, energy -21.3 and name tRNA.
			if (line.indexOf("dG") > -1 || line.indexOf("=") > -1 || line.indexOf("Energy") > -1) {
				if (splitLine.length < 5) {
					throw new ParseException("Error during parsing. Invalid header line.", lineNumber);
				}
				String seqName = splitLine[4];
				int seqLength = Integer.parseInt(splitLine[0]);
				if (seqLength < 0) {
					throw new ParseException("Error during parsing. Invalid sequence length: " + splitLine[0],
							lineNumber);
				}
				// If no sequence with this name and length has been emitted, a change of name or
				// length from the pending builder starts a new sequence. The same name and length
				// keep the builder, so the new structure joins it.
				if (!seqListBuilder.hasRnaSequence(seqName, seqLength)) {
					boolean isSequenceDifferentFromPrevious = (seqBuilder != null) ? !seqBuilder.seqName.equals(seqName)
							|| seqBuilder.foldingArray.length != seqLength : true;
					if (seqBuilder != null) {
						try {
							// Stores the previous structure before the new header's energy and
							// rows overwrite it; a failure here is only logged.
							seqBuilder.addStructure();
						} catch (ParseException e) {
							LOGGER.error("", e);
						}
						if (isSequenceDifferentFromPrevious) {
							seqListBuilder.addRnaSequence(seqBuilder.getSequence());
						}
					}
					if (isSequenceDifferentFromPrevious) {
						seqBuilder = new RnaSeqBuilder(seqName, seqLength, AlphabetTools.guessAlphabet("s"), context);
					}
				} else {
					// This name and length were already emitted. The pending structure is stored,
					// and the next rows fill the current builder's folding array again.
					try {
						seqBuilder.addStructure();
					} catch (ParseException e) {
						LOGGER.error("", e);
					}
				}
				try {
					// The energy is set only after the previous structure was stored, so each
					// structure keeps its own energy. Setting currentLineNumber to 1 maps the next
					// row to position 0.
					double minimumFreeEnergy = Double.parseDouble(splitLine[3]);
					seqBuilder.setMinimumFreeEnergy(minimumFreeEnergy);
					currentLineNumber = 1;
				} catch (NumberFormatException e) {
					throw new ParseException("Error during parsing. Missing minimum free energy information.",
							lineNumber);
				}

			} else { // A sequence line
				if (splitLine.length == 1 && splitLine[0].equals("")) {
				} else if (splitLine.length == 0) {
				} else if (splitLine.length == 6) {
					lineNumber++;
					int position = currentLineNumber - 1;
					if (position < 0 || position >= seqBuilder.foldingArray.length) {
						throw new ParseException("Error during parsing. More residues than the given sequence length.",
								lineNumber);
					}
					try {
						// Column five holds the 1-based partner, or 0 for unpaired. For example,
						// the row "1 G 0 2 72 1" at position 0 makes entries 0 and 71 point at
						// each other.
						if (Integer.parseInt(splitLine[4]) == 0) {
							seqBuilder.addNonPairingInfo(position);
						} else {
							int basePairIndex = Integer.parseInt(splitLine[4]) - 1;
							if (basePairIndex < 0 || basePairIndex >= seqBuilder.foldingArray.length) {
								throw new ParseException("Error during parsing. Invalid base pair position: "
										+ splitLine[4], lineNumber);
							}
							seqBuilder.addBasePairInfo(position, basePairIndex);
						}
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing. Missing base pair information.", lineNumber);
					}
					currentLineNumber++;

					if (splitLine[1].length() != 1)
						throw new ParseException("Error during parsing. Invalid sequence information: " + splitLine[1],
								lineNumber);

					// Residues are appended only while no structure is stored, so later structures
					// of the same sequence add pairing only and reuse the first symbols.
					if (seqBuilder.structures.isEmpty())
						seqBuilder.addSequenceSymbol(splitLine[1]);

				} else {
					throw new ParseException("Error in the number of columns.", lineNumber);
				}
			}
			line = br.readLine();
		}
		// Save last sequence and secondary structure information
		if (line == null && seqBuilder != null) {
			try {
				seqBuilder.addStructure();
			} catch (ParseException e) {
				LOGGER.error("", e);
			}
			// No later header follows, so the last pending structure and sequence are emitted
			// here.
			seqListBuilder.addRnaSequence(seqBuilder.getSequence());
		}

	}

	// Checks for duplicate sequences
	public static class RnaSeqListBuilder {

		private final SequenceConsumer callback;
		/**
		 * Maps each emitted name to its length. A later sequence with the same name but another
		 * length replaces the entry.
		 */
		private final Map<String, Integer> namesToLengths;

		RnaSeqListBuilder(SequenceConsumer callback) {

			this.callback = callback;
			namesToLengths = new HashMap<String, Integer>();

		}

		boolean hasRnaSequence(String name, int length) {

			Integer lengthObject = namesToLengths.get(name);
			// Returns true only when both the name and the length match.
			return lengthObject != null && lengthObject == length;
		}

		void addRnaSequence(Sequence sequence) throws PersistenceException {

			namesToLengths.put(sequence.getName(), sequence.getLength());
			callback.consume(sequence);
		}
	}

	public static class RnaSeqBuilder {

		private final SequenceBuilder sb;
		private final List<RnaStructure> structures;
		/**
		 * This array is reused for every structure of the sequence and never cleared. A complete
		 * block of rows rewrites every entry, because unpaired rows store -1.
		 */
		private final int[] foldingArray;
		private final String seqName;
		private double minimumFreeEnergy = Double.NaN;
		private int numberOfBadStructures = 0;
		private final ApplicationContext context;

		RnaSeqBuilder(final String seqName, final int seqLength, final String alphabetType,
				final ApplicationContext context) {

			sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
			sb.setAlphabet(null);
			foldingArray = new int[seqLength];
			structures = new ArrayList<RnaStructure>();
			this.seqName = seqName;
			this.context = context;

		}

		Sequence getSequence() throws PersistenceException {
			Sequence sequence = sb.finish();
			sequence.startNoUndoBlock();
			sequence.setName(seqName);
			HistoryEntry entry = new HistoryEntry("Imported from ct file", context);
			// A history entry is always added. Its comment appears only when structures with
			// pseudoknots were dropped, in singular or plural wording.
			if (numberOfBadStructures > 0) {
				if (numberOfBadStructures == 1) {
					entry.setComment("Failed to import " + numberOfBadStructures
							+ " structure with pseudoknots.");
				} else if (numberOfBadStructures > 1) {
					entry.setComment("Failed to import " + numberOfBadStructures
							+ " structures with pseudoknots.");
				}
			}
			sequence.addHistory(entry);
			RnaStructures.setStructures(sequence, new RnaStructures(structures));
			sequence.endNoUndoBlock();
			return sequence;
		}

		void addStructure() throws ParseException {
			try {
				// check for pseudoknots
				for (int i = 0; i < foldingArray.length; i++) {
					// Pseudoknot check: any position between i and its higher partner p that pairs
					// beyond p crosses the pair. For example, pairs 0-5 and 2-8 are counted and
					// thrown out.
					if (foldingArray[i] > i) {
						for (int j = i + 1; j < foldingArray[i]; j++) {
							if (foldingArray[j] > foldingArray[i]) {
								numberOfBadStructures++;
								throw new ParseException(
										"Secondary structure contains pseudoknots and are therefore ignored. Only sequence information is imported.",
										0);
							}
						}
					}
				}
				// The energy times ten is cast to int, so -21.3 becomes -213. An
				// IllegalArgumentException from the structure becomes a ParseException with offset
				// 0.
				RnaStructure structure = new RnaStructure(RnaStructure.formatEnergy(minimumFreeEnergy), foldingArray,
						RnaStructureTools.createStructureElements(foldingArray, (int) (10 * minimumFreeEnergy)),
						new Date(), 0);
				structures.add(structure);
			} catch (IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}

		void addSequenceSymbol(final String data) throws PersistenceException {
			sb.addSequenceData(data);
		}

		void addBasePairInfo(int basePair1, int basePair2) {
			foldingArray[basePair1] = basePair2;
			foldingArray[basePair2] = basePair1;
		}

		void addNonPairingInfo(int position) {
			foldingArray[position] = -1;
		}

		public void setMinimumFreeEnergy(double minimumFreeEnergy) {
			this.minimumFreeEnergy = minimumFreeEnergy;
		}

	}

}
