/*
 * Variant of the FASTA importer that parses every record with the DNA alphabet, under its own name
 * and class key. Its filter accepts fa, fsa and fasta by extension only.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.FastaReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;

public class FastaNucleotideImportPlugin extends FastaImportPlugin
{

	/**
	 * Built on first use and then reused, so repeated createFileFilter calls on this instance
	 * return the same object.
	 */
	private ClcFileFilter fastaNucFilter;



	@Override
	public ClcFileFilter createFileFilter() 
	{
		if(fastaNucFilter == null){
			fastaNucFilter = new ClcFileFilter(new String[] {"fa", "fsa", "fasta"}, "Nucleotide FASTA");
		}
		
		return fastaNucFilter;
	}

	@Override
	public String getName() 
	{
		return "Fasta Nucleotide Importer";
	}
	
	@Override
	public String getClassKey() 
	{
		return "fasta_nuc";
	}
	
	@Override
    public void getSequences(BufferedInputStream stream, String filename, SequenceConsumer consumer,
            Activity progressMeasurer) 
    throws IOException, ParseException,PersistenceException, InterruptedException 
    {
        // Buffered reader over the platform-default decoding of the stream.
        Reader in = new BufferedReader(new InputStreamReader(stream));
	    // The DNA alphabet is passed explicitly, and this overload takes no file size for
	    // progress.
	    FastaReader.parse(in, AlphabetTools.getDnaAlphabet(), consumer, progressMeasurer);
    }

}
