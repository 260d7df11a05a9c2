/*
 * Exports one nucleotide sequence with its trace data as an SCF file and reports problems as
 * warnings rather than exceptions. doExport clears the warning list at the start of each run, so
 * getWarnings reflects only the latest export. The list it returns is a read-only view.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.scfexport.ScfWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScfExportPlugin extends ExportPlugin implements WarningAble {

	/**
	 * A single static filter instance is returned by every plugin instance.
	 */
	private static final ClcFileFilter scfFileFilter = new ClcFileFilter(new String[]{"scf"}, "SCF file (.scf)");
	/**
	 * Filled by doExport. An empty list after an export means the export succeeded.
	 */
	private List<String> warnings;

	public ScfExportPlugin()
	{
		this.warnings = new ArrayList<String>();
	}

    public String getName()
	{
		return "SCF";
	}

	public String getDescription()
	{
		return "Export DNA sequences with traces data in Standard Chromatogram Format";
	}

    public double getVersion()
    {
        return 1.0;
    }


    public String getClassKey()
    {
        return "scf";
    }



	public boolean canExport( Class<?>[] cl )
    {
        return cl != null && cl.length == 1 && isNucleotideSequence( cl[0] );
    }


    public ChannelDescription<NucleotideSequence> canExport() {
        return new ChannelDescription<NucleotideSequence>("Nucleotide Sequence", "Nucleotide Sequence", NucleotideSequence.class, "input-elements");
    }



    private static boolean isNucleotideSequence(Class<?> cl){
        return NucleotideSequence.class.isAssignableFrom( cl );
    }



	protected ClcFileFilter createFileFilter()
	{
		return scfFileFilter;
	}


	public boolean doExport( ClcObject[] objs, BufferedOutputStream outputStream, final Map<String, Object> map, Activity activity )
			throws IOException, PersistenceException
	{
		warnings.clear();

		ClcObject obj = objs[ 0 ];
		// More than one element is rejected with a warning, and nothing is written.
		if( objs.length > 1 )
		{
			warnings.add( 0, "You can only export one element at a time with SCF Exporter." );
			return false;
		}

		try	{
			// The cast relies on canExport having accepted only nucleotide sequences.
			NucleotideSequence nucleotideSequence = ( NucleotideSequence )obj;
			( new ScfWriter( nucleotideSequence ) ).write( outputStream );
		}
		catch(ScfWriter.CannotExportSequenceException e){
			// ScfWriter's refusal becomes a warning, which makes doExport return false.
			warnings.add( 0, "Cannot export sequences with ambiguities and quality scores." );
		}
		// True only when no warning was added during this run.
		return warnings.isEmpty();
	}


    public List<String> getWarnings()
    {
        return Collections.unmodifiableList(warnings);
    }
}
