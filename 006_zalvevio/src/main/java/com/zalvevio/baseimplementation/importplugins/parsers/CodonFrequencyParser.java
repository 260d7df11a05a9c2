/*
 * Reads a text table of codon counts into a CodonFrequencyTable. The static parse call builds a
 * one-shot parser, and getAll consumes its line-counting reader. getAll first takes optional
 * "Name: " and "GeneticCode: " lines, then reads one whitespace-separated row per codon. Each
 * codon becomes three DNA alphabet indexes that address a 4x4x4 count array, and the table derives
 * its fractions and frequencies from those counts at the end.
 */
package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

public class CodonFrequencyParser {

	
	private final ApplicationContext ctx;
	private final LineNumberReader reader;

	public CodonFrequencyParser(InputStream in, ApplicationContext ctx) {
		this.ctx = ctx;
		this.reader = new LineNumberReader(new InputStreamReader(in));
	}
	
	
	public static CodonFrequencyTable parse(InputStream in, ApplicationContext ctx) throws IOException, ParseException, PersistenceException {
		
		CodonFrequencyParser cfr = new CodonFrequencyParser(in,ctx);
		return cfr.getAll();
	}

	
	private CodonFrequencyTable getAll() throws IOException, ParseException, PersistenceException {

		CodonFrequencyTable cft = new CodonFrequencyTable();
		cft.addHistory(new HistoryEntry("new Codon Frequency Table",ctx));
		String line = reader.readLine();
		
		int[][][] counts = new int[4][4][4];
		double[][][] fraction = new double[4][4][4];
		double[][][] frequencies = new double[4][4][4];
		
		if(line.startsWith("Name: ")) {
			String[] name = line.split("Name: ");
			cft.setName(name[1]);
			line = reader.readLine();
		}
		if (line.startsWith("GeneticCode: ")) {
			String[] genCode = line.split("GeneticCode: ");
			// The code is parsed as a double and then truncated, so "11" and "11.0" both give 11.
			cft.setGenCode(Double.valueOf(genCode[1].trim()).intValue());
			line = reader.readLine();
		}


		for (; line != null; line = reader.readLine()) {
			//skips empty lines, if there are a lot of them
			while (isEmpty(line)) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
			}
			if (line == null) {
				break;
			}			
			if (!line.startsWith("AmAcid")) {
				//only parse content after the header
				if (reader.getLineNumber()<2) {
					continue;
				}
				// The limit of 5 keeps everything after the fourth field in all[4]; "Ala GCT 12
				// 0.25 15.3" gives codon GCT, count 12, frequ 0.25 and fract 15.3.
				String[] all = line.split("\\s+", 5);
				String codon = StringTools.trim(all[1]);
				String count = StringTools.trim(all[2]);
				String frequ = StringTools.trim(all[3]);
				String fract = StringTools.trim(all[4]);
				
				Alphabet alph = AlphabetTools.getDnaAlphabet();
				
				if(codon.length()!=3) {
					throw new ParseException("Illegal argument in file!", reader.getLineNumber());
				}
				int i = alph.getSymbolIndex( codon.charAt(0) );
				int j = alph.getSymbolIndex( codon.charAt(1) );
				int k = alph.getSymbolIndex( codon.charAt(2) );
				if (isInvalidSymbol(i) || isInvalidSymbol(j) || isInvalidSymbol(k)) { 
					throw new ParseException("Non-DNA symbol (" + codon + ") found in file. The only allowed symbols are A, C, T and G.", reader.getLineNumber());
				}
				
				// Counts may be written as decimals; "12.0" is stored as 12.
				counts[i][j][k] = (int) Double.valueOf(count).doubleValue();
				frequencies[i][j][k] = Double.valueOf(frequ).doubleValue();
				fraction[i][j][k] = Double.valueOf(fract).doubleValue();				
			} 
		}
		// Only the counts go into the table; its fractions and frequencies are recomputed from
		// them, each with its own history entry.
		cft.setCounts(counts);
		cft.calcFraction(cft.getCounts(), new HistoryEntry("Set fraction",ctx));
		cft.calcFrequencies(cft.getCounts(), new HistoryEntry("Set Frequencies",ctx));
		return cft;
	}


	/**
	 * Rejects indexes outside 0 to 3, which would overrun the 4-wide arrays.
	 */
	private boolean isInvalidSymbol(int symbolIndex) {
		return symbolIndex > 3 || symbolIndex < 0;
	}


	private boolean isEmpty(String s) {
		String trimmed = s.trim();
		boolean isEmpty = trimmed.equals("");
		return isEmpty;
	}
	
	
}
