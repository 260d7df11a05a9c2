/*
 * Reads a tab-separated UCSC SNP file line by line and turns each data line into mapping variants
 * that are handed to a VariantParserCallback. A '#' line builds a map from column to cell index,
 * and without one each column's enum ordinal is used. Each data line then goes through chromosome
 * check, position parsing, strand, reference and observed-allele handling. Rejected lines are
 * reported through the callback's skippedLine. The callback also supplies reference symbols when
 * the file has none.
 */
package com.zalvevio.base.algo.gis.imports.feature.ucsc;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.base.algo.gis.imports.feature.ucsc.UcscFileConstants.UcscColumns;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converter of ucsc mapping files to annotation types
 */
public class UcscTools {
	/**
	 * Marker value in the observed column; isObservedIsTooLong replaces it with a single "-"
	 * allele.
	 */
	private static final String OBSERVED_TOO_LONG = "lengthTooLong";

	/**
	 * Used both to convert symbol text to bytes and to reverse-complement minus-strand alleles.
	 */
	private final static Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();
	private static final char TAB = '\t';

	/**
	 * Creates an array of bytes without the gap symbol (-1 in byte format), a gap being present when observed is too long
	 * @param sym array to check for gaps
	 * @return array without gap symbols
	 */
	public static byte[] withoutGaps(byte[] sym) {
		// The result is sized by counting -1 bytes, and the loop copies only bytes above -1, e.g.
		// {0,-1,2} becomes {0,2}; an empty input gives an empty array.
		byte[] resultArray = new byte[sym.length-ArrayTools.countOccurrences(sym, (byte) -1)];
		int pos = 0;
		for(byte b : sym) {
			if(b > -1) { resultArray[pos++] = b; }
		}
	    return resultArray;
	} 
	
	/**
	 * Parses a UCSC file and given parsing in the callbacks
	 * @param file to parse
	 * @param callback to callback
	 * @param activity observer
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ChromosomeRangeViolationException
	 */
	public static void parse(File file, VariantParserCallback callback, Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {

		// Opened outside the try, and the finally block below closes it on every exit path,
		// including exceptions thrown by the callback.
		LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file));
		
		String fileName = file.getName();
		
		// Denominator for the progress fraction; progress is only an estimate because each line
		// adds its character count plus one for the newline.
		long fileLength = FileUtil.getUncompressedLength(file);
		long bytesReadSoFar = 0;

		Map<UcscColumns, Integer> headerUcscFileConstantMap = null;

		activity.setCurrentActivity("Parsing file");
		
	    reader.setLineNumber(0);
	     
        try {
	        for (String s = reader.readLine(); s != null; s = reader.readLine()) {

        		// A line of 99 characters adds 100, so with fileLength 1000 the fraction after it
        		// is 0.1.
        		bytesReadSoFar = bytesReadSoFar + s.length() + 1;
	        	double fraction = (double) bytesReadSoFar / fileLength;
	        	activity.setProgress(fraction);	        	
	        	
                // Split once per line and used for both header and data lines.
                List<String> splitString = StringTools.splitAsList(s, TAB);
                int lineNumber = reader.getLineNumber();
                
                // header line
                if (s.startsWith("#")) {
                	// A header replaces any earlier map. Each cell is stripped of '#' and matched
                	// to a column name, so "#bin\tchrom\tchromStart" maps BIN to 0, CHROM to 1 and
                	// CHROMSTART to 2. Unknown names are ignored.
                	headerUcscFileConstantMap = new HashMap<UcscColumns, Integer>();
                	for (int i=0; i < splitString.size(); i++){
                		String replace = splitString.get(i).replace("#", "");
                		for(UcscColumns col : UcscColumns.values()) {
                			if (col.getName().equals(replace)) {
                				headerUcscFileConstantMap.put(col, i);
                				break;
                			}
                		}                		
                	}

                	continue;
                }

                // Set the headerUcscFileConstantMap to a standard ordering of the
                // columns if not already parsed from a header
                if (headerUcscFileConstantMap == null){
                	// The ordinal map contains every column, so all later containsKey checks
                	// succeed for headerless files.
                	headerUcscFileConstantMap = new HashMap<UcscColumns, Integer>();
                	
                	for(UcscColumns col : UcscColumns.values()) {
            			headerUcscFileConstantMap.put(col, col.ordinal());
                	}
                }
                
                // read the line
                //
                String chrName = "";
                // Without a chrom column, chrName stays empty and no chromosome check is made.
                if (headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.CHROM)) {
	                chrName = splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.CHROM));
	                if (!callback.isKnownChromosome(chrName)) {
	                    FormatReaderSkippedEntry skipped = new FormatReaderSkippedEntry(null, -1, fileName, "Unknown chromosome: " + chrName, null);
	                    callback.skippedLine(skipped);
	                    continue;
	                }
                }

                // we need the strand information and the start position of the
                // variant on the chromosome
                //
                if ((!headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.STRAND)) ||
                	(!headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.CHROMSTART))) {
                	callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "Not a valid Region", "."));
                	continue;
                	
                }

                // -1 marks an end position that was not given, checked later before fetching the
                // reference.
                int chrStartPos = -1;
                int chrEndPos = -1;
                try {
                	// parseInt turns NumberFormatException into ParseException. The skip message
                	// below always shows the start cell, even when the end cell failed.
                	chrStartPos = parseInt(splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.CHROMSTART)), lineNumber);
                	
                	if (headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.CHROMEND)) {
                		chrEndPos = parseInt(splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.CHROMEND)), lineNumber);
                	}
                } catch (ParseException e) {
                	callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "Not a valid integer", ": " + splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.CHROMSTART))));
                    continue;
                }

                
                final Region.Strand strand =
                    splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.STRAND)).equals(UcscFileConstants.FREQUENCY_STRAND_POS) ? Region.Strand.PLUS : Region.Strand.MINUS;
                
                // collect the reference symbols
                //
                byte[] refSym = null;
                // refNCBI is preferred, and refUCSC is read only when refNCBI gave no symbols.
                if (headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.REFNCBI)) {
	                String ref = splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.REFNCBI));
	                refSym = AlphabetTools.convertToBytes(ref, DNA_ALPHABET);
                } 
                if ((refSym == null) && (headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.REFUCSC))) {
	                String ref = splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.REFUCSC));
	                refSym = AlphabetTools.convertToBytes(ref, DNA_ALPHABET);
                }

                // Some UCSC SNP files do not contain reference information
                // The chromosome and region information is required then
                //
                if (refSym == null){
                	// With no reference column, the end position is needed to ask the callback for
                	// the reference between start and end.
                	if (chrEndPos == -1){
	                	callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "No reference nor end position given", null));
                		continue;
                	}
                	
                	refSym = callback.getReferenceSymbols(chrName, chrStartPos, chrEndPos);
                }
                // get rid of gaps in case of insert in reference
                refSym = withoutGaps(refSym);
                
                // read observed
                if (!headerUcscFileConstantMap.containsKey(UcscFileConstants.UcscColumns.OBSERVED)) {
	                // observed column must be present. But some UCSC SNP entries have no observed column.
	                callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "No alleles given", null));
                }
                else {
	                // The observed cell is split on '/', e.g. "A/G" gives two alleles.
	                List<String> alleleVar = StringTools.splitAsList(splitString.get(headerUcscFileConstantMap.get(UcscFileConstants.UcscColumns.OBSERVED)), '/');
	                
			    	// Mutates alleleVar to a single "-" when the marker is found, so the loop
			    	// below sees one empty allele after gap removal.
			    	boolean observedIsTooLong = isObservedIsTooLong(alleleVar);
	                
		            byte[][] allele = new byte[alleleVar.size()][];
		            Set<String> uniqueAlleles = new HashSet<String>();
		            
		            boolean identity = true;
		            // parse the variations
		            for (int i = 0; i < alleleVar.size(); i++) {
		            	// On the minus strand each allele is reverse-complemented before comparing
		            	// with the reference, e.g. "A/G" becomes "T" and "C". uniqueAlleles stores
		            	// this oriented text.
		            	String symbols = Region.Strand.MINUS.equals(strand) ? AlphabetTools.getReverseComplement(alleleVar.get(i), DNA_ALPHABET) : alleleVar.get(i);
		                allele[i] = AlphabetTools.convertToBytes(symbols, DNA_ALPHABET);
		                // get rid of gaps in case of insert in reference
		                allele[i] = withoutGaps(allele[i]);
		                uniqueAlleles.add(symbols);
		                
		                // Stays true only if every allele equals the gap-free reference. For
		                // reference "A" and observed "A", the line is skipped below.
		                identity = identity && Arrays.equals(refSym, allele[i]);
		            }
		            
		            // A too-long marker never leads to this skip.
		            if (identity && !observedIsTooLong){
                    	callback.skippedLine(new FormatReaderSkippedEntry(s, lineNumber, fileName, "All alleles are identical to the reference", null));
		            	continue;
		            }

                    List<Variant> variants = new ArrayList<Variant>();
                    
                    // More than one distinct allele text gives heterozygous, so "A/G" is
                    // heterozygous while "G" or "A/A" is homozygous.
                    Zygosity zygosity = uniqueAlleles.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous;
		            
		            for (byte[] alleleSequenceAsBytes : allele) {
		    	        // One alteration is attempted per allele, including alleles equal to the
		    	        // reference; a null result adds no variant.
		    	        SequenceAlteration sequenceAlteration = 
		    	        	SequenceAlterationFactory.createHeuristicSequenceAlteration(chrStartPos, alleleSequenceAsBytes, refSym);

		    	        if (sequenceAlteration != null){
			                MappingVariant variant = new MappingVariant(sequenceAlteration, LinkageGroupImpl.createLinkageGroupNone());
	
			                // zygosity
			                variant.setZygosity(zygosity);
			                
			                // Every mapped, non-excluded column is copied under its name. A cell
			                // past the end of a short line becomes "", which happens often with
			                // the full ordinal map.
			                for (Map.Entry<UcscFileConstants.UcscColumns, Integer> ucscMapColumns :  headerUcscFileConstantMap.entrySet()) {
			                	if (ucscMapColumns.getKey().isExcluded()){
			                		continue;
			                	}
			                	String value = splitString.size() > ucscMapColumns.getValue() ? splitString.get(ucscMapColumns.getValue()) : "";
			                	variant.addAnnotation(ucscMapColumns.getKey().getName(), value);
			                }
	
			                variants.add(variant);
		    	        }

		            }
		            
		            // Called even when no alteration was created, so the list may be empty.
		            callback.handleLineSingleSampleVariants(chrName, "", "", variants);
                }
	        }
	        activity.setProgress(1);
        } finally {
        	reader.close();
        }
	}

	/**
	 * Checks whether observed is marked as too long and, if so, replaces the alleles by a single gap
	 *  
	 * @param alleleVar listing of alleles
	 * @return true if observed has a long length
	 */
	private static boolean isObservedIsTooLong(List<String> alleleVar) {
		// Only a lone marker entry counts; the marker among other alleles is left as it is.
		if ((alleleVar.size() == 1) && (OBSERVED_TOO_LONG.equals(alleleVar.get(0)))) {
    		alleleVar.clear();
    		alleleVar.add("-");

    		return true;
    	}

		return false;
	}
	
    /**
     * The ParseException offset is the line number, not a character position.
     */
    private static int parseInt(String s, int lineNumber) throws ParseException {
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new ParseException("Line " + lineNumber + ": expected integer, was " + s, lineNumber); }    	
    }
}
