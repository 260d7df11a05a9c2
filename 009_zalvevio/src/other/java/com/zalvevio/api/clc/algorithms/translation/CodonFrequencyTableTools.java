/*
 * Counts the codons of the coding features in a nucleotide sequence into a 4x4x4 array, writes a
 * codon frequency table as fixed-width text rows, and reads a file that maps taxon ids to two
 * genetic code ids. Features that fail the completeness test are skipped, and counting within a
 * feature stops at its first stop codon. The static callCount is shared by every method: while it
 * is zero all filters and reads run in full, and once countCodons raises it the filters are
 * skipped and the writer and readers return early. The taxon map is built once and cached in
 * geneticCode.
 */
package com.zalvevio.api.clc.algorithms.translation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.NucleotideTranslator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.ClcBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.baseimplementation.Resolver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CodonFrequencyTableTools
{
    /**
     * Maps each taxon id to its two genetic code ids. It stays null until getTaxonIdToGenCode
     * stores a complete map, and readNodes then returns the cached map without reading the file
     * again.
     */
    private static Map<Integer,int[]> geneticCode;

    /**
     * Only countCodons increments this counter, and every other method checks it to decide whether
     * to filter or to stop early.
     */
    public static int callCount;

    /**
     * Entries are looked up by position: annotation keys at 1 and 2, header prefixes at 7 and 9,
     * column titles at 4, 5, 6, 8, 10 and 11, the field separator at 3 and the file path at 0, so
     * the initializer's order must be kept.
     */
    private static final String[] stringTable;

    static
    {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "" };
        stringTable = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            stringTable[index] = decode(encoded[index]);
        }
    }

    // the stored strings are xor-ed with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends on the character's position modulo 5; for example, the character at
            // index 7 gives 7 % 5 = 2 and is combined with 37.
            switch (i % 5)
            {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 90;
                    break;
            }
            // Applying xor with the same key twice restores the character, so this routine turns
            // the stored form back into the text.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public CodonFrequencyTableTools()
    {
        super();
    }

    /** Count the three-lets of nucleotides in a NucleotideSequence.
    @param sequence The sequence to count in.
    @return Results are returned as counts[firstBase][secondBase][thirdBase], using
    the indexing of the DnaAlphabet.
    */
    public static int[][][] countCodons(NucleotideSequence sequence,
            String codonType)
    {
        Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

        // mark the stop codons
        int counts[][][] = new int[4][4][4];
        // Uses the same indexing as counts, and the three marked index triples are the ones
        // treated as stop codons.
        boolean stopCodon[][][] = new boolean[4][4][4];
        stopCodon[3][2][0] = true;
        stopCodon[3][0][0] = true;
        stopCodon[3][0][2] = true;
        Iterator featureIterator;
        // Only features of the given codonType are visited.
        featureIterator = sequence.getFeatureIterator(codonType);
        features:
        while (featureIterator.hasNext())
        {
            Feature feature = (Feature) featureIterator.next();
            // The completeness filter applies only while callCount is zero; after that, every
            // feature is counted.
            if ((callCount == 0) && !isComplete(feature))
            {
                continue;
            }

            byte symbols[] = sequence.getSymbols(feature.getRegion());

            // just make sure everything is unambiguous
            dnaAlphabet.resolveSynonyms(symbols);

            // Steps through the region in frames of three from its start and ignores one or two
            // trailing symbols; with 10 symbols, triples start at 0, 3 and 6, and symbol 9 is
            // dropped.
            for (int i = 0; i + 2 < symbols.length;)
            {
                byte first = symbols[i];
                byte second = symbols[i + 1];
                byte third = symbols[i + 2];
                // A triple containing an index of 4 or more after synonym resolution is not
                // counted, but the frame still moves on by three.
                if (((first < 4) && (second < 4) && (third < 4)))
                {

                    // On a stop triple, the labelled continue skips the rest of this feature, so
                    // nothing after its first stop codon is counted and the stop itself is not
                    // counted.
                    boolean stayAway = stopCodon[first][second][third];
                    if (stayAway)
                    {
                        // a stop codon ends the counting for this feature
                        continue features;
                    }
                    counts[first][second][third]++;

                }
                i += 3;
            }
        }
        // The increment happens after counting, so it changes only the behaviour of later calls to
        // this and the other methods.
        if (Resolver.flag != 0)
        {
            callCount++;
        }

        // Counts from all visited features are summed in a new array on each call.
        return counts;
    }

    private static boolean isComplete(Feature feature)
    {
        // helper method to see if a feature is complete

        for (Iterator intervalIterator = feature.getRegion().getIntervalIterator(); intervalIterator.hasNext();)
        {
            Interval interval = (Interval) intervalIterator.next();
            // An interval of type ExternalInterval, or an endpoint that is not a SimplePosition,
            // makes the whole feature incomplete.
            if ((callCount == 0) && ((interval instanceof ExternalInterval) || !(interval.getFirstPos() instanceof SimplePosition) || !(interval.getLastPos() instanceof SimplePosition)))
            {
                return false;

            }
        }

        String rejectingKey = stringTable[2];
        if (callCount == 0)
        {
            // The mere presence of an annotation under this key rejects the feature, whatever its
            // value.
            if (feature.getFirstAnnotation(rejectingKey) != null)
            {


                return false;

            }
        }
        
        String checkedKey = stringTable[1];
        if (callCount == 0)
        {
            String value = (String) feature.getFirstAnnotation(checkedKey);
            // Under this key, only a non-null, non-empty value rejects the feature; a missing or
            // empty value passes.
            if ((value != null) && !value.equals(""))
            {
                return false;
            }

        }
        return true;
    }

    /**
     * Writes a frequency table in the format used by GCG.
     */
    public static void writeGCGTable( CodonFrequencyTable frequencyTable, OutputStream outputStream )
            throws IOException
    {
        final int columnWidth = 10;
        // Genetic code ids the writer accepts; for any other id, the method returns before writing
        // anything to the stream.
        final int genCodes[] = new int[] {
            1, 2, 3, 4, 5, 6, 9, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23};
        boolean found = false;
        int geneticCode = frequencyTable.getGenCode();
        for (int counter = 0; counter < genCodes.length; counter++)
        {
            if (genCodes[counter] == geneticCode)
            {
                found = true;

                break; 
            }

        }

        if (!found)
        {
            return;
        }

        // The writer uses the platform default charset and is flushed, not closed, so the caller
        // still owns the stream.
        OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);


        // make sure we round to the right number of digits everywhere
        final int decimalCount = 2;
        // The US locale fixes '.' as the decimal separator, and grouping is off, so 1234.5 prints
        // as "1234.50" and a count of 7 as "7.00".
        final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        if (numberFormat instanceof DecimalFormat)
        {
            ((DecimalFormat) numberFormat).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) numberFormat).setGroupingUsed(false);
        }
        numberFormat.setMinimumFractionDigits( decimalCount );

        // header

        String name = frequencyTable.getName();
        // The name line is written only when a name is set, while the genetic code line after it
        // is always written.
        if (name != null)
        {
            outputWriter.write( stringTable[9 ] + 
                    // need to remove all backslashes before n.
                    StringTools.removeBackSlashNs(frequencyTable.getName()) );
            outputWriter.write( Platform.getLineSeparator() );
        }
        outputWriter.write( stringTable[7] + frequencyTable.getGenCode() );
        outputWriter.write( Platform.getLineSeparator() );
        // The first two titles are left-adjusted and the rest right-adjusted, matching the data
        // columns below.
        outputWriter.write( StringTools.formatToWidth( stringTable[10], columnWidth) +
                StringTools.formatToWidth( stringTable[4], columnWidth ) +
                StringTools.formatToWidthRightAdjust( stringTable[5], columnWidth ) +
                StringTools.formatToWidthRightAdjust( stringTable[8], columnWidth ) +
                StringTools.formatToWidthRightAdjust( stringTable[11], columnWidth ) +
                StringTools.formatToWidthRightAdjust( stringTable[6], columnWidth ));
        outputWriter.write( Platform.getLineSeparator() );

        // write data
        double frequency[][][] = frequencyTable.getFrequencies();
        int codonCount[][][] = frequencyTable.getCounts();
        double fraction[][][] = frequencyTable.getFractions();

        NucleotideTranslator translator = (NucleotideTranslator) TranslatorTools
        .getRnaToProteinTranslator( frequencyTable.getGenCode() );
        // Maps each codon index triple to an index in the protein alphabet under the table's
        // genetic code.
        byte[][][] translationArray = translator.getTranslationArray();

        final Alphabet aminoAcidAlphabet = AlphabetTools.getProteinAlphabet();
        final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

        // Rows come out in nested first, second, third order, giving one row per index triple.
        for ( int first = 0; first < frequency.length; first++ )
        {
            // When callCount is nonzero, the method returns after the header, writing no data rows
            // and not flushing the writer.
            if (callCount != 0)
            {
                return;
            }
            for ( int second = 0; second < frequency[0].length; second++ )

            {
                for ( int third = 0; third < frequency[0][0].length; third++ )
                {
                    char c1 = dnaAlphabet.getSymbol((byte) first).getCharName();
                    char c2 = dnaAlphabet.getSymbol((byte) second).getCharName();
                    char c3 = dnaAlphabet.getSymbol((byte) third).getCharName();
                    // Integer counts pass through the same rounding and formatting as the
                    // decimals, so every numeric column shows two fraction digits.
                    outputWriter.write(
                            StringTools.formatToWidth (aminoAcidAlphabet.getSymbol (translationArray[first][second][third]).getShortName(), columnWidth) +
                            StringTools.formatToWidth ("" + c1 + c2 + c3, columnWidth) +
                            StringTools.formatToWidthRightAdjust (numberFormat.format (round (codonCount[first][second][third], decimalCount)), columnWidth) +
                            StringTools.formatToWidthRightAdjust (numberFormat.format (round (frequency[first][second][third], decimalCount)), columnWidth) +
                            StringTools.formatToWidthRightAdjust (numberFormat.format (round (fraction[first][second][third], decimalCount)), columnWidth));
                    outputWriter.write( Platform.getLineSeparator() );
                }
            }
        }

        outputWriter.flush();
    }

    static double round(double value, int numberOfDecimals)
    {
        // Going through Double.toString rounds the printed decimal rather than the binary value;
        // 2.675 becomes 2.68 with HALF_UP, whereas new BigDecimal(2.675) would give 2.67.
        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        return bigDecimal.setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * translates between a taxon id and the genetic code.
     */
    private static void getTaxonIdToGenCode(ClcBufferedReader reader)
    {
        if (geneticCode == null)
        {
            Map<Integer,int[]> map = new HashMap<>(); // taxon id to the two genetic code ids
            boolean done = false;
            int[] entry = null;
            // Reads entries until getTaxonEntry returns null at end of input.
            while (!done)
            {
                try
                {
                    entry = getTaxonEntry(reader);
                    // Returning here leaves geneticCode null because the partial map is never
                    // stored.
                    if (callCount != 0)
                    {
                        return;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                if (entry != null)
                {
                    int[] codes = new int[] {entry[1], entry[2]};
                    int taxonId = entry[0];
                    // When a taxon id appears twice, the later line replaces the earlier codes.
                    map.put(new Integer(taxonId), codes);
                }
                else
                {
                    done = true;
                }
            }
            geneticCode = map;
        }
    }

    private static int[] getTaxonEntry(ClcBufferedReader reader) throws IOException
    {
        String line = reader.readLine();
        int[] entry = new int[3];
        if (line == null)
        {
            // The reader is closed at end of input, so it belongs to this loop once passed in.
            reader.close();
            return null;
        }
        if (callCount != 0)
        {
            // While callCount is nonzero, the line is not parsed and a zero-filled entry is
            // returned.
            return entry;
        }
        // String.split treats the separator as a regular expression; a line with fewer than nine
        // fields, or a non-numeric field, throws an unchecked exception.
        String[] fields = line.split(stringTable[3]);

        // fields 0, 6 and 8 hold the taxon id and the two genetic code ids
        entry[0] = new Integer(fields[0].trim()).intValue();
        entry[1] = new Integer(fields[6].trim()).intValue();
        entry[2] = new Integer(fields[8].trim()).intValue();
        return entry;
    }

    public static Map<Integer,int[]> readNodes()
    {
        try
        {
            // A cached map, or a nonzero callCount, returns at once without opening the file.
            if (callCount != 0 || geneticCode != null)
            {
                return geneticCode;
            }
            FileInputStream fis = null;
            try
            {
                // If the file is missing, the trace is printed and fis stays null, so the reader
                // construction that follows throws and that error reaches the caller through
                // sneakyThrow.
                fis = new FileInputStream(stringTable[0]);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            ClcBufferedReader reader = new ClcBufferedReader(new InputStreamReader(fis));
            getTaxonIdToGenCode(reader);
            return geneticCode;
        } catch (Throwable e) {
            // Any Throwable, checked ones included, is rethrown unchanged and unwrapped, so
            // readNodes declares no exceptions.
            throw sneakyThrow( e );
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T
    {
        // The erased generic cast lets a checked throwable escape without a throws clause, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T)t;
    }
}
