/*
 * Imports a text codon usage table into a CodonFrequencyTable. The static parse builds a parser
 * around the stream and calls parseTable. parseTable reads optional Name and GeneticCode lines,
 * then the codon lines, and stores each codon's count in a 4x4x4 array indexed by the DNA symbol
 * index of its three bases. The table's fractions and frequencies are then computed from those
 * counts.
 */
package com.zalvevio.baseimplementation.importplugins;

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

/**
 * This class describes the parser of a CodonFrequencyTable
 *
 */
public class CodonFrequencyTableParser {
    /**
     * Supplies the context recorded in every history entry the new table receives.
     */
    private final ApplicationContext context;
    /**
     * Tracks line numbers, so each ParseException reports where the input failed and the first
     * line of the stream can be kept out of codon parsing.
     */
    private final LineNumberReader reader;

    public CodonFrequencyTableParser(InputStream inputStream, ApplicationContext context){
        this.context = context;
        reader = new LineNumberReader(new InputStreamReader(inputStream));
    }

    /**
     * Each call uses a fresh parser, so no reader state carries over between streams; the stream
     * is read here but not closed.
     */
    public static CodonFrequencyTable parse(InputStream inputStream, ApplicationContext context) throws IOException, ParseException, PersistenceException{
        CodonFrequencyTableParser cn = new CodonFrequencyTableParser(inputStream, context);
        return cn.parseTable();
    }

    private CodonFrequencyTable parseTable() throws IOException, ParseException, PersistenceException{
        final CodonFrequencyTable freqTable = new CodonFrequencyTable();
        freqTable.addHistory(new HistoryEntry("new Codon Frequency Table", context));
        // The first line is used without a null check, so the stream needs at least one line.
        String line = reader.readLine();
        // Each array is indexed [first][second][third] base by alphabet symbol index, and only
        // indices 0 to 3 pass the range check below.
        final int  counts[][][] = new int[4][4][4];
        final double freqs[][][] = new double[4][4][4];
        final double fractions[][][] = new double[4][4][4];
        if(line.startsWith("Name: ")){
            freqTable.setName(line.split("Name: ")[1]);
            line = reader.readLine();
        }
        if(line.startsWith("GeneticCode: ")){
            // The value is parsed as a double and truncated, so 'GeneticCode: 11' and
            // 'GeneticCode: 11.0' both give code 11.
            freqTable.setGenCode(Double.valueOf(line.split("GeneticCode: ")[1].trim()).intValue());
            line = reader.readLine();
        }
        while(line != null){
            while(line != null && isBlank(line)){
                line = reader.readLine();
            }
            if(line == null){
                break;
            }
            // Lines starting with AmAcid are skipped. getLineNumber counts the lines read so far,
            // so the stream's first line, numbered 1, is never parsed as a codon even when it is
            // not a Name line.
            if(!line.startsWith("AmAcid") && reader.getLineNumber() >= 2){
                // Field 0 is ignored, and fields 1 to 4 are the codon, count, frequency and
                // fraction, so a data line needs at least five whitespace-separated fields.
                String lineArr[] = line.split("\\s+",5);
                String codon = StringTools.trim(lineArr[1]);
                String recFrequency = StringTools.trim(lineArr[2]);
                String codonFreq = StringTools.trim(lineArr[3]);
                String fraction = StringTools.trim(lineArr[4]);
                final Alphabet alph = AlphabetTools.getDnaAlphabet();
                if(codon.length() != 3){
                    throw new ParseException("Illegal argument in file!", reader.getLineNumber());
                }
                // getSymbolIndex maps each base letter to its index in the DNA alphabet, and the
                // check below accepts only results 0 to 3.
                byte symbol1 = alph.getSymbolIndex(codon.charAt(0));
                byte symbol2 = alph.getSymbolIndex(codon.charAt(1));
                byte symbol3 = alph.getSymbolIndex(codon.charAt(2));

                if (isOutOfRange(symbol1) || isOutOfRange(symbol2) || isOutOfRange(symbol3)) {
                    throw new ParseException("Non-DNA symbol (" + codon + ") found in file. The only allowed symbols are A, C, T and G.", reader.getLineNumber());
                }

                // A count written as '12.0' becomes 12, because intValue truncates toward zero.
                counts[symbol1][symbol2][symbol3] = Double.valueOf(recFrequency).intValue();
                freqs[symbol1][symbol2][symbol3] = Double.valueOf(codonFreq).doubleValue();
                fractions[symbol1][symbol2][symbol3] =  Double.valueOf(fraction).doubleValue();
            }
            line = reader.readLine();
        }
        // Only the counts go to the table; calcFraction and calcFrequencies derive its fraction
        // and frequency values from them, each with its own history entry.
        freqTable.setCounts(counts);
        freqTable.calcFraction(freqTable.getCounts(), new HistoryEntry("Set fraction", context));
        freqTable.calcFrequencies(freqTable.getCounts(), new HistoryEntry("Set Frequencies", context));
        return freqTable;
    }

    private boolean isOutOfRange(int symbol) {
        return symbol > 3 || symbol < 0;
    }

    private boolean isBlank(String line) {
        return line.trim().equals("");
    }
}
