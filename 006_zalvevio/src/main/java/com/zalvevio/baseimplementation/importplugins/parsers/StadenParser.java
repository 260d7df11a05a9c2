package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * This parser is used to read sequences in Staden sequence format.
 */
public class StadenParser {

	private final LineNumberReader reader;
	private final String filename;
	private String line;
	private final ApplicationContext ctx;

	private StadenParser(InputStream is, String filename,
			ApplicationContext ctx) {
		this.reader = new LineNumberReader(new InputStreamReader(is));
		this.filename = filename;
		this.ctx = ctx;
	}

	/**
	 * 
	 * @param is
	 *            - input stream of the file to be read
	 * @param filename
	 *            - used to derive the sequence name if and only if nothing is
	 *            found in the beginning of the file.
	 * @param ctx
	 * 
	 * @return A Sequence parsed from the input stream.
	 * @throws IOException
	 * @throws ParseException
	 * @throws PersistenceException
	 */
	public static Sequence parse(InputStream is, String filename,
			ApplicationContext ctx) throws IOException, ParseException,
			PersistenceException {
		StadenParser stadenParser = new StadenParser(is, filename, ctx);
		return stadenParser.getAll();
	}

	private Sequence getAll() throws IOException, ParseException,
			PersistenceException {
		line = reader.readLine();
		HistoryEntry entry = new HistoryEntry(
				"Import of Staden sequence format (.sdn)", ctx);
		String name = null;
		StringBuilder description = new StringBuilder();
		Sequence sequence = null;
		SequenceBuilder sequenceBuilder = FactoryManager.getInstance()
				.getSequenceFactory().createBuilder();
		sequenceBuilder.setAlphabet(null);
		// Each block is an optional "<...>" header followed by sequence lines up to a blank line.
		// All blocks add to one sequence: the last header's name wins, and notes accumulate.
		while (line != null) {
			if (line.startsWith("<")) { // is header line
				// Any header containing "xml", in any case, is rejected.
				if (line.toUpperCase().indexOf("XML") >= 0) {
					throw new ParseException("Seems to be an xml file", 0);

				}
				// The first part is the name, with the leading '<' and dashes at both ends
				// stripped. For example, "<---abc--->" yields "abc".
				String[] substrings = line.split(">"); // >= 1 parts - at
														// least seperated
														// into id, notes
				// id
				name = substrings[0].replaceAll("^<-*", "")
						.replaceAll("-*$", ""); // strip the leading '<' and
												// dashes at both ends
				// description
				for (int i = 1; i < substrings.length; i++) {
					// Each later part is a note with its first '<' removed. For example,
					// "<abc><note>" adds "note" plus a newline.
					description.append(substrings[i].replaceFirst("<", "")
							+ "\n");
				}
				line = reader.readLine();
				sequenceBuilder.addSequenceData(parseSequence().toString());
			} else { // sequence is included without any id or notes
				// Without a header, the name is the file name minus a trailing ".sdn".
				name = filename.replaceAll(".sdn$", "");
				sequenceBuilder.addSequenceData(parseSequence().toString());
			}
			// This skips the blank line that ended the block.
			line = reader.readLine();
		}// end: while (line != null)
		sequence = sequenceBuilder.finish();
		sequence.startNoUndoBlock();
		sequence.setDescription(description.toString());
		sequence.setName(name);
		sequence.addHistory(entry);
		sequence.endNoUndoBlock();

		return sequence;
	}

	private StringBuffer parseSequence() throws IOException, ParseException {
		StringBuffer sequence = new StringBuffer();
		// A block ends at end of input or at a line that is empty or whitespace only.
		while (line != null && line.replaceAll("\\s", "").length() != 0) { // something
																			// worth
																			// processing
			String[] split = line.split("<.*>");
			line = line.replaceAll("\\s", "");// get rid of all whitespace;
			// The split pattern is greedy, removing everything from the first '<' to the last '>'
			// on a line. So "A<x>C<y>G" keeps only "A" and "G".
			for (int i = 0; i < split.length; i++) {
				String preparedLine = split[i];

				// Any fragment not accepted as sequence data fails the whole import.
				if (!AlphabetTools.couldBeSequenceData(preparedLine)) { // encountered
																		// illegal
																		// characters
					throw new ParseException("Illegal characters found", 0);
				}
				sequence.append(preparedLine);
			}

			line = reader.readLine();
		}
		return sequence;
	}

}
