/*
 * Imports plain FASTA files by wrapping the stream in a character reader and handing it to
 * FastaReader.parse, which passes the sequences to the SequenceConsumer. The two getSequences
 * variants differ only in whether a total file size is known for progress reporting. The
 * nucleotide and protein subclasses override the four-argument one.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.baseimplementation.importplugins.filters.FastaFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;

/**
 * The FASTA Importer loads 'Fasta sequence files' and passes the sequences
 * to a <code>SequenceConsumer</code>.
 */
public class FastaImportPlugin extends SequenceImportPlugin{
	
    /** Import group for this plugin */
    public static final String PLUGIN_GROUP = "free";
    
	/**
	 * A new FastaFilter is created on every call.
	 */
	public ClcFileFilter createFileFilter() {
		return new FastaFilter();
	}
	
	// variant taking the total file size, used for progress reporting
    public void getSequences(BufferedInputStream stream, String filename, SequenceConsumer consumer,
    		Activity progressMeasurer, long totalFileSize) 
    throws IOException, ParseException,PersistenceException, InterruptedException 
    {
		// Decodes with the platform default charset and adds no buffering on top of the given
		// stream.
		Reader in = new InputStreamReader(stream);
	    FastaReader.parse(in, consumer, progressMeasurer, totalFileSize);
    	
    }
	


	@Override
	public void getSequences(BufferedInputStream stream, String fileName, SequenceConsumer consumer,
			Activity progressMeasurer) throws IOException, ParseException,
			PersistenceException, InterruptedException {
		Reader in = new InputStreamReader(stream);
		// No file size is given here, so -1L is passed in its place.
		FastaReader.parse(in, consumer, progressMeasurer, -1L);
	}



    public String getClassKey(){
    	return "fasta";
    }

    public double getVersion(){
    	return 1.0;
    }

    public String getName(){
    	return "Fasta Importer";
    }

}
