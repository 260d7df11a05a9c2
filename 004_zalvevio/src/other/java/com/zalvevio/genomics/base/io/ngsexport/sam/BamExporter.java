/*
 * Exports read mappings and assembly cluster sources as a BAM file, optionally with a .bai index.
 * getParameters stores a BamExportAlgoParameters in a field that doExport reads later, so the
 * index option is honoured only when getParameters ran first on the same instance. doExport turns
 * each input into a mapped source via MappedSourceFactory, flattens them into one iterable and
 * hands that to Registrant.write in BAM format. Format errors from samtools become entries in the
 * warnings list, which is instance state cleared at the start of each export.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.base.algo.ExportAlgoContext;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.sf.samtools.SAMFormatException;

public class BamExporter extends ExportPlugin implements WarningAble {
    public static final String PLUGIN_GROUP = "genomics";
    public static final String FILE_EXTENSION = "bam";
    /**
     * Cleared at the start of each doExport and returned as-is by getWarnings, so callers see the
     * live list for the last export.
     */
    public final List<String> warnings = new ArrayList();
    /**
     * Null until getParameters runs; while it is null, doExport writes no index.
     */
    private BamExportAlgoParameters algoParameters;

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"bam"}, "BAM (.bam)");
    }

    @Override
    public String getName() {
        return "BAM";
    }

    @Override
    public String getDescription() {
        return "Export mapped reads in BAM format";
    }

    @Override
    public double getVersion() {
        return 1.2D;
    }

    @Override
    public String getClassKey() {
        return "bam";
    }

    @Override
    public boolean canExport(Class<?>[] paramArrayOfClass) {
        // Every class must be a cluster source or a read mapping; one other class rejects the
        // whole set, and an empty array returns true.
        for (Class localClass : paramArrayOfClass) {
            if ((!AssemblySequenceClusterSource.class.isAssignableFrom(localClass)) && (!ReadMappingObject.class.isAssignableFrom(localClass))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChannelDescription<NucleotideSequenceMappingObject> canExport() {
        return new ChannelDescription("Mapped Reads", "Mapped Reads", NucleotideSequenceMappingObject.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters paramAlgoParameters) {
        this.algoParameters = new BamExportAlgoParameters(paramAlgoParameters);
        return this.algoParameters;
    }

    @Override
    public boolean doExport(ClcObject[] paramArrayOfClcObject, BufferedOutputStream paramBufferedOutputStream, Map<String, Object> paramMap, Activity paramActivity) throws IOException, PersistenceException, InterruptedException {
        Optional localOptional = Optional.empty();
        // The index is written only when the parameters exist and "index" is on; the "bam.bai"
        // stream comes from the ExportAlgoContext the map must hold under "export_algo_state".
        if ((this.algoParameters != null) && ((Boolean) this.algoParameters.generateIndexKey.get()).booleanValue()) {
            ExportAlgoContext localExportAlgoContext = (ExportAlgoContext) paramMap.get("export_algo_state");
            localOptional = Optional.of(localExportAlgoContext.openStream("bam.bai"));
        }

        // Progress restarts at zero and earlier warnings are dropped before any input is handled.
        paramActivity.setProgress(0.0D);
        this.warnings.clear();
        List localList = new ArrayList();
        // Inputs of any other type are skipped without a warning; checkStop lets a stop request
        // end the loop between objects.
        for (ClcObject localClcObject : paramArrayOfClcObject) {
            paramActivity.checkStop();
            if ((localClcObject instanceof AssemblySequenceClusterSource)) {
                localList.add(MappedSourceFactory.fromClusterSource((AssemblySequenceClusterSource) localClcObject));
            } else if ((localClcObject instanceof ReadMappingObject)) {
                localList.add(MappedSourceFactory.fromReadMapping(((ReadMappingObject) localClcObject).asSequenceMapping()));
            }
        }
        try {
            paramActivity.checkStop();
            // Merges the per-object sources into one iterable so a single write covers them all.
            Iterable localIterable = IterableTools.flatten(localList);
            paramActivity.checkStop();
            Registrant.write(paramBufferedOutputStream, localOptional, localIterable, Registrant.Format.BAM, paramActivity);
        } catch (SAMFormatException localSAMFormatException) {
            this.warnings.add(localSAMFormatException.getMessage());
        }

        return true;
    }

    @Override
    public List<String> getWarnings() {
        return this.warnings;
    }

    /**
     * Adds a "BAM parameters" group holding the "index" boolean key, off by default, to the common
     * export parameters.
     */
    static final class BamExportAlgoParameters extends ExportAlgoParameters {
        final ParameterGroup bamSpecificParameters = ParameterGroup.childOf(this.exportTopGroup, "BAM parameters");
        final BooleanKey generateIndexKey = Keys.newBooleanKey(this, "index").labelled("Create index").describedAs("Create an index file (.bai)").inGroup(this.bamSpecificParameters).defaultsTo(false).done();

        BamExportAlgoParameters(AlgoParameters paramAlgoParameters) {
            super(paramAlgoParameters, true);

            addExtraKey(this.generateIndexKey);
        }

        @Override
        protected void validateInner(ParameterValidationHandler paramParameterValidationHandler, ApplicationContext paramApplicationContext, Activity paramActivity) throws InterruptedException {
            super.validateInner(paramParameterValidationHandler, paramApplicationContext, paramActivity);
            if (!((Boolean) this.generateIndexKey.get()).booleanValue()) {
                return;
            }
            if (((Boolean) this.oneFile.get()).booleanValue()) {
                paramParameterValidationHandler.postInconsistentParameters(warningWhenTwoFilesKeyAndOneFileKeyAreSelected(), new Key[]{this.generateIndexKey, this.oneFile});
            }
            if (((ExportAlgoParameters.Compression) this.compression.get()).equals(ExportAlgoParameters.Compression.ZIP)) {
                paramParameterValidationHandler.postInconsistentParameters(warningWhenTwoFilesKeyAndZipKeyAreSelected(), new Key[]{this.generateIndexKey, this.compression});
            }
        }

        /**
         * Builds the conflict text from both keys' short descriptions, each in single quotes, as
         * "'A' cannot be used with 'B'".
         */
        String warningWhenTwoFilesKeyAndOneFileKeyAreSelected() {
            return quote(this.generateIndexKey.getShortDescription()) + " cannot be used with " + quote(this.oneFile.getShortDescription());
        }

        String warningWhenTwoFilesKeyAndZipKeyAreSelected() {
            // Names the selected compression, so under the ZIP check this reads "... cannot be
            // used with 'ZIP'".
            return quote(this.generateIndexKey.getShortDescription()) + " cannot be used with " + quote(((ExportAlgoParameters.Compression) this.compression.get()).name());
        }

        private static String quote(String paramString) {
            return "'" + paramString + "'";
        }
    }
}
