/*
 * Reads a tab-separated cytoband file and passes each valid row to the callback as a Cytoband
 * keyed by chromosome name. Columns are located by header name rather than by position. A default
 * five-column order applies until a line starting with "#" replaces it, and that header must then
 * name all five fixed columns. Rows with the wrong field count, or with a non-integer start or
 * end, are reported as skipped lines, and parsing continues.
 */
package com.zalvevio.base.algo.gis.imports.feature.bed;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.CytobandParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.datatypes.bioinformatics.cytoband.CytobandImpl;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BedParser that allows custom columns on top of the initial five which are mandatory
 */
public class CustomCytobandBedParser {

	/**
	 * Column names that every header must contain. Their positions are looked up in the current
	 * header for each row.
	 */
	private static enum FixedColumn {
		CHROM("chrom"),
		CHROM_START("chromStart"), 
		CHROM_END("chromEnd"),
		NAME("name"),
		GIE_STAIN("gieStain");
		
		public final String annotationKey;
		FixedColumn(final String annotationKey) {
			this.annotationKey = annotationKey;
		}
	}
	/**
	 * Further header names required beyond the fixed ones. As declared the list is empty, so no
	 * extra column is checked.
	 */
	private final String[] mandatoryCustomColumns = {
	};
	
	public void parse(File file, final CytobandParserCallback callback, final String featureType, final Activity activity) throws IOException, InterruptedException, ChromosomeRangeViolationException {
		final String fileName = file.getName();
		long fileLength = FileUtil.getUncompressedLength(file);
		LineNumberReader reader = new LineNumberReader(FileUtil.getBufferedReader(file));
		try {
			activity.setCurrentActivity("Scanning for header line");
			SingleLong bytesRead = new SingleLong(0L);
			// Default column order, used for files without a "#" header line.
			List<String> headers = Arrays.asList("chrom", "chromStart", "chromEnd", "name", "gieStain");
			activity.setCurrentActivity("Reading data");
			for ( String text = reader.readLine(); text!=null; text = reader.readLine() ) {
				// A header line can appear anywhere and replaces the column order for all
				// following rows. A missing fixed column aborts the read with IOException.
				if ( text.startsWith("#")) {
					headers = StringTools.splitAsList(text.substring(1), '\t');
					Set<String> headerSet = new HashSet<String>(headers);
					for ( FixedColumn c : FixedColumn.values() )
						if ( !headerSet.contains(c.annotationKey) )
							throw new IOException("Missing "+c.annotationKey+" column");
					for ( String c : mandatoryCustomColumns )
						if ( !headerSet.contains(c) )
							throw new IOException("Missing "+c+" column");
				} else {
					activity.checkStop();
					// Header lines do not count towards progress; each data line adds its length
					// plus one for the separator.
					bytesRead.n += text.length()+1;
					activity.checkStop();
					activity.setProgress((double)bytesRead.n/fileLength);

					text = text.trim(); // for ease of programming: trim the string first so that we don't have to handle that repeatedly.
						final List<String> values = StringTools.splitAsList(text, '\t'); // get all values of the line
						// The field count must match the header exactly, so a 5-name header
						// rejects a 6-field row.
						if ( values.size()!=headers.size() ){
							callback.skippedLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), fileName, "Illegal value count", ". Expected " + headers.size() + ", was " + values.size() + "."));
							continue;
						}
						
						String chromosome = values.get(headers.indexOf(FixedColumn.CHROM.annotationKey));
						String name = values.get(headers.indexOf(FixedColumn.NAME.annotationKey));
						String gieStain = values.get(headers.indexOf(FixedColumn.GIE_STAIN.annotationKey));
						
		      Integer start = getInteger(values.get(headers.indexOf(FixedColumn.CHROM_START.annotationKey)));
		      Integer end = getInteger(values.get(headers.indexOf(FixedColumn.CHROM_END.annotationKey)));
		      
		      if((start == null) || (end == null)){
		        callback.skippedLine(new FormatReaderSkippedEntry(text, reader.getLineNumber(), fileName, "Invalid start or end position", ""));
		        continue;
		      }
		      
    	    Cytoband cytoband = new CytobandImpl(name, start, end, gieStain);
		      
		      callback.handleCytoband(chromosome, cytoband);
				}
			}
			activity.setProgress(1.0);
		} finally {
			reader.close();
		}
	}

  /**
   * Returns null instead of throwing, so the caller can report the row as skipped and move on.
   */
  private Integer getInteger(String value){

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
    }

    return null;
  }
  
}
