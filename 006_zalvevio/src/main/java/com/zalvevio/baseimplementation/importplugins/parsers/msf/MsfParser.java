package com.zalvevio.baseimplementation.importplugins.parsers.msf;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser class for GCG/MSF files. The file starts with a header which is collected as the description of the alignment. The header is
 * terminated by a line containing only "//".<BR> Following the header are blocks containing the sequences one at a time, each line
 * starting with the name followed by characters of the sequence. Lines consisting only of numbers are skipped. The '.' serves as a gap
 * character and '~' both as gap character and lead character. We make all gaps '-'.<BR>
 */
public class MsfParser {

	private String[] names;

	private String[] sequences;

	private String description;

	private Alphabet alphabet;

	private HistoryEntry entry;

	private LineNumberReader reader;

	private String line;

	/**
	 * All parsing happens here, so names, sequences, description and alphabet are filled in before
	 * parse reads them.
	 */
	private MsfParser(Reader in, ApplicationContext ctx) throws IOException, ParseException {
		reader = new LineNumberReader(in);
		entry = new HistoryEntry("Imported Alignment from MSF format", ctx);
		parseAll(reader);
	}

	public static Alignment parse(Reader reader, ApplicationContext ctx) throws IOException, ParseException, PersistenceException {
		MsfParser parser = new MsfParser(reader, ctx);
		// Each kept header line is prefixed with "\n", so the description starts with one; this
		// strips only that leading newline.
		parser.description = parser.description.replaceAll("^\n", "");
		parser.entry.setComment(parser.description);
		// The alphabet is only set from the header when it says protein. Otherwise it is guessed
		// per sequence: protein overrides everything, and RNA only replaces DNA, so one protein
		// sequence makes the whole alignment protein.
		if (parser.alphabet != AlphabetTools.getProteinAlphabet()) {
			parser.alphabet = AlphabetTools.getDnaAlphabet();
			// guess alphabet
			for (int i = 0; i < parser.sequences.length; i++) {
				if (AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(parser.sequences[i])) {
					if (parser.alphabet != AlphabetTools.getProteinAlphabet()) {
						parser.alphabet = AlphabetTools.getRnaAlphabet();
					}
				} else if (AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(parser.sequences[i])) {
					parser.alphabet = AlphabetTools.getProteinAlphabet();
				}
			}
		}
		Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(parser.alphabet, parser.names,
				parser.sequences);
		// Per-sequence histories are added inside the no-child-histories block. The alignment's
		// own entry is added after that block closes but still inside the no-undo block.
		alignment.startNoUndoBlock();
		alignment.startNoChildHistoriesBlock();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence in MSF alignment", ctx));
		}
		alignment.endNoChildHistoriesBlock();
		alignment.addHistory(parser.entry);
		alignment.endNoUndoBlock();
		return alignment;
	}

	/*
	 * This method parses all the lines of the file
	 */
	private void parseAll(LineNumberReader reader) throws IOException, ParseException {
		// The current line is kept in a field and shared between the header loop and the block
		// loop.
		line = reader.readLine();
		description = "";
		List<String> names = new ArrayList<String>();
		List<StringBuffer> sequences = new ArrayList<StringBuffer>();
		StringBuffer[] temp = null;
		boolean start = false; // indicates that we have parsed the
		// first part of the file
		boolean startColumn = false; // indicates that we are in the a
		// new "column" part
		while (line != null) {
			// Header loop: end of input before the "//" line is rejected as malformed.
			while (!start) { // parse the header of the file.
				if (line == null)
					throw new ParseException("Malformed GCG/MSF file", 0);
				if (line.matches(".*MSF:.*Type:.*")) {
					String[] split = line.split("Type:\\s++");
					// A type starting with "P" selects protein; any other type leaves the alphabet
					// to be guessed later.
					if (split[1].startsWith("P")) {
						alphabet = AlphabetTools.getProteinAlphabet();
					}
				} else if (line.matches("^\\s++!!AA_MULTIPLE_ALIGNMENT.*")) {
					alphabet = AlphabetTools.getProteinAlphabet();
				} else if (line.matches("^//$")) {
					start = true;
					line = reader.readLine();
					break;
				}
				// Empty header lines are dropped from the description.
				if (line.length() != 0) {
					description += "\n";
					description += line;
				}
				line = reader.readLine();
			}
			if (line == null)
				throw new ParseException("Malformed GCG/MSF file", 0);
			// Leading whitespace is removed, then the line is split once at the first whitespace
			// run, e.g. "  seq1 ACGT. ACGT" gives ["seq1", "ACGT. ACGT"].
			String[] fields = line.replaceAll("^\\s++", "").split("\\s++", 2);
			// An all-digit first field marks a column ruler line, which is skipped.
			if (fields.length > 0 && StringTools.DIGITS.matcher(fields[0]).matches()) {
				// skip line with numbers.
				line = reader.readLine();
				continue;
			}
			// Create the names and sequences array
			if (line.replaceAll("\\s++", "").length() != 0 && !startColumn) {
				if (fields[0] != null)
					names.add(fields[0]);
				StringBuffer buffer = new StringBuffer(fields[1].replaceAll("\\s++", "").replaceAll("[.]", "-").replaceAll("[~]", "-"));
				sequences.add(buffer);
			} else if (line.replaceAll("\\s++", "").length() == 0 && names.size() > 0 && !startColumn) {
				// Create the names array, make it an array of
				// Strings and get the sequences out of the
				// StringBuffer and save them in an array
				this.names = (String[]) names.toArray(new String[0]);
				// The first blank line after at least one name freezes the name list; later blocks
				// only append to these buffers. Blank lines before any name are ignored.
				temp = (StringBuffer[]) sequences.toArray(new StringBuffer[0]);
				startColumn = true;
			}
			// create the sequences in the sequence array.
			else if (line.replaceAll("\\s++", "").length() != 0 && startColumn) {
				// Later blocks are matched to sequences by name, not by position; an unknown name
				// throws.
				String name = fields[0];
				if (name.length() == 0) { // Skip lines without a name.
					line = reader.readLine();
					continue;
				}
				int num = getSequenceNumber(name);
				temp[num] = temp[num].append(fields[1].replaceAll("\\s++", "").replaceAll("[.]", "-").replaceAll("[~]", "-"));
			}
			line = reader.readLine();
		}
		// Parse the sequences into the sequences array
		if (temp == null)
			throw new ParseException("Malformed GCG/MSF file", 0);
		// If no blank line followed the first block, temp is still null and the file is rejected
		// just above.
		this.sequences = new String[temp.length];
		for (int i = 0; i < temp.length; i++) {
			this.sequences[i] = temp[i].toString();
		}
	}

	/*
	 * Returns the number of the sequence, in the sequence array, with name "name"
	 */
	private int getSequenceNumber(String name) throws ParseException {
		// Linear search; with duplicate names the first match always wins. An unknown name throws
		// with the reader's current line number.
		for (int i = 0; i < names.length; i++) {
			if (name.compareTo(names[i]) == 0) {
				return i;
			}
		}
		throw new ParseException("Malformed file", reader.getLineNumber());
	}

}
