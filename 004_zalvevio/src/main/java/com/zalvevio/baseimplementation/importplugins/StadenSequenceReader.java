package com.zalvevio.baseimplementation.importplugins;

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
 * Reads Staden sequence files (.sdn) into a Sequence.
 * 
 * Header lines start with '<'; the text before the first '>' gives the sequence
 * name and the remaining parts are added to the description. Without a header the
 * file name is used as name. Tags of the form <...> within sequence lines are dropped.
 * 
 * @see Sequence
 */

public class StadenSequenceReader
{
	private final LineNumberReader reader;
	private String currentLine;
	private final String fileName;
	private final ApplicationContext context;

	private StadenSequenceReader(InputStream input, String fileName, ApplicationContext applicationContext) 
	{
		reader = new LineNumberReader(new InputStreamReader(input));
		this.fileName = fileName;
		context = applicationContext;
	}

	/**
	 * Parses Staden input.
	 *
	 * @param input           InputStream containing Staden input
	 * @param fileName        The name of the file
	 * @param applicationContext     The ApplicationContext used to initialise the history
	 * @return The parsed sequence
	 * @throws IOException          Thrown if an I/O errors occurs
	 * @throws ParseException       Thrown if a syntax error occurs during parsing
	 * @throws PersistenceException Thrown if a database error occurs.
	 */
	public static Sequence read(InputStream input, String fileName, ApplicationContext applicationContext) throws IOException, ParseException, PersistenceException 
	{
		StadenSequenceReader reader = new StadenSequenceReader(input, fileName, applicationContext);
		return reader.readSequence();
	}

	private Sequence readSequence() throws IOException, ParseException, PersistenceException 
	{
		currentLine = reader.readLine();
		final HistoryEntry history = new HistoryEntry("Import of Staden sequence format (.sdn)", context);

		String retSeqName = null;
		String description = "";
		final SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
		seqBuilder.setAlphabet(null);
		
		try {
			while (currentLine != null) {

				if (currentLine.startsWith("<")) {

					// A header mentioning "xml" in any case is refused so XML files are not read
					// as Staden.
					if (currentLine.toUpperCase().indexOf("XML") >= 0)
						throw new ParseException("Seems to be an xml file", 0);
				
					final String[] tokens = currentLine.split(">");
				
					// "<--name--><info>" splits on '>' into "<--name--" and "<info". The leading
					// '<' and dashes and the trailing dashes are removed, giving "name".
					retSeqName = tokens[0].replaceAll("^<-*","").replaceAll("-*$", "");
				
					for(int i = 1; i < tokens.length; i++)
						description += tokens[i].replaceFirst("<", "")+"\n";
				
					currentLine = reader.readLine();
					// Sequence data starts on the line after the header and runs to the next blank
					// line.
					final StringBuffer retSeqData = readSequenceData();
				
					seqBuilder.addSequenceData(retSeqData.toString()); 
				
				} else {
					retSeqName = fileName.replaceAll(".sdn$", "");
					final StringBuffer retSeqData = readSequenceData();       
					seqBuilder.addSequenceData(retSeqData.toString());

				}

				// Reading continues after a blank line, so several blocks end up in one sequence.
				// The name comes from the last header seen.
				currentLine = reader.readLine();
			}
			
		} catch (IOException e) {
			
	    	throw e;
	    
		}
		
		final Sequence retSeq = seqBuilder.finish();
		retSeq.startNoUndoBlock();

		retSeq.setDescription(description);
		retSeq.setName(retSeqName);
		retSeq.addHistory(history);
		retSeq.endNoUndoBlock();

		return retSeq;
	}

	private StringBuffer readSequenceData() throws IOException, ParseException 
	{
		final StringBuffer retSeqData = new StringBuffer();
		
		try {
			
			// Stops at end of input or at a line that is empty or only whitespace.
			while(currentLine != null && currentLine.replaceAll("\\s", "").length() != 0) {

				// The pattern is greedy, so "AC<x>GT<y>TT" splits into "AC" and "TT". Everything
				// from the first '<' to the last '>' on a line is dropped.
				final String[] splitLine = currentLine.split("<.*>");
				currentLine = currentLine.replaceAll("\\s", "");

				for (int i = 0; i < splitLine.length; i++) {
					final String part = splitLine[i];
					
					// One rejected part aborts the whole read.
					if (AlphabetTools.couldBeSequenceData(part))
						retSeqData.append(part);
					else
						throw new ParseException("Illegal characters found", 0);
				}

				currentLine = reader.readLine();
			}
		} catch (IOException e) {
			
	    	throw e;
	    
		}

		return retSeqData;
	}

}
