/*
 * Exports nucleotide sequences to CT text by handing them to CtWriter. The input can be one
 * sequence, several sequences or one sequence list. canExport decides from the element classes
 * whether the plugin is offered. doExport passes the object array to exportSequences, which
 * gathers the sequences into a list and lets CtWriter write them. The stream is closed after
 * writing, so the caller cannot append to it afterwards.
 */
package com.zalvevio.main.base.rna.io.ct;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.baseimplementation.importplugins.rna.CtFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CtExportPlugin extends ExportPlugin
{
    public static final String PLUGIN_GROUP = "rna";

    public CtExportPlugin()
    {
    }

    /**
     * Accepts one class that is a nucleotide sequence or a nucleotide sequence list, or several
     * classes that are all nucleotide sequences; a null or empty array gives false.
     */
    public boolean canExport( final Class<?>[] aClass )
    {
        if( aClass == null )
        {
            return false;
        }
        else if( aClass.length == 1 )
        {
            return NucleotideSequenceList.class.isAssignableFrom( aClass[0] ) || NucleotideSequence.class.isAssignableFrom( aClass[0] );
        }
        else if( aClass.length > 1 )
        {
            // With several classes the first must be a nucleotide sequence, and the loop, which
            // checks the first one again, rejects on the first class that is not.
            if( NucleotideSequence.class.isAssignableFrom( aClass[0] ) )
            {
                final Class<? extends Sequence> c = NucleotideSequence.class;
                for( int i = 0; i < aClass.length; i++ )
                {
                    final Class<?> c1 = aClass[i];
                    // Because c is itself a Sequence subtype, any class passing the second test
                    // also passes the first, so the NucleotideSequence test alone decides.
                    if( Sequence.class.isAssignableFrom( c1 ) && c.isAssignableFrom( c1 ) )
                    {
                        continue;
                    }
                    return false;
                }

                return true;
            }
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    public ChannelDescription<?> canExport()
    {
        return new ChannelDescription( "Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequenceSource.class, "input-elements" );
    }

    public ExportAlgoParameters getParameters( final AlgoParameters algoparameters )
    {
        return new ExportAlgoParameters( algoparameters, true );
    }

    public ClcFileFilter createFileFilter()
    {
        return new CtFileFilter();
    }

    public boolean doExport( final ClcObject[] objects, final BufferedOutputStream bufferedoutputstream, final Map<String, Object> map, final Activity activity )
            throws IOException, PersistenceException
    {
        // A null object array writes nothing and reports false; an IOException is rethrown
        // unchanged through ioOf.
        try
        {
            if( objects != null )
            {
                return exportSequences( objects, bufferedoutputstream );
            }
        }
        catch( final IOException ex )
        {
            throw ioOf( ex );
        }
        return false;
    }

    /**
     * The array from doExport is not a NucleotideSequence, so it takes the second branch. The
     * first branch handles a lone sequence and writes only when it has RNA structures, returning
     * false otherwise.
     */
    private boolean exportSequences( final Object obj, final BufferedOutputStream bufferedoutputstream ) throws IOException, PersistenceException
    {
        if( obj instanceof NucleotideSequence )
        {
            Sequence sequence = (Sequence)obj;
            final RnaStructures rnaStructures = RnaStructures.getStructures( sequence );
            try
            {
                if( rnaStructures != null )
                {
                    // The stream is closed here, so the output is complete when true returns.
                    CtWriter.write( sequence, rnaStructures, bufferedoutputstream );
                    bufferedoutputstream.close();
                    return true;
                }
            }
            catch( final IOException ex )
            {
                throw ioOf( ex );
            }
        }
        else if( obj instanceof ClcObject[] )
        {
            final List<Sequence> list = new ArrayList<Sequence>();
            // The first element picks the branch, so the array must hold at least one element.
            final ClcObject clcObject = ( (ClcObject[] )obj )[0];
            // For a list, only the first array element is read and every sequence in it is
            // collected in order; further array elements are ignored.
            if( clcObject instanceof SequenceList )
            {
                final SequenceList sequenceList = (SequenceList)( (ClcObject[] )obj )[0];
                for( int i = 0; i < sequenceList.size(); i++ )
                {
                    list.add( sequenceList.getSequence( i ) );
                }

                CtWriter.writeAll( list, bufferedoutputstream );
            }
            else if( clcObject instanceof NucleotideSequence )
            {
                // Every array element is cast to Sequence, which canExport backs by accepting only
                // nucleotide sequence classes in a multi-element selection.
                for( int j = 0; j < ( (ClcObject[] )obj ).length; j++ )
                {
                    list.add( (Sequence) ( (ClcObject[] )obj )[j] );
                }

                CtWriter.writeAll( list, bufferedoutputstream );
            }
            // The stream is closed and true returned even when the first element was neither a
            // list nor a sequence and nothing was written.
            bufferedoutputstream.close();
            return true;
        }
        return false;
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getName()
    {
        return "CT";
    }

    public String getDescription()
    {
        return "Export RNA secondary structure information in CT format";
    }

    public String getClassKey()
    {
        return "ct";
    }

    /**
     * Returns its argument unchanged, so throw ioOf(ex) rethrows the very exception caught.
     */
    private static IOException ioOf(IOException exception) {
        return exception;
    }

    
}
