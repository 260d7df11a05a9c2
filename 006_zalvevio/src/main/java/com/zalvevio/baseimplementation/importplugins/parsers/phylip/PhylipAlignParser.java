/*
 * Reads a PHYLIP alignment into an Alignment in one static pass. The header's first field fixes
 * the sequence count. A line starting with non-whitespace begins a sequence, with its name in the
 * first 10 columns. Later lines add residues to the current sequence or, after a blank line, to
 * each sequence in turn. The joined strings drive an alphabet guess, the factory builds the
 * alignment, and import history entries are recorded on each sequence and on the alignment.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.phylip;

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

/**
 * Parses Phylip alignment files.
 */

public final class PhylipAlignParser
{
	private PhylipAlignParser() {
	}

	/**
	 * Parse an Phylip alignment.
	 *
	 * @param input a reader on an input.
	 * @return the parsed Alignment
	 */

	public static Alignment parse(Reader input, ApplicationContext ctx)
		throws IOException, ParseException, PersistenceException
	{
		BufferedReader reader = new BufferedReader(input);
		String line = reader.readLine();
		// Only split[0], the sequence count, is read from the header; any further fields are
		// ignored.
		String[] split = line.substring(StringTools.indexOf(line, "\\S")).split("\\s+");
		int numSeqs;
		try {
			numSeqs = Integer.parseInt(split[0]);
		} catch (NumberFormatException e) {
			throw new ParseException("This line was not as expected:" + Platform.getLineSeparator() + line,0);
		}

		String[] names = new String[numSeqs];
		StringBuffer[] sb = new StringBuffer[numSeqs];
		for (int i = 0; i < sb.length; i++) {
			sb[i] = new StringBuffer();
		}
		// Starts at -1 so the first name line moves it to index 0.
		int nameCount = -1;
		// Stays null until the first blank line; while it is null, indented lines keep extending
		// the same sequence.
		Boolean isInterleaved = null;

		while ((line = reader.readLine()) != null) {
			if (line.matches("\\S+.*")) {
				nameCount++;
				names[nameCount] = line.substring(0,10).trim();
				sb[nameCount].append(StringTools.trim(line.substring(10)));
			} else if (! line.matches(".*\\S.*")) {
				isInterleaved = true;
				nameCount = 0;
			} else {

				sb[nameCount].append(StringTools.trim(line.substring(10)));
				// In interleaved blocks each indented line feeds the next sequence: after a blank
				// line they go to 0, 1, 2 and so on.
				if (isInterleaved != null && isInterleaved) {
					nameCount++;
				}
			}
		}

		String[] seqs = new String[numSeqs];
		for (int i = 0; i < seqs.length; i++) {
			seqs[i] = sb[i].toString();
		}

		StringBuffer tmpSb = new StringBuffer();
		for (int i = 0; i < seqs.length; i++) {  // determine the alphabet
			String string = seqs[i];
			for (int j = 0; j < string.length(); j++) {
				char c = string.charAt(j);
				if (c == '-') {
					continue;
				} else {
					tmpSb.append(c);
				}
			}
			// Checked only after a whole sequence, so the gap-free sample can exceed 1000
			// characters: two 600-residue sequences give 1200.
			if (tmpSb.length() > 1000) {
				break;
			}
		}
		String alpha = AlphabetTools.guessAlphabet(tmpSb.toString());

		// Anything not guessed as protein or RNA is treated as DNA.
		Alphabet alphabet = AlphabetTools.getDnaAlphabet();
		if (alpha == AlphabetTools.PROTEINTYPE) {
			alphabet = AlphabetTools.getProteinAlphabet();
		} else if (alpha == AlphabetTools.RNATYPE) {
			alphabet = AlphabetTools.getRnaAlphabet();
		}

		Alignment alignment =  FactoryManager.getInstance().getAlignmentFactory().createAlignment(alphabet, names, seqs);
		// Both blocks open before any history entry is added and close only after the alignment's
		// own entry.
		alignment.startNoChildHistoriesBlock();
		alignment.startNoUndoBlock();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			alignment.getSequence(i).addHistory(new HistoryEntry("Imported sequence in PHYLIP alignment", ctx));
		}

		alignment.addHistory(new HistoryEntry("Alignment imported from PHYLIP format", ctx));
		alignment.endNoChildHistoriesBlock();
		alignment.endNoUndoBlock();
		return alignment;
	}

}
