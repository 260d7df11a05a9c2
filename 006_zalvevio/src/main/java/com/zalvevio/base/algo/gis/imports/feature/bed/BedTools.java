/*
 * Static helpers for tab-separated BED files. getFeatures reads each data line into a Feature,
 * grouped by chromosome. getHeaders pulls key/value settings from the first track line.
 * getSkippedFeatures reports per-chromosome counts of lines rejected by the length check. The
 * column count and the skip counts live in static fields that getFeatures resets at its start, so
 * getSkippedFeatures reflects the latest getFeatures call and returns null before the first one.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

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

public class BedTools {

	static final private int CHROM_COL=0;
	static final private int CHROM_START_COL=1;
	static final private int CHROM_END_COL=2;
	static final private int NAME_COL=3;
	static final private int STRAND_COL=5;
	/**
	 * Display names used as annotation keys, indexed by column position. Index 0 is not read,
	 * because the chromosome becomes the map key instead.
	 */
	static final private String[] COL_TO_NAME = new String[]{"Chromosome",
		"Start position",
		"End position",
		"Name",
		"Score",
		"Strand",
		"Thickly drawn start pos.",
		"Thickly drawn end pos.",
		"RGB value",
		"Number of blocks (exons)",
		"Block sizes",
		"Block starts"};
	
	// number of tab values in all lines of the file - if they don't match this number then the line is regarded as illegal.
	static private int numberOfTabValues = -1;
	/**
	 * Per-chromosome count of lines whose start lies beyond the sequence length reported by the
	 * length provider.
	 */
	static private HashMap<String,Integer> skippedFeatures;
	public static Map<String,List<Feature>> getFeatures(File annotationFile, GffTools.SequenceLengthProvider lengthProvider, Activity readingActivity) throws IOException, ParseException {

		LineNumberReader br = null;
		Map<String,List<Feature>> map = new HashMap<String, List<Feature>>();
		
		// Denominator for progress. Bytes are counted as characters plus one for the line
		// separator, so the fraction is approximate.
		long fileSize = annotationFile.length();
		
		br =  new LineNumberReader(new BufferedReader( new FileReader(annotationFile)));
		
		long bytesReadSoFar = 0;
		double fraction;
		
		// Reset so that the first data line of this file fixes the expected column count.
		numberOfTabValues = -1;
		skippedFeatures = new HashMap<String, Integer>();
		readingActivity.setCurrentActivity("Parsing file");
		br.setLineNumber(0);
		for( String s = br.readLine(); s!=null; s = br.readLine() )
		{
			bytesReadSoFar+=s.length()+1;
			fraction = ((double)bytesReadSoFar)/fileSize;
			readingActivity.setProgress(fraction);
			if (!s.startsWith("browser") && !s.startsWith("track") )
			{
				List<String> split =  StringTools.splitAsList(s,'\t');
				
				// The first non-header line sets the column count. For example, if it has 6
				// fields, a later 4-field line is skipped without notice.
				if (numberOfTabValues == -1) 
					numberOfTabValues = split.size();
				if(split.size() != numberOfTabValues)
					continue; // skip malformed features
				
				String chromName = split.get(CHROM_COL);
				
				// A non-numeric position throws NumberFormatException, which ends the whole read
				// rather than skipping the line.
				int chromStart = Integer.parseInt(split.get(CHROM_START_COL))   ;   
				int chromEnd   = Integer.parseInt(split.get(CHROM_END_COL))     ;
				
				// check if region fits the sequence
				if (lengthProvider != null && (chromStart > lengthProvider.getSequenceLength(chromName))
						){
					
					// The rejected line is only counted. Only the start is compared, so an end
					// past the sequence length is still accepted.
					Integer integer = skippedFeatures.get(chromName);
					if (integer==null)skippedFeatures.put(chromName, 1);
					else{
						skippedFeatures.put(chromName, integer+1);
					}
					
					continue;
				}else{
					
					boolean strandIsGiven = false;

					// A strand column exists only when the file has more than 5 columns. With it,
					// "+" gives PLUS and any other non-empty text gives MINUS.
					if (numberOfTabValues > STRAND_COL)
						strandIsGiven = !split.get(STRAND_COL).isEmpty();

					Region.Strand strand;
					// Without a strand value, the direction comes from the coordinates: start 200
					// and end 100 give MINUS.
					if (strandIsGiven)
						strand = split.get(STRAND_COL).equals("+") ? Region.Strand.PLUS : Region.Strand.MINUS ;
					else
						strand = chromStart <= chromEnd ? Region.Strand.PLUS : Region.Strand.MINUS ;
					// Files with only three columns get an empty feature name.
					String annotationsName = "";
					if (numberOfTabValues > NAME_COL)
						annotationsName = split.get(NAME_COL);

					Feature f = new Feature(annotationsName, new Region(chromStart,chromEnd,strand),"BED");
					
					//	Add all additional information as annotations
					List<ClcKeyValue> listKeyValues = new ArrayList<ClcKeyValue>();
					// Every column after the chromosome, including start, end and name, is copied
					// as an annotation keyed by its display name.
					for(int i=1;i<numberOfTabValues;i++)
						listKeyValues.add(new ClcKeyValue(BedTools.COL_TO_NAME[i], split.get(i)));
					f.addAnnotations(listKeyValues);
					
					List<Feature> list = map.get(chromName);
					if( list==null )
					{
						list = new DefaultIoList<Feature>();
						map.put(chromName,list);
					}
					list.add(f);
				}
			}
		}
		br.close();
		return map;
	}
	
	  /**
	   * Pick out the headers from a bed file, eg. line starting with
	   * "track name=Virus description="Viral Genes" visibility=1 colorByStrand="255,0,0 0,255,40" itemRgb="On", 
	   * which has header name=Viral, description=Viral Genes, visibility=1, ..
     * @param annotationFile
     * @return the headers of the first track line, or null if there is none
     */
    public static Map<String, String> getHeaders(File annotationFile) throws IOException, ParseException {
       
        LineNumberReader br = null;
        try{
            br = new LineNumberReader(new BufferedReader( new FileReader(annotationFile)));

            for( String s = br.readLine(); s!=null; s = br.readLine() )
            {
                // Only the first track line is used, and any later ones are ignored.
                if (s.startsWith("track"))
                    return parseHeaders(s);
            }
            return null;
            
        } finally{
            if (br!=null) br.close();
        }
    }

    private static Map<String, String> parseHeaders(String s) throws ParseException {
        
        Map<String, String> m = new HashMap<String, String>();
        String[] possibleKeys = new String[]{"name", "description", "priority", "useScore", "itemRgb"};
        for (String key : possibleKeys){
            if( s.contains(key)){

                // The quoted form is tried first. For description="Viral Genes", the text after
                // description=" is cut at the next quote, giving Viral Genes.
                Pattern regexTabName = Pattern.compile(key+"=\"");
                String[] splitString = regexTabName.split(s);
                if (splitString.length>1){

                    String doubleSplittedString = StringTools.split(splitString[1], '"')[0];
                    if (doubleSplittedString!=null && !doubleSplittedString.isEmpty())
                        m.put(key, doubleSplittedString);
                }else{
                    // The unquoted fallback cuts at the next space, so priority=2 yields 2.
                    Pattern regexTabNameNoQuotes = Pattern.compile(key+"=");
                    String[] splitStringNoQuotes = regexTabNameNoQuotes.split(s);
                    if (splitStringNoQuotes.length>1){ 
                        String doubleSplittedStringNoQuotes= StringTools.split(splitStringNoQuotes[1], ' ')[0];
                        if (doubleSplittedStringNoQuotes!=null && !doubleSplittedStringNoQuotes.isEmpty())
                            m.put(key, doubleSplittedStringNoQuotes );
                    }
                }
            }
        }
        return m;
    }
    
    /**
     * Returns the map built by the last getFeatures call itself, not a copy.
     */
    public static HashMap<String,Integer> getSkippedFeatures() {
        return skippedFeatures;
    }
}
