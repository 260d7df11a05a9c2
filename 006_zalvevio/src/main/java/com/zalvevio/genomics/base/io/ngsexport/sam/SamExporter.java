/*
 * Exports mapped reads as a SAM file. getParameters creates and stores a SamExportAlgoParameters,
 * which adds the circular-wrap option to the common export parameters; write then reads that
 * stored option, so getParameters must run before write. write first rejects input whose
 * references share a name, then passes the writables to SamWriter configured for SAM output. The
 * writables are iterated once for the duplicate check and again by SamWriter, so the iterable must
 * allow repeated iteration.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedOutputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SamExporter extends AbstractSamBamExporter {

    public static final String PLUGIN_GROUP = "genomics";
    public static final String CLASS_ID = "sam";
    protected static final String DUPLICATED_REFS_NOT_ALLOWED_ERROR_MSG = "Duplicated reference names are not allowed. Duplicates: ";
    /**
     * Set only by getParameters and read by write; it stays null until getParameters has been
     * called.
     */
    private SamExportAlgoParameters exportAlgoParameters;

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] { "sam" }, "SAM (.sam)");
    }

    @Override
    public String getName() {
        return "SAM";
    }

    @Override
    public String getDescription() {
        return "Export mapped reads in SAM format";
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    @Override
    public String getClassKey() {
        return "sam";
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        exportAlgoParameters = new SamExportAlgoParameters(parameters);
        return exportAlgoParameters;
    }

    @Override
    protected List<String> write(BufferedOutputStream outputStream, Map<String,Object> props, Iterable<SamWritable> samWritables, Activity activity) throws InterruptedException,  ExportException {
        if (exportAlgoParameters == null) {
            throw new IllegalStateException("Export algo parameters have not been set");
        }
        // Runs before SamWriter is called, so a duplicate name aborts the export with an
        // ExportException before anything is written.
        checkForDuplicateRefNames(samWritables);
        SamWriter.SamWriterSettings settings = SamWriter.SamWriterSettings.create().type(SamWriter.Type.SAM).circularWrapUnmapped(exportAlgoParameters.circularWrapUnmappedKey.get());
        return SamWriter.write(outputStream, samWritables, settings, activity);
    }

    /**
     * Throws an export exception if any reference name occurs more than once.
     */
    protected static void checkForDuplicateRefNames(Iterable<SamWritable> samWritables) throws ExportException {
        // Names are compared exactly as given, not converted. refNames holds the names seen so
        // far, and the LinkedHashSet keeps the duplicates in the order they were found, for the
        // message. For example, names a, b, a, a give refNames {a, b} and duplicates [a].
        Set<String> refNames = new HashSet<String>();
        Set<String> duplicatedRefNames = new LinkedHashSet<String>();
        for (SamWritable w : samWritables) {
            boolean canAddRef = refNames.add(w.getName());
            if (!canAddRef) {
                duplicatedRefNames.add(w.getName());
            }
        }
        if (!duplicatedRefNames.isEmpty()) {
            throw new ExportException(getDuplicatedRefsWarningMessage(duplicatedRefNames));
        }
    }

    public static String getDuplicatedRefsWarningMessage(Set<String> duplicatedRefNames) {
        return DUPLICATED_REFS_NOT_ALLOWED_ERROR_MSG
                + StringTools.enumerateExamples(duplicatedRefNames);
    }

    public static class SamExportAlgoParameters extends ExportAlgoParameters {

        /**
         * Field initializers run after super(parameters) returns, so exportTopGroup is already set
         * when this group is made, and the key exists by the time the constructor body registers
         * it.
         */
        final ParameterGroup samSpecificParameters = ParameterGroup.childOf(exportTopGroup, "SAM parameters");

        final BooleanKey circularWrapUnmappedKey = SamBamExporterParameterCommons.newCircularWrapUnmappedKey(this)
                .inGroup(samSpecificParameters).done();

        public SamExportAlgoParameters(AlgoParameters parameters) {
            super(parameters);
            addExtraKey(circularWrapUnmappedKey);
        }

        @Override
        protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
            // Comparing by identity is enough because this exact key instance is the one
            // registered; every other key follows the parent's rules.
            if (key == circularWrapUnmappedKey) {
                return SamBamExporterParameterCommons.isCircularWrapUnmappedKeyEnabled(input);
            }
            return super.isKeyEnabled(key, input);
        }
    }

}
