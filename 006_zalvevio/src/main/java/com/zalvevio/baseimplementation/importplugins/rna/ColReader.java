package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.BasePair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Object for parsing COL files containing RNA sequences and secondary
 * structures.
 * 
 * Lines up to a "==========" line are skipped. The following header lines
 * give the sequence type, entry name, energy and the column numbers of the
 * residue, seqpos, alignpos and align_bp data. A "----------" line starts the
 * data rows of a structure and a "**********" line ends it.
 * <p>
 * Consecutive structures with the same entry name are added to the same
 * sequence.
 */

public class ColReader {

	/**
	 * Parses the specified stream and calls methods of the specified consumer
	 * for found sequences.
	 * 
	 * @param reader Reader
	 * @param callback Consumer
	 * @throws IOException
	 * @throws ParseException
	 * @throws PersistenceException
	 */
	public static void parse(final Reader reader, final SequenceConsumer callback, final ApplicationContext context)
			throws IOException, ParseException, PersistenceException {

		parse(reader, callback, null, context);
	}

	/**
	 * Parses the specified stream and calls methods of the specified consumer
	 * for found sequences.
	 * 
	 * @param reader Reader
	 * @param callback Consumer
	 * @param progressMeasurer Progress measurer
	 * @throws IOException
	 * @throws ParseException
	 * @throws PersistenceException
	 */
	public static void parse(final Reader reader, final SequenceConsumer callback, final Activity progressMeasurer,
			final ApplicationContext context) throws IOException, ParseException, PersistenceException {

		parseAll(reader, new RnaSeqListBuilder(callback), progressMeasurer, context);
	}

	private static void parseAll(final Reader reader, final RnaSeqListBuilder seqListBuilder,
			final Activity progressMeasurer, final ApplicationContext context) throws IOException, ParseException,
			PersistenceException {

		BufferedReader br = new BufferedReader(reader);
		String line = br.readLine();

		int currentLineNumber = -1;
		int residueColumn = -1;
		int seqPosColumn = -1;
		int alignBpColumn = -1;
		int alignPosColumn = -1;
		boolean startOfSeqAndStructureInfo = false;
		RnaSeqBuilder seqBuilder = null;
		int seqLength = 0;
		String seqName = null;
		boolean ignoreComments = true;
		boolean isSequenceDifferentFromPrevious = true;
		double minimumEnergy = Double.NaN;
		while (line != null) {
			currentLineNumber++;
			String[] splitLine = line.trim().split("(\\s)+");
			/* Ignore comment lines */
			if (ignoreComments) {

				if (splitLine.length == 2 && line.toLowerCase().matches(".*==========")) {
					ignoreComments = false;
				}
				line = br.readLine();
				continue;
			}
			/* Comment line is found: last line before structural information */
			if (line.toLowerCase().matches(".*----------")) {

				if (residueColumn == -1) {
					throw new ParseException("Missing residue information: ", currentLineNumber);
				}
				line = br.readLine();
				startOfSeqAndStructureInfo = true;
				isSequenceDifferentFromPrevious = true;

				if (seqBuilder != null) {
					if (seqName != null && seqBuilder.seqName != null)
						if (seqName != null && seqBuilder.seqName != null)
							isSequenceDifferentFromPrevious = !seqBuilder.seqName.equals(seqName);

				} else {
					isSequenceDifferentFromPrevious = true;
				}
				/* Save data if it is available */
				if (isSequenceDifferentFromPrevious && seqBuilder != null) {
					seqListBuilder.addRnaSequence(seqBuilder.getSequence());
					seqBuilder = new RnaSeqBuilder(context);
					seqBuilder.setSequenceName(seqName);
				}
				if (seqBuilder == null)
					seqBuilder = new RnaSeqBuilder(context);

				seqBuilder.setMinimumEnergy(minimumEnergy);
				seqBuilder.setSequenceName(seqName);
				seqBuilder.clearFoldingInfo();
				continue;
				/* End of the structure data: save the structure, if there is any */
			} else if (splitLine.length == 2 && splitLine[1].indexOf("**********") > -1) {

				seqBuilder.addStructure(seqLength);
				residueColumn = -1;
				seqPosColumn = -1;
				alignBpColumn = -1;
				alignPosColumn = -1;

				startOfSeqAndStructureInfo = false;
				seqLength = 0;
				line = br.readLine();
				/* Data of first lines before structural information */
			} else if (!startOfSeqAndStructureInfo) {

				if (splitLine.length < 3) {
					throw new ParseException("Error during parsing. ", currentLineNumber);
				}
				if (splitLine.length == 4 && line.toUpperCase().matches(".*COL")) {
					throw new ParseException("Error during parsing. ", currentLineNumber);
				}
				/* Sequence type: RNA, DNA, or protein sequence */
				if (splitLine[1].equals("TYPE")) {

					if (!(splitLine[2].equals("RNA") || splitLine[2].equals("DNA") || splitLine[2].equals("PROTEIN"))) {
						throw new ParseException("Error during parsing. Not a valid sequence type: " + splitLine[2],
								currentLineNumber);
					}
					line = br.readLine();
					/* Sequence name */
				} else if (splitLine.length >= 3 && splitLine[1].equals("ENTRY")) {

					seqName = splitLine[2];
					line = br.readLine();
				} else if (splitLine.length >= 3 && (splitLine[1].equals("Energy") || splitLine[1].equals("ENERGY"))) {

					try {
						minimumEnergy = Double.parseDouble(splitLine[2]);
					} catch (NumberFormatException e) {
						// Do nothing, save NaN instead.
					}
					line = br.readLine();
				} else if (splitLine.length == 4 && splitLine[3].equals("label")) {

					try {
						// Label is currently not saved
						line = br.readLine();
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing: " + splitLine[2], currentLineNumber);
					}
					/* Residue Index: Column with residue */
				} else if (splitLine.length == 4 && splitLine[3].equals("residue")) {

					try {
						residueColumn = Integer.parseInt(splitLine[2]);
						line = br.readLine();
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing: " + splitLine[2], currentLineNumber);
					}
					/* Column with sequence position index */
				} else if (splitLine.length == 4 && splitLine[3].equals("seqpos")) {
					try {
						seqPosColumn = Integer.parseInt(splitLine[2]);
						line = br.readLine();
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing: " + splitLine[2], currentLineNumber);
					}
					/* Column with alignment position index */
				} else if (splitLine.length == 4 && splitLine[3].equals("alignpos")) {
					try {
						alignPosColumn = Integer.parseInt(splitLine[2]);
						line = br.readLine();
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing: " + splitLine[2], currentLineNumber);
					}
					/* Column with the base pairing partner in alignment positions */
				} else if (splitLine.length == 4 && splitLine[3].equals("align_bp")) {
					try {
						alignBpColumn = Integer.parseInt(splitLine[2]);
						line = br.readLine();
					} catch (NumberFormatException e) {
						throw new ParseException("Error during parsing: " + splitLine[2], currentLineNumber);
					}
				} else {

					line = br.readLine();
					continue;
				}
			}
			/* Parse and save structural information */
			if (startOfSeqAndStructureInfo) {

				seqLength++;
				/* Read in the new sequence */
				if (seqBuilder.structures.isEmpty())
					seqBuilder.addSequenceSymbol(splitLine[residueColumn]);
				/* Build connection data */
				if (alignBpColumn > -1) {
					if (alignPosColumn == -1) {
						if (!splitLine[alignBpColumn].equals(".")) {
							seqBuilder.addBasePair(new BasePair(Integer.parseInt(splitLine[seqPosColumn]) - 1, Integer
									.parseInt(splitLine[alignBpColumn]) - 1));
						}
					} else if (!splitLine[alignBpColumn].equals(".")) {

						try {
							int seqPos = Integer.parseInt(splitLine[seqPosColumn]) - 1;
							int bpPos = Integer.parseInt(splitLine[alignBpColumn]) - 1;
							int alignPos = Integer.parseInt(splitLine[alignPosColumn]) - 1;
							seqBuilder.addBasePair(new BasePair(seqPos, bpPos + seqPos - alignPos));
						} catch (NumberFormatException e) {
							throw new ParseException("Expected integer for position index: ", currentLineNumber);
						}
					}
				}
				line = br.readLine();
			}
		}
		/* Save last sequence and secondary structure information */
		if (line == null && seqBuilder != null) {
			seqListBuilder.addRnaSequence(seqBuilder.getSequence());
		}
	}

	// Keeps track of the names of consumed sequences
	public static class RnaSeqListBuilder {

		private final SequenceConsumer callback;
		private final Set<String> names;

		RnaSeqListBuilder(SequenceConsumer callback) {

			this.callback = callback;
			names = new HashSet<String>();
		}

		boolean hasRnaSequence(String name) {

			boolean sequenceHasName = names.contains(name);
			return sequenceHasName;
		}

		void addRnaSequence(Sequence sequence) throws PersistenceException {

			names.add(sequence.getName());

			callback.consume(sequence);
		}
	}

	public static class RnaSeqBuilder {

		private final SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		private final List<RnaStructure> structures;

		private List<BasePair> foldingInfo;
		private ApplicationContext context;

		private String seqName;
		private double minimumEnergy;

		RnaSeqBuilder(final ApplicationContext context) {
			sb.setAlphabet(null);
			foldingInfo = new ArrayList<BasePair>();
			structures = new ArrayList<RnaStructure>();
			minimumEnergy = Double.NaN;
			this.context = context;
		}

		Sequence getSequence() throws PersistenceException {
			Sequence sequence = sb.finish();
			sequence.startNoUndoBlock();
			if (seqName != null) {
				sequence.setName(seqName);
			}
			HistoryEntry entry = new HistoryEntry("Imported from col file", context);
			sequence.addHistory(entry);
			if (!structures.isEmpty()) {
				RnaStructures.setStructures(sequence, new RnaStructures(structures));
			}
			sequence.endNoUndoBlock();
			return sequence;
		}

		void addStructure(int seqLength) throws ParseException {
			if (foldingInfo.isEmpty())
				return;

			/* Build folding array from base pair information list */
			int[] foldingArray = new int[seqLength];
			Arrays.fill(foldingArray, -1);
			Iterator<BasePair> iter = foldingInfo.iterator();
			while (iter.hasNext()) {
				BasePair bp = iter.next();
				if (bp.p1 < 0 || bp.p1 >= seqLength || bp.p2 < 0 || bp.p2 >= seqLength) {
					throw new ParseException("Base pair position outside of sequence: " + (bp.p1 + 1) + ", "
							+ (bp.p2 + 1), 0);
				}
				foldingArray[bp.p1] = bp.p2;
				foldingArray[bp.p2] = bp.p1;
			}

			try {
				RnaStructure structure = new RnaStructure(RnaStructure.formatEnergy(minimumEnergy), foldingArray,
						RnaStructureTools.createStructureElements(foldingArray), new Date(), 0);
				structures.add(structure);
			} catch (IllegalArgumentException e) {
				throw new ParseException(e.getMessage(), 0);
			}
		}

		void setMinimumEnergy(double minimumEnergy) {
			this.minimumEnergy = minimumEnergy;
		}

		void addSequenceSymbol(final String data) throws PersistenceException {
			sb.addSequenceData(data);
		}

		void addBasePair(final BasePair basePair) {
			this.foldingInfo.add(basePair);
		}

		void setSequenceName(String seqName) {

			this.seqName = seqName;
		}

		void clearFoldingInfo() {

			this.foldingInfo = new ArrayList<BasePair>();
		}

	}
}
