/*
 * Writes nucleotide or protein sequences as GenBank records through EmblReader.writeSequence,
 * including sequences held in sequence lists. canExport accepts a selection only if all of its
 * classes are of one kind, either protein or nucleotide, and the first class decides which kind.
 * doExport then expands the objects with DeepObjectList, writes each Sequence in iteration order
 * and closes the output stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.GenBankFileFilter;
import com.zalvevio.baseimplementation.importplugins.EmblReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Exports a <code>Sequence</code> in GenBank format.
 *
 */
public class GenBankExportPlugin extends ExportPlugin {
	/**
	 * Example: {ProteinSequence, ProteinSequenceList} passes. {NucleotideSequence,
	 * ProteinSequence} fails, because the first entry fixes the kind as nucleotide and the second
	 * entry is then checked against that kind.
	 */
	@Override
	public boolean canExport(Class<?>[] objects) {
		if(objects==null || objects.length < 1) {
			return false;
		}
		boolean isProtein = false;
	
		Class c = objects[0];
	
		if(ProteinSequence.class.isAssignableFrom(c) || 
		   ProteinSequenceList.class.isAssignableFrom(c)) {
			isProtein = true;
		}
	
		// A first class that is neither protein nor nucleotide refuses the whole selection at
		// once, before the remaining classes are looked at.
		if(!isProtein) {
			if(!NucleotideSequence.class.isAssignableFrom(c) && 
			   !NucleotideSequenceList.class.isAssignableFrom(c)) {
				return false;
			}
		}
	
		// The loop starts at index 1 because index 0 has already set the kind that every later
		// class must match.
		for(int i = 1; i < objects.length; i++) {
			c = objects[i];		
		
			if(isProtein) {
				if(!ProteinSequence.class.isAssignableFrom(c) &&
				   !ProteinSequenceList.class.isAssignableFrom(c)) {
					return false;
				}
			} else {
				if(!NucleotideSequence.class.isAssignableFrom(c) && 
				   !NucleotideSequenceList.class.isAssignableFrom(c)) {
					return false;	   
				}
			}
		}	
		return true;
		
	}
	
	@Override
	public ChannelDescription<?> canExport() {
		return new ChannelDescription("Sequences", "Sequences", SequenceSource.class, "input-elements");
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters parent) {
		return new ExportAlgoParameters(parent, true);
	}
	
	/**
	 * A new GenBankFileFilter, taken from the import plugins, is built on each call rather than
	 * shared as a constant.
	 */
	public ClcFileFilter createFileFilter() {
		return new GenBankFileFilter();
	}
	
	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outstream, Map<String, Object> arg2, Activity activity) throws IOException, PersistenceException {
			
		if(objects!=null) {
			DeepObjectList list = new DeepObjectList(false);
			for (int a=0 ; a<objects.length ; a++)
				list.addObject(objects[a]);
			
			for (Iterator it = list.iterator() ; it.hasNext() ;) {
				Object object = it.next();
				try {
					// Entries that are not a Sequence after DeepObjectList expansion are passed
					// over and produce no output.
					if (object instanceof Sequence) {
						Sequence sequence = (Sequence) object;
						EmblReader.writeSequence(sequence, new BufferedOutputStream(outstream) );
					}
				} catch (IOException t) {
					throw t;
				}
			}
			
			// The caller's stream is closed once every record has been written.
			outstream.close();
			return true;
		}
		// A null array writes nothing and returns false.
		return false;
	}


	@Override
	public double getVersion() {
		return 1.0;
	}	

	@Override
	public String getName() {
		return "GenBank";
	}

	@Override
	public String getDescription() {
		return "Export sequences and sequence lists in GenBank format";
	}

	@Override
	public String getClassKey() {
		return "genbank";
	}

}
