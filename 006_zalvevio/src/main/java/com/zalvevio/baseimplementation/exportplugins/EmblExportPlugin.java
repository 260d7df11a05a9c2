/*
 * Writes nucleotide sequences or nucleotide sequence lists to an output stream in EMBL format, and
 * states which inputs the exporter accepts. canExport screens the input types. doExport chooses a
 * path by the number of objects. exportObj collects the sequences through SequenceTools and passes
 * them to SeqInputOutputTools.writeEmbl, which does the formatting. The stream is closed here
 * after a successful write, so a caller must not write to it afterwards.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.baseimplementation.importplugins.filters.EmblFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class EmblExportPlugin extends ExportPlugin
{
    public EmblExportPlugin()
    {
    }

    public boolean canExport(Class<?> objectTypes[])
    {
        // A null or empty type array falls through to false. A single type may be a nucleotide
        // sequence or a nucleotide sequence list. With two or more types, each one must be a
        // NucleotideSequence, so a list among several inputs rejects the whole set.
        if(objectTypes != null)
            if(objectTypes.length == 1)
                return NucleotideSequenceList.class.isAssignableFrom(objectTypes[0]) || NucleotideSequence.class.isAssignableFrom(objectTypes[0]);
            else
            if(objectTypes.length > 1)
            {
                for(int i = 0; i < objectTypes.length; i++)
                {
                    Class objectType = objectTypes[i];
                    if(!NucleotideSequence.class.isAssignableFrom(objectType))
                        return false;
                }

                return true;
            }
        return false;
    }

    public ChannelDescription<?> canExport()
    {
        return new ChannelDescription("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequenceSource.class, "input-elements");
    }

    public ExportAlgoParameters getParameters(AlgoParameters parameters)
    {
        return new ExportAlgoParameters(parameters, true);
    }

    public ClcFileFilter createFileFilter()
    {
        return new EmblFilter();
    }

    public boolean doExport(ClcObject objects[], BufferedOutputStream stream, Map<String, Object> settings, Activity act)
        throws IOException, PersistenceException
    {
        // Null or empty input returns false without touching the stream. With more than one
        // object, the whole array is handed to exportObj as one Object.
        if(objects != null)
            if(objects.length == 1)
                return exportObj(objects[0], stream);
            else
            if(objects.length > 1)
                return exportObj(objects, stream);
        return false;
    }

    private boolean exportObj(Object obj, BufferedOutputStream stream)
        throws IOException
    {
        // Collects every sequence of any type reachable from obj. If none are found, nothing is
        // written, the stream is not closed and false is returned.
        List<Sequence> sequences = SequenceTools.getSequences(SequenceType.ALL, new Object[] {obj});
        if(sequences.isEmpty())
            return false;
        // Closing right after the write means each doExport call consumes the stream it was given.
        SeqInputOutputTools.writeEmbl(sequences, stream);
        stream.close();
        return true;
    }

    public double getVersion()
    {
        return 1.0D;
    }

    public String getName()
    {
        return "EMBL";
    }

    public String getDescription()
    {
        return "Export sequences in EMBL format";
    }

    public String getClassKey()
    {
        return "embl";
    }
}
