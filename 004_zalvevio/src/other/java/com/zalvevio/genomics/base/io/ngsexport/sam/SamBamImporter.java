/*
 * Imports reads from SAM or BAM files into sequence lists. doImport opens the file named by the
 * map's "file" entry and calls importSamBam with both flags false, returning null if the import is
 * stopped. importSamBam estimates the file size for progress, feeds the records through
 * SamRecordImporter into a SamReadListBuilder and returns the builder's lists, cleaning up the
 * builder whether or not the import succeeds.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.genomics.base.algo.ngsimport.SamFileSizeEstimator;
import com.zalvevio.genomics.base.algo.ngsimport.SamReadListBuilder;
import com.zalvevio.genomics.base.algo.ngsimport.SamRecordImporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileReader;

public class SamBamImporter extends ImportPlugin {
    public static final String PLUGIN_GROUP = "genomics";

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"sam", "bam"}, "Reads from SAM/BAM files (.sam/.bam)");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream paramBufferedInputStream, String paramString, Map<String, ? extends Object> paramMap, Activity paramActivity) throws IOException, ParseException, PersistenceException {
        File localFile = (File) paramMap.get("file");
        try {
            // Both builder flags are passed as false here; the facade lets other callers choose
            // them.
            List<SequenceList> localList = importSamBam(localFile, false, false, paramActivity);

            return localList.toArray(new SequenceList[0]);
        } catch (InterruptedException localInterruptedException) {
        }
        return null;
    }

    public static List<SequenceList> importSamBam(File paramFile, boolean paramBoolean1, boolean paramBoolean2, Activity paramActivity) throws InterruptedException, ParseException {
        SamReadListBuilder builder = null;
        try {
            long estimatedSize = SamFileSizeEstimator.estimateSize(paramFile);
            // This setter is static in samtools, so SILENT validation also applies to readers
            // created afterwards elsewhere in the process.
            SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.SILENT);
            SAMFileReader localSAMFileReader = new SAMFileReader(paramFile);
            builder = new SamReadListBuilder(paramFile.getName(), paramBoolean1, paramBoolean2);
            SamRecordImporter.importRecords(builder, localSAMFileReader, paramActivity, estimatedSize);
            List localList = builder.getSequenceLists();
            return localList;
        } finally {
            if (builder != null) {
                // Cleanup runs after the lists are taken and also when reading throws; a failure
                // before the builder exists skips it.
                builder.cleanup();
            }
        }
    }

    public boolean useCustomProgressMeasuring() {
        return true;
    }

    public String getName() {
        return "Import Reads from SAM/BAM";
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return "sam_bam";
    }
}
