package com.zalvevio.base.algo;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.variation.VariantImportExportFacade;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Class that parses GVF (Genome Variation Format) files into CLC variants. */
public class GvfParser {

	/**
	 * Each constant's ordinal is used as the column index after splitting on tabs, so the
	 * declaration order must match the nine GVF columns.
	 */
	private static enum GvfColumn {
		SEQID,			//	0 The sequence that this feature lies on.
		SOURCE,			//	1 The source of this feature.
		TYPE,			//	2 The type of the sequence.
		START,			//	3 The start and end positions of this feature.  Must be less than
						//	  or equal to end.  Positions are numbered with the first base of
						//	  a chromosome being position 1 and are inclusive.
		END,			//	4 The end of the end position of the feature.  Must be greater than
						//	  or equal to start.
		SCORE,			//	5 Optional.  The score of the feature.  An integer value preferred.
		STRAND,			//	6 The strand that the feature is on.  Must be one of
						//	  {’+’,’-’,’.’,’?’}.
		PHASE,			//	7 The phase of the feature.  Must be in {’0’, ’1’, ’2’, ’.’}.  ’.’ is
						//	  unknown or irrelevant (non-coding).
		ATTRIBUTES		//	8 All other information describing features or IDs.  Arbitrary
						//	  number of tag/value pairs in the format tag=value.
	}
	private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
	/**
	 * Keeps only the id after a colon, for example "dbsnp:rs123" yields "rs123"; other id forms
	 * are ignored.
	 */
	private static final Pattern dbXrefPattern = Pattern.compile(".*:(rs\\d+|COSM\\d+)");
	/**
	 * Annotation key under which a non-empty SOURCE column is stored.
	 */
	public static final String sourceKey = "Source";


	/**
	 * Parses a GVF file, calling relevant methods in the provided {@link
	 * VariantParserCallback} for each entry.
	 * @param inputGvaFile  the file containing the GVF data.
	 * @param callback  the callback to call for extracted data.
	 * @param activity  an {@link Activity} to monitor and cancel parsing if requested.
	 */
	public static void parseFile(final File inputGvaFile, final VariantParserCallback callback, Activity activity)
			throws IOException, InterruptedException, ChromosomeRangeViolationException {
		LineNumberReader lnr = new LineNumberReader(FileUtil.getBufferedReader(inputGvaFile));
		String fileName = inputGvaFile.getName();
		// Progress divides characters read by the uncompressed length, so compressed input still
		// heads toward 1.
		long filesize = FileUtil.getUncompressedLength(inputGvaFile);
		long consumed = 0;

		activity.setCurrentActivity("Parsing file");
		try{
			String line = lnr.readLine();
			while (line != null) {
				// possible stop of import
				activity.checkStop();

				// Counted before trimming and for skipped lines too, so progress covers every line
				// read.
				consumed += line.length(); 
				line = line.trim();
				if (!"".equalsIgnoreCase(line) && !line.startsWith("#")){
					// meta lines start with two hashes (##)				
					if(line.startsWith("##")){
						handleMetaLine(line);
					}else{
						parseLine(line, lnr.getLineNumber(), fileName, callback);
					}
					activity.setProgress((double)consumed / filesize);
				}
				line = lnr.readLine();
			}	
			activity.setProgress(1.);
		}finally{
			lnr.close();
		}
	}
	
	private static void handleMetaLine(String line){
		// not supported yet
	}

	/**
	 * Parses a GVF line into CLC/HTS objects.
	 * @param line  the String of GVF data.
	 * @param lineNumber  the line number for logging purposes.
	 * @param fileName  the file name for logging purposes.
	 * @param callback  the callback to call for extracted data.
	 */
	private static void parseLine(String line, int lineNumber, String fileName, VariantParserCallback callback)
			throws ChromosomeRangeViolationException {
		// A line with fewer than nine columns is skipped, so every later column lookup by ordinal
		// is in range.
		List<String> parts = StringTools.splitAsListAndTrimEntries(line, '\t');
		
		if (parts.size() < GvfColumn.values().length){
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Line does not conform to GVF format.", "GVF must be nine tab-delimited columns."));
			return;
		}
		
		List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
		String seqid = parts.get(GvfColumn.SEQID.ordinal());
		String source = parts.get(GvfColumn.SOURCE.ordinal());
		// An empty source column adds no annotation.
		if (!"".equalsIgnoreCase(source)){
			annotations.add(new ClcKeyValue(sourceKey, source));
		}

		// Start becomes zero-based while end is kept, giving a half-open range; GVF 10..10 becomes
		// start 9, end 10.
		int start;
		try{
			// There is an automatic conversion to zero-based coordinates
			start = Integer.parseInt(parts.get(GvfColumn.START.ordinal())) - 1;
		}catch (NumberFormatException e){
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Feature start position is not a valid number.", ""));
			return;
		}
		
		int end;
		
		try{
			end = Integer.parseInt(parts.get(GvfColumn.END.ordinal()));
		}catch (NumberFormatException e){
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Feature end position is not a valid number.", ""));
			return;
		}
		
		// setting up score
		String scoreStr = parts.get(GvfColumn.SCORE.ordinal());
		// Whole numbers are tried first so they are stored as Integer; a score matching neither
		// pattern is left out.
		if(scoreStr != null && StringTools.isJavaInteger(scoreStr)){
			annotations.add(new ClcKeyValue("Score", Integer.parseInt(scoreStr)));
		}else if(scoreStr != null && StringTools.JAVA_DOUBLE_PATTERN.matcher(scoreStr).matches()){
			annotations.add(new ClcKeyValue("Score", Double.parseDouble(scoreStr)));
		}
		
		// setting up strand
		Region.Strand s;
		if (parts.size() > GvfColumn.STRAND.ordinal()){
			s = Region.Strand.fromShortString(parts.get(GvfColumn.STRAND.ordinal()));
		}else{
			s = null;
		}
		// An unrecognised or absent strand falls back to UNDEFINED, so only an explicit minus
		// strand triggers complementing.
		if (s == null){
			s = Region.Strand.UNDEFINED;
		}
		
		String sPhase = parts.get(GvfColumn.PHASE.ordinal());
		if (sPhase == null){
			sPhase = ".";
		}
		
		String attribs = parts.get(GvfColumn.ATTRIBUTES.ordinal());

		List<byte[]> variantBases = new ArrayList<byte[]>();
		Set<String> allelesHistorical = new HashSet<String>();
		byte[] referenceSymbols = null;
		Integer coverage = null;
		Zygosity zygosity = null;
		Integer count = null;
		Double frequency = null;
		Set<String> dbXrefs = new HashSet<String>();
		List<Integer> counts = null;
		List<Double> frequencies = null;
		
		// Parsing the attributes
		for(String attribPair : StringTools.splitAsListAndTrimEntries(attribs, ';')){
			// Branches test with contains on the whole pair, so the first matching key name wins
			// and a value containing one of these names can select its branch.
			if(attribPair.contains("Variant_seq")){
				// get all the variant bases
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size() != 2){
					callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Line does not conform to GVF format.", "Illegal format of Variant_seq"));
					return;
				}
				// Alleles are comma separated with optional spaces; each becomes one entry in
				// variantBases in file order.
				String[] alleles = values.get(1).split("\\s*,\\s*");				
				for(String allele : Arrays.asList(alleles)){
					// remove dashes. not supported yet
					String alleleBases = allele.replace("-", "");
					// Stored after dash removal, so "-" is recorded as an empty allele and counts
					// as one distinct allele.
					allelesHistorical.add(alleleBases);
					byte[] basesAsBytes = AlphabetTools.convertToBytes(alleleBases, dnaAlphabet);
					// test if any of the allele bases are illegal
					if (hasUnsupportedSymbols(basesAsBytes)){
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Allele contains unsupported symbols (" + allele + ")", null));
						return;
					}
					// Minus-strand bases are complemented in place before storing.
					if (Region.Strand.MINUS == s){
						dnaAlphabet.complement(basesAsBytes);
					}
					variantBases.add(basesAsBytes);
				}
			}else if(attribPair.contains("Reference_seq")){
				// get the reference sequence 
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size() == 2 ){
					String referenceSeqStr = values.get(1);
					// make sure that dash - can be used as in/del
					if ( referenceSeqStr != null && !referenceSeqStr.contains("~") && !referenceSeqStr.contains(".")){
						// remove dashes. not supported yet
						referenceSeqStr = referenceSeqStr.replace("-", "");
						referenceSymbols = AlphabetTools.convertToBytes(referenceSeqStr, dnaAlphabet);
					}
					if(referenceSymbols == null || hasUnsupportedSymbols(referenceSymbols)){
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Allele contains unsupported symbols (" + referenceSeqStr + ")", null));
						return;
					}
				}
				if (Region.Strand.MINUS == s){
					dnaAlphabet.complement(referenceSymbols);
				}
			}else if(attribPair.contains("Total_reads")){
				// get the coverage
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size() == 2){
					String coverageString = values.get(1); 
					if(".".equalsIgnoreCase(coverageString)){
						coverage = null;
					}else if(StringTools.INTEGER.matcher(coverageString).matches()){
						try{
							coverage = Integer.parseInt(coverageString);
						}catch (NumberFormatException e){
							throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
						}
					}else{
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Malformed allele count (" + coverageString + ")", null));
						return;
					}
				}
				
			}else if(attribPair.contains("Zygosity")){
				// get the zygosity
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size() == 2){
					// "hemizygous" is treated as homozygous; an unrecognised value leaves zygosity
					// null so the allele-count rule below decides.
					String zygosityStr = values.get(1).toLowerCase();
					if (zygosityStr.equalsIgnoreCase("heterozygous")){
						zygosity = Zygosity.Heterozygous;
					}else if (zygosityStr.equalsIgnoreCase("homozygous") || zygosityStr.equalsIgnoreCase("hemizygous")){
						zygosity = Zygosity.Homozygous;
					}else if (".".equals(zygosityStr)){
						zygosity = Zygosity.Unknown;
					}else{
						zygosity = null;
					}
				}
			}else if(attribPair.contains("Dbxref")){
				// get all relevant db xrefs
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if (values.size() == 2){
					String dbxref = values.get(1);
					Matcher matcher = dbXrefPattern.matcher(dbxref);

					while(matcher.find()){
						dbXrefs.add(VariantImportExportFacade.resolveDbXref(matcher.group(1)));
					}
				}
			}else if(attribPair.contains("Variant_reads")){
				// get allele counts
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size()== 2){
					String countString = values.get(1);					
					counts = new ArrayList<Integer>();
					// Counts are colon separated, one per allele, and "." becomes a null count for
					// that allele.
					for (String countAllele : StringTools.splitAsListAndTrimEntries(countString, ':')){
						if(".".equalsIgnoreCase(countAllele)){
							counts.add(null);
						}else if (StringTools.INTEGER.matcher(countAllele).matches()){
							try{
								counts.add(Integer.parseInt(countAllele));
							}catch (NumberFormatException e){
								throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
							}
						}else{
							callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Malformed allele count (" + countString + ")", null));
							return;
						}
					}
				}
				// Compared with the alleles already read, so Variant_seq must come earlier in the
				// attributes; the list is later indexed by variantIndex.
				if (counts != null && counts.size() != variantBases.size()){
					callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Number of allele counts does not match number of allele reads", null));
					return;
				}
			}else if(attribPair.contains("Variant_freq")){
				// get allele frequencies
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if(values.size()== 2){
					String frequencyString = values.get(1);					
					frequencies = new ArrayList<Double>();
					// Frequencies are comma separated, unlike counts, and "." becomes a null
					// frequency for that allele.
					for (String frequencyAllele : StringTools.splitAsListAndTrimEntries(frequencyString, ',')){
						if(".".equalsIgnoreCase(frequencyAllele)){
							frequencies.add(null);
						}else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(frequencyAllele).matches()){
							try{
								frequencies.add(Double.parseDouble(frequencyAllele));
							}catch (NumberFormatException e){
								throw new AssertionError("Matched pattern for either Integer, but a NumberFormatException was thrown when the value was passed.");
							}
						}else{
							callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Malformed allele count (" + frequencyString + ")", null));
							return;
						}
					}
				}
				if (frequencies != null && frequencies.size() != variantBases.size()){
					callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Number of allele counts does not match number of allele frequency", null));
					return;
				}
			}else{
				// other attributes become annotations
				List<String> values = StringTools.splitAsListAndTrimEntries(attribPair, '=');
				if (values.size() == 2){
						String key = values.get(0);
						String value = values.get(1);
						// ID is renamed to GVF_Id before being stored as an annotation.
						if(key.equalsIgnoreCase("ID")){
							key = "GVF_Id";
						}
						annotations.add(new ClcKeyValue(key, value));
				}
			}
		}
		// Set up variant and add to list
		if(start + 1 == end && (referenceSymbols != null && referenceSymbols.length == 0 || isInsertionType(parts.get(GvfColumn.TYPE.ordinal())))){
			start = start + 1;
		}
		// Equal start and end is allowed here, since it denotes the zero-length insertion site set
		// above.
		if (start > end){
			callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Start is not less than or equal to end.", ""));
			return;
		}
		
		// The reference sequence can be left out of the GFF file; we need to get it from the reference in that case
		if(referenceSymbols == null){
			// Only reached when no Reference_seq pair was given; the symbols come from the
			// callback for the half-open range.
			referenceSymbols = callback.getReferenceSymbols(seqid, start, end);
		}
		
		final List<Object> variants = CreateList.of();
		for(int variantIndex = 0; variantIndex < variantBases.size(); variantIndex++){
			try{
				// A null alteration drops that allele silently; an exception is only logged and
				// the remaining alleles are still processed.
				SequenceAlteration sa = SequenceAlterationFactory.createHeuristicSequenceAlteration(start, variantBases.get(variantIndex), referenceSymbols);
				if (sa != null){
					MappingVariant var = new MappingVariant(sa, LinkageGroupImpl.create());
					// Set zygosity based on test and de facto the ploidy
					if (zygosity != null){
						var.setZygosity(zygosity);
					}else{
						// Without an explicit zygosity, more than one distinct allele means
						// heterozygous; "A,G" gives heterozygous, "A,A" homozygous.
						if (allelesHistorical.size() > 1){
							var.setZygosity(Zygosity.Heterozygous);
						}else{
							var.setZygosity(Zygosity.Homozygous);
						}
					}
					for(String dbxref : dbXrefs){
						var.addDbXref(dbxref);
					}
					if (counts != null){
						var.setCount(counts.get(variantIndex));
					}
					if (coverage != null){
						var.setCoverage(coverage);
					}
					if (frequencies != null){
						var.setFrequency(frequencies.get(variantIndex));
					}
					var.addAnnotations(annotations);
					variants.add(var);
				}
			}catch(Exception e){
				if(ClcLogger.GenomicsGateway.isInfoEnabled()){
					ClcLogger.GenomicsGateway.info(e.getMessage());			
				}
				continue;
			}
		}
		// Called even when no variant was built, with an empty list.
		callback.handleLineSingleSampleVariants(seqid, "", variants);
	}
		
	/**
	 * Checks whether any of the given symbols could not be converted to the DNA alphabet.
	 * @param variantBases  the converted symbols.
	 * @return true if a negative (unsupported) symbol is present.
	 */
	private static boolean hasUnsupportedSymbols(byte[] variantBases){
		for (int i = 0; i<variantBases.length; i++){
			// Symbols outside the DNA alphabet convert to negative values.
			if(variantBases[i] < 0){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the names "insertion" and "ins" count, ignoring case.
	 */
	private static boolean isInsertionType(String sType){
		return ("insertion".equalsIgnoreCase(sType) || "ins".equalsIgnoreCase(sType));
	}
}
