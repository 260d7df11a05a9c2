/*
 * Reads a tab-separated dbSNP table line by line and turns each usable row into mapping variants
 * handed to a VariantParserCallback. A header line starting with '#' maps column names to field
 * indexes; without one, the column enum's declaration order is taken as the layout. Each data row
 * is checked for a known chromosome, positions, strand, reference bases and observed alleles. A
 * row that fails a check is reported through callback.skippedLine instead of aborting the parse.
 * Minus-strand alleles are reverse-complemented, and -1 gap symbols are stripped from both
 * reference and alleles before they are compared.
 */
package com.zalvevio.base.algo;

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
import com.zalvevio.base.algo.DbSnpFormat.DbSnpColumn;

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

import static com.zalvevio.base.algo.DbSnpFormat.PLUS_STRAND;

//--------------------------------------------------------------------------------------------------------------------
// Parser that parses the dbSNP flat file downloaded from UCSC 
//--------------------------------------------------------------------------------------------------------------------

public class DbSnpParser
//--------------------------------------------------------------------------------------------------------------------
{ 
	//--------------------------------------------------------------------------------------------------------------------
	
	private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
	
	//--------------------------------------------------------------------------------------------------------------------	
	
	/*
	 * Returns the symbols without the -1 entries.
	 */
	public static byte[] stripGaps(byte[] symbols) 
	//--------------------------------------------------------------------------------------------------------------------
	{
		// Sizes the output by subtracting the count of -1 bytes, then copies every non-negative
		// byte in order; for example {0,-1,2} becomes {0,2}.
		byte[] result = new byte[symbols.length - ArrayTools.countOccurrences(symbols, (byte) -1)];
		int index = 0;
		for (byte b : symbols)
		{
			if(b>-1)
				result[index++] = b;
		}
		return result;
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Parses the supplied file and passes contents to handlers in {@code callback}.
	 *
	 * @param file the file with contents to read
	 * @param callback the handlers
	 * @param a an activity indicating progress and allowing the user to cancel
	 * @throws IOException  if an I/O error occurs while reading from {@code file}
	 * @throws InterruptedException if the the user cancelled the parsing
	 * @throws ChromosomeRangeViolationException  if thrown by the callback while handling variants
	 */
	public static void parseFile(File file, VariantParserCallback callback, Activity a)
	  throws IOException, InterruptedException, ChromosomeRangeViolationException
	//--------------------------------------------------------------------------------------------------------------------
	{
		// Opened before the try so the finally block below can always close it.
		LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file));
		String fileName = file.getName();
		long length = FileUtil.getUncompressedLength(file);
		long readCharacters = 0;

		Map<DbSnpColumn, Integer> headerMap = null;

		a.setCurrentActivity("Parsing file");
		// Starting at zero makes getLineNumber return the 1-based number of the line just read,
		// for example 1 after the first readLine.
		reader.setLineNumber(0);
		try
		{
			String line;
			line = reader.readLine();
			while (line != null)
			{
				// Adds one for the line terminator that readLine strips, so progress approximates
				// the fraction of the length reported by FileUtil that has been consumed.
				readCharacters += line.length() + 1;
				a.setProgress((double)readCharacters / (double)length);

				List<String> fields = StringTools.splitAsList(line, '\t');
				int lineNumber = reader.getLineNumber();

				// Lines starting with '#' are headers and rebuild the column map; every other line
				// is data.
				if (!line.startsWith("#"))
				{
					//no header seen: assume the columns in declaration order
					if(headerMap == null)
					{
						// Gives each column its ordinal as index, for example CHROM at 1 and
						// CHROMSTART at 2; this map is kept for all later rows until a header
						// replaces it.
						headerMap = new HashMap<DbSnpColumn, Integer>();
						for(DbSnpColumn column : DbSnpColumn.values())
						{
							headerMap.put(column, column.ordinal());
						}
					}
					
					//check chromosome
					String chromosomeName = "";
					// If a header omitted chrom, the name stays empty and the chromosome check is
					// skipped.
					if(headerMap.containsKey(DbSnpColumn.CHROM))
					{
						chromosomeName = fields.get(headerMap.get(DbSnpColumn.CHROM));
						if (!callback.isKnownChromosome(chromosomeName))
						{
							// Unknown-chromosome skips carry no line text and line number -1, the
							// same shape GffImport uses for its skipped chromosomes.
							callback.skippedLine(new FormatReaderSkippedEntry(
									null,
									-1,
									fileName,
									"Unknown chromosome: " + chromosomeName,
									null));
							line = reader.readLine();
							continue;
						}
					}
					
					try
					{						
						// Start position and strand are required; without them the row falls to
						// the 'Not a valid Region' branch below.
						if(headerMap.containsKey(DbSnpColumn.CHROMSTART) && headerMap.containsKey(DbSnpColumn.STRAND))
						{
							int start = -1;
							int end = -1;
							
							// A non-integer start or end throws ParseException, which the catch at
							// the end of this try reports as a skipped line.
							start = parsePosition(fields.get(headerMap.get(DbSnpColumn.CHROMSTART)),lineNumber);
							// End stays -1 when the header has no chromEnd column, which later
							// rules out fetching the reference from the callback.
							if(headerMap.containsKey(DbSnpColumn.CHROMEND))
								end = parsePosition(fields.get(headerMap.get(DbSnpColumn.CHROMEND)),lineNumber);
							
							// Only an exact '+' gives the plus strand; any other text, including
							// an empty field, is treated as minus.
							Region.Strand strand = fields.get(headerMap.get(DbSnpColumn.STRAND)).equals(PLUS_STRAND) ?
									Region.Strand.PLUS : Region.Strand.MINUS;
							
							//get bases
							byte[] reference = null;
							// Reference bases come from refNCBI first, then refUCSC, then the
							// callback's reference between start and end; each fallback is tried
							// only while reference is still null.
							if(headerMap.containsKey(DbSnpColumn.REFNCBI))
								reference = AlphabetTools.convertToBytes(fields.get(headerMap.get(DbSnpColumn.REFNCBI)), dnaAlphabet);
							if(reference == null && headerMap.containsKey(DbSnpColumn.REFUCSC))
								reference = AlphabetTools.convertToBytes(fields.get(headerMap.get(DbSnpColumn.REFUCSC)), dnaAlphabet);
							if(reference == null && end != -1)
								reference = callback.getReferenceSymbols(chromosomeName, start,end);
							else if(reference == null)
							{
								callback.skippedLine(new FormatReaderSkippedEntry(
										line,
										lineNumber,
										fileName,
										"No reference nor end position given",
										null));
								line = reader.readLine();
								continue;
							}
							
							// Gaps are stripped so the reference compares byte for byte with the
							// stripped alleles.
							byte[] referenceBytes = stripGaps(reference);
							
							//get alleles
							byte[][] alleleBytes;
							// Without an observed column the row has no alleles and is skipped.
							if(!headerMap.containsKey(DbSnpColumn.OBSERVED))
							{
								callback.skippedLine(new FormatReaderSkippedEntry(
										line,
										lineNumber,
										fileName,
										"No alleles given",
										null));
								line = reader.readLine();
								continue;
							}
							// Alleles are slash-separated, so 'A/G' gives two alleles.
							List<String> alleles = StringTools.splitAsList(fields.get(headerMap.get(DbSnpColumn.OBSERVED)), '/');
							alleleBytes = new byte[alleles.size()][];
							Set<String> distinctAlleles = new HashSet<String>();
							boolean noStrandshifting = true;
							for(int i = 0; i<alleles.size(); i++)
							{
								// Minus-strand alleles are reverse-complemented so they are
								// compared on the same strand as the reference.
								String allele = Region.Strand.MINUS.equals(strand) ? 
										AlphabetTools.getReverseComplement(alleles.get(i), dnaAlphabet) : 
											alleles.get(i);
								alleleBytes[i] = AlphabetTools.convertToBytes(allele, dnaAlphabet);
								alleleBytes[i] = stripGaps(alleleBytes[i]);
								// The set keeps the allele text after complementing but before gap
								// stripping, and it decides zygosity below.
								distinctAlleles.add(allele);
								// The flag stays true only if every stripped allele equals the
								// stripped reference.
								if(!Arrays.equals(referenceBytes, alleleBytes[i]))
									noStrandshifting = false;
							}
								
							// Such a row describes no change and is skipped; for example,
							// reference 'A' with observed 'A'.
							if(noStrandshifting)
							{
								callback.skippedLine(new FormatReaderSkippedEntry(
										line,
										lineNumber,
										fileName,
										"All alleles are identical to the reference",
										null));
								line = reader.readLine();
								continue;
							}
							
							//make mapping variants
							List<Variant> mappingVariants = new ArrayList<Variant>();
							// More than one distinct allele string means heterozygous: 'A/G' is
							// heterozygous and 'A/A' is homozygous.
							Zygosity zygosity = distinctAlleles.size() > 1 ? Zygosity.Heterozygous : Zygosity.Homozygous;
							
							for(byte[] b : alleleBytes)
							{
								// Each allele becomes an alteration at the start position against
								// the reference; a null result drops only that allele.
								SequenceAlteration sa = SequenceAlterationFactory.createHeuristicSequenceAlteration(
										start, b, referenceBytes);
								if(sa==null)
									continue;
								
								MappingVariant variant = new MappingVariant(sa, LinkageGroupImpl.createLinkageGroupNone());
								variant.setZygosity(zygosity);
								for(Map.Entry<DbSnpColumn, Integer> e : headerMap.entrySet())
								{
									//columns flagged optional are not added as annotations
									if(e.getKey().isOptional())
										continue;
									
									String value = "";
									// A row with fewer fields than the mapped index gets an empty
									// annotation value instead of an index error.
									if(fields.size() > e.getValue())
									{
										value = fields.get(e.getValue());
									}
									variant.addAnnotation(e.getKey().getColumnName(), value);
								}
								mappingVariants.add(variant);
							}
							// All of the row's variants go to the callback in one call; the list
							// is empty if every alteration came back null.
							callback.handleLineSingleSampleVariants(chromosomeName, "", "", mappingVariants);
						}
						else
						{
							callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Not a valid Region", "."));
						}

					}
					catch (ParseException ex)
					{
						// The detail text appends the row's chromStart field.
						callback.skippedLine(new FormatReaderSkippedEntry(line, lineNumber, fileName, "Not a valid integer", ": " + fields.get(headerMap.get(DbSnpColumn.CHROMSTART))));
					}

				}
				else //header
				{
					// A new header replaces any previous map entirely. Fields that match no column
					// name after '#' is removed are ignored, so absent columns are missing from
					// the map and their checks above fail.
					headerMap = new HashMap<DbSnpColumn, Integer>();
					for(int i = 0; i<fields.size();i++)
					{
						String s = fields.get(i).replace("#", "");
						for(DbSnpColumn c : DbSnpColumn.values())
						{
							if(c.getColumnName().equals(s))
							{
								headerMap.put(c, i);
								break;
							}
						}
					}
				}
				line = reader.readLine();
			}
			// Reached only when the whole file is read without an exception.
			a.setProgress(1.0);
		}
		finally
		{
			// Closing in finally releases the file even when a call inside the loop throws.
			reader.close();
		}
		
	}

	//--------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Parses a position.
	 * 
	 * @param scoreString the text to parse
	 * @param lineNumber the line number, used in the error message
	 * @return the parsed value
	 * @throws ParseException if scoreString can not be parsed into an {@code int} value.
	 */
	private static int parsePosition(String scoreString, int lineNumber) throws ParseException
	{
		try
		{
			return Integer.parseInt(scoreString);
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("Line " + lineNumber + ": expected integer, was " + scoreString, lineNumber);
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------------
}
