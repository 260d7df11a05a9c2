/*
 * Shared base for the SAM-family exporters. It accepts only assembly cluster sources and read
 * mapping objects. doExport turns each input into an iterable of SamWritable, joins these into one
 * iterable and passes it to the subclass's write. The warnings that write returns are kept for
 * getLogs until the next export.
 */
package com.zalvevio.genomics.base.io.ngsexport.sam;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractSamBamExporter extends ExportPlugin implements WarningAble {
    /**
     * Emptied at the start of each doExport; getLogs returns this same list, not a copy.
     */
    private final List<String> warnings = new ArrayList<>();

    @Override
    public boolean canExport(Class<?>[] classes) {
        // Every class must match one of the two types; an empty array passes.
        for (Class<?> aClass : classes) {
            if (!AssemblySequenceClusterSource.class.isAssignableFrom(aClass) && !ReadMappingObject.class.isAssignableFrom(aClass)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChannelDescription<NucleotideSequenceMappingObject> canExport() {
        return new ChannelDescription<>("Mapped Reads", "Mapped Reads", NucleotideSequenceMappingObject.class, "input-elements");
    }

    @Override
    public List<String> getLogs() {
        return warnings;
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> parameters, Activity mainMeasurer) throws IOException, PersistenceException, InterruptedException, ExportException {
        mainMeasurer.setProgress(0.0);
        // Clearing here stops warnings from an earlier export from showing up in this one's logs.
        warnings.clear();
        List<Iterable<SamWritable>> iterableList = new ArrayList<>();
        // Objects of any other type are skipped without a warning. checkStop runs before each one,
        // so a long input list can still be cancelled.
        for (ClcObject obj : objects) {
            mainMeasurer.checkStop();
            if (obj instanceof AssemblySequenceClusterSource) {
                iterableList.add(SamWritables.createIterable((AssemblySequenceClusterSource) obj));
            } else if (obj instanceof ReadMappingObject) {
                // Read mapping objects are first viewed as sequence mappings and then converted.
                iterableList.add(SamWritables.createIterableFromReadMapping(((ReadMappingObject) obj).asSequenceMapping()));
            }
        }
        mainMeasurer.checkStop();
        // All inputs are merged, so the writer sees a single stream of records.
        Iterable<SamWritable> samWritables = IterableTools.flatten(iterableList);
        mainMeasurer.checkStop();
        List<String> exportWarnigns = write(stream, parameters, samWritables, mainMeasurer);
        warnings.addAll(exportWarnigns);
        return true;
    }

    /**
     * Subclasses write the records in their own format and return warning texts, which are added
     * to the logs.
     */
    protected abstract List<String> write(BufferedOutputStream stream, Map<String, Object> parameters, Iterable<SamWritable> samWritables, Activity mainMeasurer) throws InterruptedException, IOException, PersistenceException, ExportException;
}
