/*
 * Exports protein sequences and protein sequence lists. canExport admits either one protein
 * sequence or list, or several protein sequences. doExport passes the selection to exportObjects,
 * which gathers the sequences and writes them through FlatFileFormats.writeAllGenBank before
 * closing the stream. No options beyond the plain export parameters are collected.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.FlatFileFormats;
import com.zalvevio.baseimplementation.importplugins.SwissProtFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Swissprot exporter.
 */
public class SwissProtExportPlugin extends ExportPlugin
{
	public SwissProtExportPlugin()
	{
	}

    @Override
    public boolean canExport(Class<?>[] theDescriptors)
    {
        // A null selection is never exportable.
        if(theDescriptors == null)
        {
            return false;
        }
        // Single objects
        if(theDescriptors.length == 1)
        {
            // A single element must be a protein sequence or a protein sequence list; other
            // sequence types are rejected.
            return ProteinSequenceList.class.isAssignableFrom(theDescriptors[0])
                || ProteinSequence.class.isAssignableFrom(theDescriptors[0]);
        }

        // Several sequences
        if(theDescriptors.length > 1)
        {
            // With several elements, every descriptor must be a protein sequence; one list or
            // nucleotide sequence rejects the whole selection.
            for(int aCurrDescriptor=0; aCurrDescriptor<theDescriptors.length; aCurrDescriptor++)
            {
                if(!ProteinSequence.class.isAssignableFrom(theDescriptors[aCurrDescriptor]))
                {
                    return false;
                }
            }
            return true;
        }

        // no valid case was found
        return false;
    }

    @Override
    public ChannelDescription<ProteinSequenceSource> canExport() {
        // Declares the workflow input channel as a ProteinSequenceSource, which narrows input to
        // protein data.
        return new ChannelDescription<ProteinSequenceSource>("Protein Sequences", "Protein Sequences", ProteinSequenceSource.class, "input-elements");
    }

    /**
     *@see com.zalvevio.api.base.io.ExportPlugin#getParameters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
     */
    @Override
    public ExportAlgoParameters getParameters(AlgoParameters theParent)
    {
        return new ExportAlgoParameters(theParent, true);
    }


    public ClcFileFilter createFileFilter()
    {
        // Uses the SwissProt file filter, which is shared with the import side.
        return new SwissProtFileFilter();
    }


    @Override
    public boolean doExport(ClcObject[] theObjects,
                            BufferedOutputStream theOut,
                            Map<String, Object> theOptions,
                            Activity theParentProc) throws IOException, PersistenceException
    {
        try {
            if (theObjects == null)
            {
                return false;
            }
            else if (theObjects.length == 1)
            {
                // One element is passed on its own and several are passed as the array;
                // exportObjects handles both forms the same way. An empty array returns false.
                return exportObjects(theObjects[0], theOut);
            }
            else if (theObjects.length > 1)
            {
                return exportObjects(theObjects, theOut);
            }
            return false;
        } catch (IOException exception) {
            // The IOException is rethrown unchanged, so write failures still reach the caller.
            throw exception;
        }
    }

	/*
	 * Helper function for doExport
	 */
	private boolean exportObjects(Object theObjects, BufferedOutputStream theOutput) throws IOException
	{
        // Whatever is passed in, a single element or the whole array, is wrapped in a one-element
        // array and given to SequenceTools.getSequences with SequenceType.ALL.
        List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[]{theObjects});
        // When no sequences are found, it returns false without writing anything or closing the
        // stream.
        if(sequences.isEmpty()) {
            return false;
        }
        FlatFileFormats.writeAllGenBank(sequences, theOutput);
        // The stream is closed only after a write, so the caller must not use it afterwards.
        theOutput.close();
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
		return "SwissProt";
	}

	public String getDescription()
	{
		return "Export protein sequences and sequence lists in SwissProt format";
	}

	@Override
	public String getClassKey()
	{
		return "swissprot";
	}
}
