/*
 * Exports a sequence, a sequence list, or several sequences of one kind in PIR format. canExport
 * checks the element classes, and the parameterless canExport describes the input channel as
 * sequence sources. doExport sends either a single element or the whole array to writeObject.
 * writeObject gathers the sequences into a list, or takes a single sequence, hands it to
 * AbstractMatchConsumer's write methods and then closes the output stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.PirFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PirExportPlugin
extends ExportPlugin
{

    public boolean canExport( Class<?>[] cl )
    {
        if ( cl == null )
        {
            return false;
        }

        // A single element is accepted if it is a sequence list or a sequence.
        if ( cl.length == 1 )
        {
            return SequenceList.class.isAssignableFrom( cl[ 0 ] )
                    || Sequence.class.isAssignableFrom( cl[ 0 ] )
                    ;
        }

        // We only allow multiple sequences to be exported to a single PIR file if they are of the same type

        else if( cl.length > 1 )
        {
            Class sequenceClass;

            // The first class fixes the kind that every element must share. A first element that
            // is neither nucleotide nor protein rejects the selection.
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

            for( Class objClass : cl )
            {
                // For [Protein, Protein, Nucleotide] the loop returns false at the third element.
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

    @Override
    public ChannelDescription<SequenceSource> canExport() {
        return new ChannelDescription<SequenceSource>("Sequences", "Sequences", SequenceSource.class, "input-elements");
    }

    public ExportAlgoParameters getParameters( AlgoParameters par )
    {
        return new ExportAlgoParameters( par, true );
    }


    public ClcFileFilter createFileFilter()
    {
        return new PirFileFilter();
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
    		return writeObject( objs[ 0 ], os );
    	}

    	else if( objs.length > 1 )
    	{
    		// The whole array is passed on, so writeObject takes its ClcObject[] branch.
    		return writeObject( objs, os );
    	}

    	else
    	{
    		return false;
    	}
    }

    private boolean writeObject( Object obj, BufferedOutputStream os )
    throws IOException, PersistenceException
    {
    	List<Sequence> sequenceList;

    	// Only elements that are Sequence instances are copied into the list, and any others are
    	// dropped without a warning before the list is written in one call.
    	if( obj instanceof ClcObject[] )
    	{
    		sequenceList = CreateList.of();

    		for( ClcObject clcObject : ( ClcObject[] )obj )
    		{
    			if( clcObject instanceof Sequence )
    			{
    				sequenceList.add( ( Sequence )clcObject );
    			}
    		}

			AbstractMatchConsumer.writeSequences( sequenceList, os );
			// The caller's stream is closed here, once writing is done.
			os.close();
			return true;
    	}

    	else if( obj instanceof Sequence )
    	{
    		// A single sequence is tested before SequenceList, so an object that is both is
    		// written as one sequence.
    		AbstractMatchConsumer.writeSequence( ( Sequence )obj, os );
    		os.close();
    		return true;
    	}

    	else if( obj instanceof SequenceList )
    	{
    		// The list is flattened to its sequences and written the same way as the array branch.
    		sequenceList = ( ( SequenceList )obj ).asListOfSequences();
    		AbstractMatchConsumer.writeSequences( sequenceList, os );
    		os.close();
    		return true;
    	}

    	else
    	{
    		// Any other type writes nothing, leaves the stream open and reports failure.
    		return false;
    	}
    }

    public double getVersion()
    {
        return 1.0;
    }


    public String getName()
    {
        return "PIR";
    }


    public String getDescription()
    {
        return "Export sequences and sequence lists in PIR format";
    }


    public String getClassKey()
    {
        return "pir";
    }

}
