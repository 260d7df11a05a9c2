/*
 * Exports nucleotide sequences in EMBL format. canExport decides from the classes whether a
 * selection qualifies. doExport then collects the sequences, from the single object or from the
 * whole array, through SequenceTools and hands them to EmblReader.writeEmbl to write to the
 * stream. The stream is closed only after a write.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.baseimplementation.importplugins.EmblFileFilter;
import com.zalvevio.baseimplementation.importplugins.EmblReader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class EmblExportPlugin extends ExportPlugin
{
	@Override
	public boolean canExport(Class<?>[] types) {
		if (types != null) {
			if (types.length == 1) {
				return NucleotideSequenceList.class.isAssignableFrom(types[0])
						|| NucleotideSequence.class.isAssignableFrom(types[0]);
			} else if (types.length > 1) {
				for (int i = 0; i < types.length; i++) {
					if (!NucleotideSequence.class.isAssignableFrom(types[i])) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public ChannelDescription<?> canExport()
	{
		return new ChannelDescription<NucleotideSequenceSource>("Nucleotide Sequences", "Nucleotide Sequences",
				NucleotideSequenceSource.class, "input-elements");
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters currentPersistentPARAMs)
	{
		return new ExportAlgoParameters(currentPersistentPARAMs, true);
	}

	public ClcFileFilter createFileFilter()
	{
		return new EmblFileFilter();
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outputStream, Map<String, Object> options, Activity act) throws IOException,
		PersistenceException
	{
		// A single object is passed on by itself and several are passed as the array, so
		// SequenceTools.getSequences receives either a lone object or an array. An empty array
		// falls through to false.
		if (objects == null)
		{
			return false;
		}
		else if (objects.length == 1)
		{
			return exportSequences(objects[0], outputStream);
		}
		else if (objects.length > 1) { return exportSequences(objects, outputStream); }
		return false;
	}

	private boolean exportSequences(Object object, BufferedOutputStream outputStream) throws IOException
	{
		List sequences = SequenceTools.getSequences(SequenceType.ALL, object);
		// When no sequences are found, the method returns false without writing anything and
		// leaves the stream open.
		if (sequences.isEmpty()) { return false; }
		EmblReader.writeEmbl(sequences, outputStream);
		outputStream.close();
		return true;
	}

	@Override
	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getName()
	{
		return "EMBL";
	}

	@Override
	public String getDescription()
	{
		return "Export sequences in EMBL format";
	}

	@Override
	public String getClassKey()
	{
		return /*INFOKEY: Class Key*/"embl";
	}
}
