package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts between the comma-separated read structure text and per-read lists of two-character
 * options, and validates that text. Each read's text is cleaned to ASCII letters and digits, then
 * cut into two-character options.
 */
public class IlluminaReadStructureParser {
	public static final char SEPARATOR = ',';

	public static final String ERROR_MESSAGE_LETTERS_AND_DIGITS = "The read structure must have one or more pairs of letters and digits.";
	public static final String ERROR_MESSAGE_WRONG_COUNT = "The read structure must have no comma when importing single-end reads, and a single comma when importing paired-end reads to separate read options for each pair.";
	
	
	/**
	 * Formats the given read structure options as Illumina read structure notation strings.
	 * 
	 * For example, ( (MI, MS), (T) ) will be formatted as "MI MS, T"
	 * 
	 * @param readStructures  read structure options, first index for pairs of reads, second index for options within a pair 
	 * @return the formatted string
	 */
	public static String formatReadStructureAsString( List<List<String>> readStructures )
	{
		StringBuilder sb = new StringBuilder();
		for ( List<String> readStructure : readStructures )
		{
			// The separator goes only between reads, so an empty outer list gives "" and a single
			// read gives no comma.
			if ( sb.length() > 0 )
				sb.append( SEPARATOR ).append( " " );
			sb.append( String.join( " ", readStructure ) );
		}
		return sb.toString();
	}
	
	/**
	 * Splits the read structure string at the separator, then parses each part into the list of options for that read. 
	 * 
	 * For example, "MI MS,T" will be parsed to ((MI, MS), (T)) 
	 * 
	 * @param readStructureStringValue	read structure string as defined in the UI
	 * @return	the list of read options per read
	 */
	public static List<List<String>> parseReadStructureFromString( String readStructureStringValue )
	{
		List<String> readStructureValues = splitReadStructure( readStructureStringValue );
		return parseReadStructure( readStructureValues );
	}
	
	/**
	 * Parses a list of read structure strings into a list of options per read. 
	 * 
	 * For example, ( "MI MS", "T1" ) will be parsed to ((MI, MS), (T1))
	 * 
	 * @param readStructureValues	list of read structure strings, one per read 
	 * @return	the list of read options per read
	 */
	public static List<List<String>> parseReadStructure( List<String> readStructureValues )
	{
		List<List<String>> readsOptions = new ArrayList<>();
		for ( String readStructureValue : readStructureValues )
		{
			// remove anything which is not a number or character (so spaces, tabs or other whitespace in general will be ignored)
			readStructureValue = readStructureValue.replaceAll("[^a-zA-Z0-9]", "" );
			
			List<String> readOptionsList = new ArrayList<>();
			// The cleaned text must have even length. An odd trailing character makes substring(i,
			// i+2) throw StringIndexOutOfBoundsException, which is why validation checks parity
			// before calling this. For example, "m1 s2" becomes ["M1", "S2"].
			for ( int i=0; i<readStructureValue.length(); i+=2 )
				readOptionsList.add( readStructureValue.substring( i, i+2 ).toUpperCase() );
			// A read that is empty after cleaning is dropped, so " , T1" yields one read, not two.
			// The count check depends on this.
			if (!readOptionsList.isEmpty())
				readsOptions.add( readOptionsList );
		}
		return readsOptions;
	}
	
	public static List<String> splitReadStructure( String readStructureStringValue )
	{
		// StringUtils.split drops empty tokens, so "T1,,T2" gives [T1, T2] and "" gives an empty
		// list. A null input makes List.of throw NullPointerException. The returned list is
		// immutable.
		return List.of( StringUtils.split( readStructureStringValue, SEPARATOR ) );
	}
	
	/**
	 * Checks if a read structure definition is valid, except the number of reads structures
	 * 
	 * @param readStructureValues	list of read structure strings as defined in the UI
	 * @return null if there are no errors in the definition, an error message otherwise
	 */
	public static String validateReadStructureExceptCount(List<String> readStructureValues)	
	{
		
		// First check the number of letters and digits for each read structure
		for ( String readStructureValue : readStructureValues )
		{
			// ignore anything which is not a letter or digit
			readStructureValue = readStructureValue.replaceAll("[^a-zA-Z0-9]", "" );

			// the remaining characters must form pairs
			if (readStructureValue.length() % 2 != 0)
				return ERROR_MESSAGE_LETTERS_AND_DIGITS;
		}
		
		// Every cleaned read has even length at this point, so parsing cannot throw.
		List<List<String>> readStructures = parseReadStructure( readStructureValues );
		
		// now check the allowed pairs of letter and number
		for ( List<String> readStructure : readStructures )
		{
			for ( String readOption : readStructure )
			{
				if ( readOption.length() != 2 )
					return ERROR_MESSAGE_LETTERS_AND_DIGITS;
				// Only ASCII letters and digits remain after cleaning, so this enforces
				// letter-then-digit. "1M" is rejected and "M1" passes.
				if ( !Character.isLetter( readOption.charAt(0) ) )
					return ERROR_MESSAGE_LETTERS_AND_DIGITS;
				if ( !Character.isDigit( readOption.charAt(1) ) )
					return ERROR_MESSAGE_LETTERS_AND_DIGITS;
			}
		}
		
		// Null means valid.
		return null;
		
	}
	
	/**
	 * Checks if a read structure definition is valid, taking the number of reads in account
	 * 
	 * @param readStructureValues	list of read structure strings as defined in the UI
	 * @return null if there are no errors in the definition, an error message otherwise
	 */
	public static String validateReadStructure(List<String> readStructureValues)	
	{
		// check the number of letters and digits
		String validateExceptCount = validateReadStructureExceptCount(readStructureValues);
		if ( validateExceptCount != null )
			return validateExceptCount;

		// check the read count
		List<List<String>> readStructures = parseReadStructure( readStructureValues );
		// Blank reads are dropped before counting, so "T1," counts as one read, and an empty
		// string counts as zero reads and fails here.
		if ( readStructures.size() != 1 && readStructures.size() != 2 )
			return ERROR_MESSAGE_WRONG_COUNT;
		
		return null;
		
	}
}
