/*
 * Imports reads from SAM or BAM files into nucleotide sequence lists. doImport takes the file from
 * the properties map under "file" and passes it to the static importSamBamAsSequenceList, which
 * the facade class also calls; the input stream it is given is not read. The static method opens
 * the file with htsjdk, feeds the records through ClcSamReader into a SamSequenceListBuilder and
 * returns the lists that the builder finishes with.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.ClcSamReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamSequenceListBuilder;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class SamBamImporter extends ImportPlugin {

	public final static String PLUGIN_GROUP = "genomics";

	protected ClcFileFilter createFileFilter() {
		return new ClcFileFilter(new String[]{"sam", "bam"}, "Reads from SAM/BAM files (.sam/.bam)");
	}

	@Override
	public String getName() {
		return "Import Reads from SAM/BAM";
	}

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "sam_bam";
    }

    /**
     * Quality scores and read names are both kept here. If the import is interrupted, null is
     * returned instead of an array.
     */
    public ClcObject[] doImport(BufferedInputStream inputStream, String specimenName, Map<String,? extends Object> properties, Activity progressMeasureable) throws IOException, ParseException, PersistenceException {
		try {
			final File f = (File)properties.get("file");
			final List<? extends NucleotideSequenceList> seqs = importSamBamAsSequenceList(f, false, false, progressMeasureable);
            // The lists are copied into a SequenceList array; the zero-length argument lets
            // toArray size the result itself.
            return seqs.toArray(new SequenceList[0]);
		} catch (InterruptedException ie) {
			return null;
		}
	}

	/**
	 * @param f the file to import
	 * @param discardQualScores if true the quality scores will be discarded
	 * @param discardReadNames if true the read names will be discarded
	 * @param progressMeasurer the activity measuring progress
	 */
	public static List<? extends NucleotideSequenceList> importSamBamAsSequenceList(
	        final File f, boolean discardQualScores, boolean discardReadNames, Activity progressMeasurer) throws InterruptedException, ParseException {
        // Declared outside the try so the finally block can tell whether construction got that
        // far; if opening the file throws, builder is still null and no cleanup runs.
        SamSequenceListBuilder builder = null;
        try {
            // SILENT validation stringency tells htsjdk not to report format validation problems,
            // so slightly malformed records do not stop the import.
            SamReaderFactory samReaderFactory = SamReaderFactory.makeDefault()
                    .validationStringency(ValidationStringency.SILENT);
            final SamReader reader = samReaderFactory.open(f);
            builder = new SamSequenceListBuilder(f.getName(), discardQualScores, discardReadNames);
            ClcSamReader.readSam(builder, reader, progressMeasurer);
            // finish() produces the result before the finally block calls cleanup(), so cleanup
            // happens after success and after failure alike.
            return builder.finish();
        } finally {
            if (builder != null) {
                builder.cleanup();
            }
        }
	}

	@Override
	public boolean useCustomProgressMeasuring() {
		return true;
	}

}
