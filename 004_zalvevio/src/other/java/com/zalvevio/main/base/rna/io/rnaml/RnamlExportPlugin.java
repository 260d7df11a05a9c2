/*
 * Exports one nucleotide sequence as an RNAML XML document. canExport offers the plugin only for a
 * single nucleotide sequence. doExport passes that element to exportSequence, which derives a
 * molecule type from the alphabet, lets RnamlWriter write the document and closes the stream.
 * Failures during export are logged and reported as a false result instead of being thrown.
 */
package com.zalvevio.main.base.rna.io.rnaml;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.baseimplementation.importplugins.rna.RnamlFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;

public class RnamlExportPlugin extends ExportPlugin 
{
   public static final String PLUGIN_GROUP = "rna";
   private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RnamlExportPlugin");

  	public RnamlExportPlugin() 
	{
	}  

  	/**
  	 * Only a selection of exactly one class can be exported; null or several classes give false.
  	 */
  	public boolean canExport(Class<?>[] sources)
  	{	  
		if (sources == null)
		{
			return false;
		}
  		else if (sources.length == 1)
  		{
  			return(NucleotideSequence.class.isAssignableFrom(sources[0]));
  		}
  		else
  		{
  			return false;
  		}
  	}

  	public ChannelDescription<NucleotideSequence> canExport()
  	{
    	return new ChannelDescription("Nucleotide Sequences",
      		"NucleotideSequences",
      		NucleotideSequence.class,
        	"input-elements"
      	);
  	}

	public ClcFileFilter createFileFilter()
	{
		return new RnamlFileFilter();
	}

	public boolean doExport(ClcObject[] elements, BufferedOutputStream out, Map<String,Object> preferences, Activity activity)
		throws IOException, PersistenceException						
	{
		try
		{
			// Any element count other than one writes nothing and returns false.
			if (elements == null || elements.length != 1)
			{
				return false;
			}
			
			else 
			{
				return exportSequence (elements[0], out);
			}
		}
		catch (IOException | PersistenceException | TransformerException | ParserConfigurationException exp)
		{
			LOGGER.error("", exp);
		}
		return false;
	}


	private boolean exportSequence(Object element, BufferedOutputStream out)
		throws IOException, PersistenceException, TransformerConfigurationException, TransformerException, ParserConfigurationException
	{
		try
		{
		    // Elements that are not nucleotide sequences return false without touching the stream.
		    if (element instanceof NucleotideSequence) 
			{											
				String moleculeType = moleculeTypeOf((Sequence) element);
				RnamlWriter.writeRnaml((Sequence) element, out, moleculeType);
				// Closing right after writing hands the caller a finished stream when true
				// returns.
				out.close();
				return true;
			}			
			else
			{
				return false;
			}
		}
		catch (IOException exp)
		{
			throw ioOf(exp);
		}
    }

	public double getVersion() 
	{
		return 1.0;
	}

	public String getName() 
	{
		return "RNAML";
	}

	public String getDescription() 
	{
		return "Export RNA secondary structure information in RNAML format";
	}
	
	public String getClassKey() 
	{		
		return "rnaml";
	}

	/**
	 * Maps the alphabet type string to the molecule type written into the XML, e.g. "RNATYPE"
	 * becomes "rna"; any other type gives null.
	 */
	private static String moleculeTypeOf(Sequence sequence)
	{
		String moleculeType = null;
		//Check if the sequence has DNA or RNA alphabet.
		if (sequence.getAlphabet().getType().equals("RNATYPE"))
		{
			moleculeType = "rna";
		}
		else if (sequence.getAlphabet().getType().equals("DNATYPE"))
		{
			moleculeType = "dna";
		}
		else if (sequence.getAlphabet().getType().equals("PROTEINTYPE"))
		{
			moleculeType = "protein";
		}
		return moleculeType;
	}

	private static IOException ioOf(IOException exception) {
		return exception;
	}
}
