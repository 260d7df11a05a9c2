/*
 * Reads a stream of PIR entries and hands each one to a SequenceConsumer as a Sequence. getAll
 * checks that the input opens with a ">" header, then calls getNextEntry repeatedly. Entries share
 * the current line through the line field, and getNextEntry leaves it holding the next entry's
 * header so the following call starts there. Each entry has a header giving type and ID, one
 * description line, and then sequence lines up to the next header or end of input.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.ClcBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parser for sequences in PIR format.
 */
public class PirParser {

	private ClcBufferedReader reader;
	private String description;
	private String seqType;
	private String idCode;
	private String line;
	public static final String SEQUENCE_TYPE = "PIR_SEQUENCE_TYPE";
	private Map<String, String> extraAnno;
	private final ApplicationContext ctx;

	/**
	 * Constructs a new PIR sequence parser.
	 * 
	 * @param is
	 */
	public PirParser(InputStream is, ApplicationContext ctx) {
		this.extraAnno = new HashMap<String, String>();
		this.reader = new ClcBufferedReader(new InputStreamReader(is));
		this.ctx = ctx;
	}

	/**
	 * Parse PIR sequence file.
	 * 
	 * @param is
	 * @param sc
	 * @param ctx
	 * @throws java.io.IOException
	 * @throws java.text.ParseException
	 * @throws com.zalvevio.api.base.persistence.PersistenceException
	 */
	public static void parse(InputStream is, SequenceConsumer sc,
			ApplicationContext ctx) throws IOException, ParseException, PersistenceException {
		PirParser pp = new PirParser(is, ctx);
		pp.getAll(sc);
	}

	private void getAll(SequenceConsumer sc) throws IOException, ParseException,
			PersistenceException {
		line = reader.peekLine();
		// Input whose first line lacks ">" is rejected before any entry is built.
		if (!line.startsWith(">")) {
			throw new ParseException("Malformed PIR format",
					reader.getCurrentLineNum());
		}
		// This advances past the header already held in line, so the next read returns the
		// description line.
		reader.readLine();
		// The loop stops once getNextEntry has read to end of input and left line null.
		while (line != null) {
			sc.consume(getNextEntry());
		}
	}

	private Sequence getNextEntry() throws IOException, ParseException,
			PersistenceException {
		SequenceBuilder seqBuilder = FactoryManager.getInstance()
				.getSequenceFactory().createBuilder();
		seqBuilder.setAlphabet(null);
		int lineNum = 1;
		while (line != null) {
			if (lineNum == 1 && line.startsWith(">")) {
				// Splitting on '>' and ';' turns ">P1;ABC" into "", "P1" and "ABC", so index 1 is
				// the type and index 2 the ID.
				String inf[] = line.split("[>;]");
				seqType = inf[1].trim(); // sequence type
				idCode = inf[2].trim(); // ID code
				extraAnno.put(SEQUENCE_TYPE, seqType);
			} else if (lineNum == 2) {
				// description, seqType and idCode are fields that each entry overwrites.
				description = line.trim();
			} else if (lineNum >= 3 && !line.startsWith(">")) { // line is part
																// of
				// sequence
				if (line.endsWith("*")) { // end of squence
					line = line.substring(0, line.length()-1);
				}
				if (line.startsWith("/") || line.endsWith("/")) {
					boolean start = line.startsWith("/");
					boolean end = line.endsWith("/");
					boolean all = start && end;
					if (start && !all) {
						line = line.substring(1);
					} else if (end && !all) {
						line = line.substring(0, line.length() - 1);
					} else if (all) {
						line = line.substring(1, line.length() - 1);
					}
				}
				// Dashes are dropped, so "AC-GT" adds "ACGT".
				line = line.replaceAll("-", "");
				seqBuilder.addSequenceData(line);
			} else {
				if (lineNum >= 3 && line.startsWith(">")) { // line is next line
															// in next sequence
					break;
				} else {
					throw new ParseException("Malformed PIR format",
							reader.getCurrentLineNum());
				}
			}
			lineNum++;
			line = reader.readLine();
		}

		HistoryEntry entry = new HistoryEntry("Imported from PIR format", ctx);
		Sequence sequence = seqBuilder.finish();
		// History, description and names are set inside a no-undo block so they are not recorded
		// as undoable edits.
		sequence.startNoUndoBlock();
		sequence.addHistory(entry);

		sequence.setDescription(description);
		sequence.setAccession(idCode);
		sequence.setName(idCode);

		sequence.endNoUndoBlock();
		return sequence;
	}

}
