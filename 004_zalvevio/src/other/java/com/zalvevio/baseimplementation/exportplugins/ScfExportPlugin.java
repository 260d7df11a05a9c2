/*
 * Writes one nucleotide sequence, with its trace data, as an SCF file by handing it to ScfWriter.
 * canExport admits only a selection of exactly one nucleotide sequence. doExport records why an
 * export was refused in a per-instance warning list, which getWarnings exposes afterwards.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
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

/**
 * SCF exporter.
 * Writes a nucleotide sequence in SCF format.
 */
public class ScfExportPlugin extends ExportPlugin implements WarningAble
{
    /**
     * The field is static, so one filter instance is shared by every instance of this plugin.
     */
    private static final ClcFileFilter fileFilter = new ClcFileFilter(new String[] {"scf"}, "SCF file (.scf)");

	/**
	 * Constructor
	 */
	public ScfExportPlugin() {}

	@Override
	public String getName()
	{
		return "SCF";
	}

	public String getDescription()
	{
		return "Export DNA sequences with traces data in Standard Chromatogram Format";
	}

	@Override
	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return "scf";
	}



    @Override
    public boolean canExport(Class<?>[] descriptors) {
        return (descriptors != null && descriptors.length == 1 && isNucleotideClass(descriptors[0]));
    }


    @Override
    public ChannelDescription<NucleotideSequence> canExport() {
        return new ChannelDescription<NucleotideSequence>("Nucleotide Sequence", "Nucleotide Sequence", NucleotideSequence.class, "input-elements");
    }

    private static boolean isNucleotideClass(Class<?> theClass) {
        return NucleotideSequence.class.isAssignableFrom(theClass);
    }

    protected ClcFileFilter createFileFilter() {
        return fileFilter;
    }


    // The list of any warnings.
	private List<String> warnings = new ArrayList<String>();

	@Override
	public boolean doExport(ClcObject[] theObjects, BufferedOutputStream theOut, Map<String, Object> theOptions, Activity theParentProc) throws IOException
	{
		// Warnings are reset on each call, so they describe only the current export.
		this.warnings.clear();
		ClcObject object = theObjects[0];
		// More than one element is refused with a warning, and nothing is written.
		if (theObjects.length > 1) {
			warnings.add(0,"You can only export one element at a time with SCF Exporter.");
			return false;
		}
		// The cast relies on canExport admitting only nucleotide sequences.
		NucleotideSequence sequence = (NucleotideSequence) object;

		ScfWriter scfWriter = new ScfWriter(sequence);
		scfWriter.write(theOut);
		// Only the multi-element branch adds warnings, so this is true after a completed write.
		return this.warnings.isEmpty();
	}

	
	@Override
	public List<String> getWarnings() {
		// Returns a read-only view of the live list, so its contents change when the next export
		// clears or adds warnings.
		return Collections.unmodifiableList(this.warnings);
	}


}
