/*
 * Writes sequences in DNA Strider format. canExport decides which selections are offered. doExport
 * sends one element or the whole array to exportObjects, which chooses the DnaStriderParser.write
 * overload by runtime type and then closes the stream. A single element may be any sequence or
 * sequence list; several elements must all be sequences in the family of the first one, nucleotide
 * or protein. The file filter accepts both the .str and .strider extensions.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.DnaStriderParser;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * DNA Strider exporter.
 */
public class StriderExportPlugin extends ExportPlugin
{


	@Override
	public boolean canExport(Class<?>[] theDescriptors)
	{
		// A null selection is never exportable.
		if (theDescriptors == null)
		{
			return false;
		}

		// Single objects
		if (theDescriptors.length == 1)
		{
			// A single element passes if it is a sequence list or any kind of sequence; the
			// contents of a list are not checked.
			return SequenceList.class.isAssignableFrom(theDescriptors[0]) || Sequence.class.isAssignableFrom(theDescriptors[0]);
		}

		// Several sequences
		if (theDescriptors.length > 1)
		{
			// The first descriptor fixes the family that every element must share. For example,
			// protein, protein passes, while protein, nucleotide fails at the second entry.
			Class<? extends Sequence> aMinClass = null;

			// discover the highest differences in class
			if (NucleotideSequence.class.isAssignableFrom(theDescriptors[0]))
			{
				aMinClass = NucleotideSequence.class;
			}
			else if (ProteinSequence.class.isAssignableFrom(theDescriptors[0]))
			{
				aMinClass = ProteinSequence.class;
			}
			else
			{
				// If the first element is neither nucleotide nor protein, the whole
				// multi-selection is rejected.
				return false;
			}
			// Check if all descriptors are sequences assignable from the minimum class:
			for (int aCurrDescriptor = 0; aCurrDescriptor < theDescriptors.length; aCurrDescriptor++)
			{
				// Each descriptor must be a Sequence and a subtype of the chosen family, so lists
				// are rejected in a multi-selection.
				if (!(Sequence.class.isAssignableFrom(theDescriptors[aCurrDescriptor]) && aMinClass.isAssignableFrom(theDescriptors[aCurrDescriptor])))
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
    public ChannelDescription<?> canExport() {
        // Declares the workflow input channel as a SequenceSource.
        return new ChannelDescription<SequenceSource>("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    /**
     *@see com.zalvevio.api.base.io.ExportPlugin#getParameters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
     */
    @Override
    public ExportAlgoParameters getParameters(AlgoParameters theParent)
    {
        // Uses the plain export parameters with no format-specific options.
        return new ExportAlgoParameters(theParent, true);
    }


    public ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter(new String[]{"strider", "str"}, "DNA Strider files (.str/.strider)");
    }


    /**
     *@see com.zalvevio.api.base.io.ExportPlugin#doExport(com.zalvevio.api.free.datatypes.ClcObject[], java.io.BufferedOutputStream, java.util.Map, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public boolean doExport(ClcObject[] theObjects,
                            BufferedOutputStream theOutput,
                            Map<String, Object> theOptions,
                            Activity theParentProc) throws IOException, PersistenceException
    {
        try {
            if (theObjects == null)
            {
                return false;
            }

            // One element is passed alone so exportObjects can match it as a Sequence or a
            // SequenceList. Several are passed as the array. An empty array returns false without
            // writing.
            if (theObjects.length == 1)
            {
                return exportObjects(theObjects[0], theOutput);
            }
            else if (theObjects.length > 1)
            {
                return exportObjects(theObjects, theOutput);
            }
            return false;
        } catch (IOException exception) {
            // The IOException is rethrown unchanged, so write failures still reach the caller.
            throw exception;
        }
    }


    /**
     * The instanceof chain decides which writer overload runs. When nothing matches, it returns
     * false and leaves the stream open.
     */
    private boolean exportObjects(Object theObjects,
                                  BufferedOutputStream theOutput) throws IOException, PersistenceException
    {
        boolean wasOK = false;
        if (theObjects instanceof ClcObject[])
        {
            // SequenceTools.getSequences with SequenceType.ALL collects the sequences from the
            // selected elements before writing.
            List<Sequence> aSeqList = SequenceTools.getSequences(SequenceType.ALL, (Object[]) theObjects);
            DnaStriderParser.write(aSeqList, theOutput);
            // Each branch closes the output after writing, so the caller must not write to it
            // afterwards.
            theOutput.close();
            wasOK = true;
        }
        else if (theObjects instanceof Sequence)
        {
            DnaStriderParser.write((Sequence) theObjects, theOutput);
            theOutput.close();
            wasOK = true;
        }
        else if (theObjects instanceof SequenceList)
        {
            // The list is converted to plain sequences and written through the multi-sequence
            // overload.
            DnaStriderParser.write(((SequenceList) theObjects).asListOfSequences(), theOutput);
            theOutput.close();
            wasOK = true;
        }
        return wasOK;
    }


    @Override
    public double getVersion()
    {
        return 1.0;
    }


    @Override
    public String getName()
    {
        return "DNA Strider";
    }


    public String getDescription()
    {
        return "Export sequences and sequence lists in DNA Strider format";
    }


    @Override
    public String getClassKey()
    {
        return "strider";
    }


}
