/*
 * Writes each selected sequence as one comma-separated line made of the name, the description and
 * the residues. doExport walks the elements in order and expands sequence lists and other
 * basic-sequence containers into their sequences. It writes all lines through one buffered writer
 * and closes it at the end, which also closes the output stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * Exports sequences or sequence lists in CSV format, i.e. sequence names, descriptions and residues, separated by commas.
 */
public class SequenceCSVExportPlugin
extends ExportPlugin
{


	public String getName()
	{
		return "Sequence CSV";
	}


	public String getDescription()
	{
		return "Export sequences or sequence lists as Comma Separated Values";
	}


	public double getVersion()
	{
		return 1.0;
	}


	public String getClassKey()
	{
		return "sequence_csv";
	}


	public boolean canExport( Class<?>[] cl )
	{
		// An empty selection is rejected. For a non-empty one only the first class is checked, so
		// later elements of other types are accepted here and then skipped by doExport if they
		// match none of its branches.
		if ( cl.length == 0 )
		{
			return false;
		}

		// Only the first class decides
		final boolean accepted;

		if ( BasicSequenceAccessible.class.isAssignableFrom( cl[0] ) )
			accepted = true;
        else
			accepted = false;

		return accepted;
	}

	public ExportAlgoParameters getParameters( AlgoParameters par )
	{
		return new ExportAlgoParameters( par, true );

	}

    @Override
	public ChannelDescription<BasicSequenceAccessible> canExport() {
		return new ChannelDescription<BasicSequenceAccessible>("Sequences", "Sequences", BasicSequenceAccessible.class, "input-elements");
	}


	@Override
	protected ClcFileFilter createFileFilter()
	{
		return new ClcFileFilter( new String[]{"csv"}, "Sequence Comma separated values (.csv)" );
	}


	public void writeSequence( Sequence s, BufferedWriter br )
	throws IOException
	{
		// Commas in the name and description become periods so they cannot add fields; for example
		// a name "a,b" is written as "a.b".
		String name = s.getName().replace( ",", ".");
		String description = "";
		// A null description becomes an empty middle field.
		if (s.getDescription()!=null) description = s.getDescription().replace( ",", ".");
		String sequence = AlphabetTools.convertToString( s.getSymbols(), s.getAlphabet() );
		// Each line ends with the platform's line separator.
		br.write( name + "," + description + "," + sequence + Platform.getLineSeparator()  );
	}

    public void writeBasicSequence( BasicSequence s, BufferedWriter br )
    throws IOException
    {
        String name = s.getName().replace( ",", ".");
        // Basic sequences always get an empty description, giving lines of the form
        // name,,residues.
        String description = "";
        String sequence = AlphabetTools.convertToString( s.getSymbols(), s.getAlphabet() );
        br.write( name + "," + description + "," + sequence + Platform.getLineSeparator()  );
    }

	public boolean doExport( ClcObject[] objs, BufferedOutputStream os, Map<String, Object> map, Activity activity )
	throws IOException, PersistenceException
	{
		BufferedWriter br = new BufferedWriter( new OutputStreamWriter( os ) );
		for ( ClcObject obj : objs )
		{
			// Sequence is tested before the list and container branches, so a sequence that also
			// offers basic-sequence access is written with its description.
			if ( obj instanceof Sequence )
			{
				Sequence s = ( Sequence )obj;
				writeSequence( s, br );
			}
			else if ( obj instanceof SequenceList )
			{
				SequenceList list = ( SequenceList )obj;
				try
				{
					// List entries are written in index order.
					for ( int i = 0; i < list.size(); i++ )
                        writeSequence( list.getSequence( i ), br );
				}
				catch ( IOException e )
				{
					throw e;
				}
			}
			else if ( obj instanceof BasicSequenceAccessible )
			{
				// Every item that the accessor's iterator returns for SequenceType.ALL is cast to
				// BasicSequence and written.
				Iterator seqIterator = (( BasicSequenceAccessible ) obj).getBasicSequenceAccessor().getBasicSequenceIterator( SequenceType.ALL );
				try
				{
					while (seqIterator.hasNext())
						writeBasicSequence( ( BasicSequence ) seqIterator.next(),  br );
				}
				catch ( IOException e )
				{
					throw e;
				}
			}
		}
		// Closing flushes the buffered lines and closes the caller's stream.
		br.close();
		return true;
	}

}
