/*
 * Exports an alignment, a sequence list, a single sequence, a phylogenetic tree, or several
 * sequences of one kind to a Nexus text file. canExport decides from the element classes whether a
 * selection is accepted. doExport then passes either the single element, or the whole array
 * narrowed to Sequence, to writeObject. writeObject picks the matching NexusWriter method by
 * runtime type, wraps the output stream in a character writer and closes that writer after
 * writing, so each export uses up the stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.NexusWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;

public class NexusExportPlugin
extends ExportPlugin
{

    public boolean canExport( Class<?>[] cl )
    {
        if ( cl == null )
        {
            return false;
        }
        // A single element is accepted if it is an alignment, a sequence list, a sequence or a
        // tree.
        if ( cl.length == 1 )
        {
            return Alignment.class.isAssignableFrom( cl[0] )
                    || SequenceList.class.isAssignableFrom( cl[0] )
                    || Sequence.class.isAssignableFrom( cl[0] )
                    || PhyloTree.class.isAssignableFrom( cl[0] )
                    ;
        }
        // Multiple sequences can be exported to a single Nexus file if they are all of the same type

        else if( cl.length > 1 )
        {
            Class sequenceClass;

            // The first class fixes the kind that every element must share. A nucleotide first
            // element requires all elements to be nucleotide, a protein first element requires all
            // to be protein, and anything else first, such as a list, rejects the whole selection.
            if( NucleotideSequence.class.isAssignableFrom( cl[0] ) )
            {
            	sequenceClass = NucleotideSequence.class;
            }

            else if( ProteinSequence.class.isAssignableFrom( cl[0] ) )
            {
            	sequenceClass = ProteinSequence.class;
            }

            else
            {
            	return false;
            }

            for( int i = 0; i < cl.length; i++ )
            {
                Class objClass = cl[i];

                // For example [Nucleotide, Protein] fails here at the second element, while
                // [Nucleotide, Nucleotide] passes every check and is accepted.
                if( !Sequence.class.isAssignableFrom( objClass ) || !sequenceClass.isAssignableFrom( objClass ) )
                {
                    return false;
                }
            }

            return true;
        }

        // Reached only for an empty array.
        return false;
    }


    public ExportAlgoParameters getParameters( AlgoParameters par )
    {
        return new ExportAlgoParameters( par, true );
    }


    public ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter( new String[]{"nxs", "nexus"}, "Nexus data (.nxs/.nexus)" );
    }


    public boolean doExport( ClcObject[] objs, BufferedOutputStream os, Map<String, Object> map, Activity activity )
    throws IOException, PersistenceException
    {
    	if( objs == null )
    	{
    		return false;
    	}

    	if( objs.length == 1 )
    	{
    		// A single element keeps its own type so that writeObject can dispatch on it.
    		return writeObject( objs[ 0 ], os );
    	}

    	else if( objs.length > 1 )
    	{
			// canExport accepts several elements only when all are sequences of one kind, so this
			// array is meant for the Sequence[] branch of writeObject.
			return writeObject( ArrayTools.downCast( objs, Sequence.class ), os );
    	}

    	else
    	{
    		return false;
    	}
    }

	private boolean writeObject( Object obj, BufferedOutputStream os )
	throws IOException
	{
		Writer writer;

		// The first instanceof match decides which NexusWriter method runs, so the branch order
		// settles the choice for an object that matches more than one type.
		if( obj instanceof Alignment )
        {
			writer = new OutputStreamWriter( os );
            NexusWriter.writeAlignment( ( Alignment )obj, writer );
            // Closing the OutputStreamWriter flushes its buffered characters and also closes the
            // caller's output stream.
            writer.close();
            return true;
        }

		else if( obj instanceof Sequence[] )
		{
			writer = new OutputStreamWriter( os );
			NexusWriter.writeSequences( Arrays.asList( ( Sequence[] )obj ), writer );
			writer.close();
			return true;
		}

		else if( obj instanceof SequenceList )
        {
			writer = new OutputStreamWriter( os );
            NexusWriter.writeSequences( ( ( SequenceList )obj ).asListOfSequences(), writer );
            writer.close();
            return true;
        }

		else if( obj instanceof Sequence )
		{
		    writer = new OutputStreamWriter( os );
		    NexusWriter.writeSequence( ( Sequence )obj, writer );
		    writer.close();
		    return true;
		}

        else if( obj instanceof PhyloTree )
        {
            writer = new OutputStreamWriter( os );
            NexusWriter.writeTree( ( PhyloTree )obj, writer );
            writer.close();
            return true;
        }

		// An unsupported type writes nothing, leaves the stream open and reports failure.
		return false;
	}

    public double getVersion()
    {
        return 1.0;
    }


    public String getName()
    {
        return "Nexus";
    }


    public String getDescription()
    {
        return "Export phylogenetic trees in Nexus format";
    }


    public String getClassKey()
    {
        return "nexus";
    }

}
