package com.zalvevio.base.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads BED text into features grouped by chromosome, and reads the first track header. Parse
 * state lives in static fields, so each call replaces the counts left by the previous one.
 */
public class BedFileParser2
{
	static String[] columnNames = { "Chromosome", "Start position", "End position", "Name", "Score", "Strand",
			"Thickly drawn start pos.", "Thickly drawn end pos.", "RGB value", "Number of blocks (exons)", "Block sizes",
			"Block starts" };

	/**
	 * Column count of the first feature line, or -1 until one is seen. Later lines with a
	 * different count are skipped without error.
	 */
	private static int columnCount = -1;

	/**
	 * Per chromosome, how many lines were dropped because their start lies beyond the sequence
	 * length. Null until the first parse.
	 */
	private static HashMap<String, Integer> overLengthCounts;

	/**
	 * Reads a BED file.
	 * 
	 * @param file file in BED format
	 * @param lengths length provider which may be null
	 * @param activity	activity for reporting progress
	 * @return a Map object with each chr as a key with the corresponding list of features 
	 */
	public static Map<String, List<Feature>> parseBedFile(File file, GffTools.SequenceLengthProvider lengths, Activity activity) throws IOException, ParseException
	{
		// First build the list of features
		Map<String, List<Feature>> chromosomeFeaturesMap = new HashMap<String, List<Feature>>();

		long fileSizeInBytes = file.length();
		LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
		long charCount = 0;
		// Both statics are reset on each call, so getOverLengthCounts reflects only the latest
		// file.
		overLengthCounts = new HashMap<String, Integer>();
		columnCount = -1;
		
		activity.setCurrentActivity("Parsing file");
		reader.setLineNumber( 0 );
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			// Progress counts one extra char per line for the newline. Example: a 99-char line in
			// a 1000-byte file adds 100, which is 0.1 of the total.
			charCount += (line.length() + 1); // increase total number of chars read (+1 include newlines (\n))
			double fractionDone = ((double) charCount)/fileSizeInBytes;
			activity.setProgress( fractionDone );									
			
			if ( line.startsWith("browser") )		// browser lines are skipped
				continue;
			if ( line.startsWith("track") )			// track lines are skipped
				;
			else									// normal features
			{
				List<String> splitLine = StringTools.splitAsList(line,'\t');
				
				// set column count if line is the first line with features
				if(columnCount == -1)
				{
					columnCount = splitLine.size();				
				}

				// Every feature line must have the same number of tab-separated columns as the
				// first one.
				if(splitLine.size() == columnCount)
				{
					String sequenceName = splitLine.get(0);
					
					// get start and end
					int start = Integer.parseInt(splitLine.get(1));
					// Both positions must be integers; otherwise NumberFormatException ends the
					// whole parse.
					int end = Integer.parseInt(splitLine.get(2));
					
					// the region is outside the bounds of the sequence length
					if (lengths != null && start > lengths.getSequenceLength(sequenceName))
					{
						// Only the start is tested, so a feature that starts inside the sequence
						// but ends past it is kept. When lengths is null, nothing is dropped.
						Integer count = overLengthCounts.get(sequenceName);
						if (count == null)
							overLengthCounts.put(sequenceName, 1);
						else
							overLengthCounts.put(sequenceName, count+1);
						continue;
					}
					
					
					// get the strand
					boolean hasStrand = columnCount < 6 ? false : splitLine.get(5).isEmpty() ? false : true;
					// Column 6 gives the strand when it is present and non-empty, and any value
					// other than "+" means MINUS. Without it, the strand follows the order of
					// start and end.
					Region.Strand strand;
					if (hasStrand)
					{
						if ( splitLine.get(5).equals("+") )
							strand = Region.Strand.PLUS;
						else
							strand = Region.Strand.MINUS;
					}
					else
					{
						if ( start <= end )
							strand = Region.Strand.PLUS;
						else
							strand = Region.Strand.MINUS;
					}
					
					// get the text for feature name
					String name = "";
					// A name needs at least four columns; otherwise the feature name stays empty.
					if( columnCount > 3 )
					{
						name = splitLine.get(3);
					}
					
					// now create the feature
					Feature newFeature = new Feature(name, new Region(start, end, strand), "BED");
					
					// now add the annotations
					List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
					// Column 0 is the map key, so annotations start at column 1 and take their
					// labels from columnNames, which has 12 entries.
					for(int i = 1; i < columnCount; i++)
					{
						annotations.add(new ClcKeyValue(columnNames[i], splitLine.get(i)));
					}
					newFeature.addAnnotations(annotations);
					
					// now add it to the map
					List<Feature> featureList = chromosomeFeaturesMap.get(sequenceName); 
					// A list is created at the first feature of each chromosome; order within it
					// follows file order.
					if( featureList == null)
					{
						// Create new list
						featureList = new DefaultIoList<Feature>();
						chromosomeFeaturesMap.put(sequenceName, featureList);
					}
					featureList.add(newFeature);
				}
			}
		}
		
		reader.close();
		return chromosomeFeaturesMap;
	}

	/**
	 * This method will read everything until a line of the kind "track xyz" is encountered, whereupon it will parse that line.
	 * @param file file in BED format
	 * @return The key-value pairs of the parsed track line. Returns null if no track line was found.
	 */
	public static Map<String, String> readTrackHeader(File file) throws IOException, ParseException
	{
		LineNumberReader reader = null;
		try
		{
			reader = new LineNumberReader(new BufferedReader(new FileReader(file)));
			String line = reader.readLine();
			// Stops at the first line starting with "track", so later track lines are never read.
			// The finally block closes the reader on every path.
			while ( line != null)
			{
				if ( line.startsWith("track") )			// track
				{
					return parseTrackAttributes(line);
				}
				line = reader.readLine();
			}
			return null;
		}
		finally
		{
			if ( reader != null )
				reader.close();
		}
	}
	
	/**
	 * Extracts the five known keys from a track line. A quoted value runs to the next quote and an
	 * unquoted one to the next space. Example: track name="My genes" priority=2 gives name "My
	 * genes" and priority "2". Keys that are absent or have empty values are left out.
	 */
	private static Map<String, String> parseTrackAttributes(String line) throws ParseException
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] keys = new String[] { "name", "description", "priority", "useScore", "itemRgb" };
		for ( String key : keys )
		{
			if ( line.contains(key) )
			{
				String[] temp = Pattern.compile(key + "=\"").split(line);
				// One piece means no quoted key=" form was found, so the unquoted key= form is
				// tried next. Only the first occurrence is used.
				if ( temp.length > 1 )
				{
					String pattern = "\"";
					// first occurrence of pattern
					String value = StringTools.split(temp[1], pattern.charAt(0))[0];
					
					if ( value != null && !value.isEmpty() )
						map.put(key, value);
				}
				else
				{
					temp = Pattern.compile(key + "=").split(line);
					if ( temp.length > 1 )
					{
						String pattern = " ";
						// first occurrence of pattern
						String value = StringTools.split(temp[1], pattern.charAt(0))[0];
						
						if ( value != null && !value.isEmpty() )
							map.put(key, value);
					}
				}
			}
		}
		return map; // might be empty or have some values
	}

	/**
	 * Returns the live map from the most recent parse, keyed by sequence name; null before any
	 * parse.
	 */
	public static HashMap<String, Integer> getOverLengthCounts() 
	{
		return overLengthCounts;
	}
	
	
	
}
