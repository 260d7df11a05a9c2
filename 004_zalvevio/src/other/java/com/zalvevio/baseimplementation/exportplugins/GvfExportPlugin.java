/*
 * Exports variant tracks as GVF text. canExport accepts only arrays in which every class is a
 * VariantTrack, and the channel description names the same input type. doExport maps each track to
 * the iterator from VariantTrackIterators.singleVariants and chains those iterators in array
 * order. It then passes the combined iterator of ChromosomeVariantSource to GvfWriter.write, which
 * writes to the caller's stream.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.baseimplementation.formats.ChromosomeVariantSource;
import com.zalvevio.baseimplementation.formats.GvfWriter;
import com.zalvevio.baseimplementation.formats.VariantTrackIterators;
import com.zalvevio.baseimplementation.importplugins.GvfFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Code for exporting variant tracks in GVF format.
 */
public class GvfExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "progene";

    public double getVersion() {
        return 1.1;
    }

    public String getClassKey() {
        return "gvf";
    }

    public String getName() {
        return "GVF";
    }

    public String getDescription() {
        return "Export variant tracks in Genome Variation Format";
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        // A null or empty array is rejected; without this check the loop would accept an empty
        // array because no element fails.
        if (Null.isEmpty(classes))
            return false;
        for (Class<?> c : classes) {
            if (!VariantTrack.class.isAssignableFrom(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChannelDescription<VariantTrack> canExport() {
        // Declares the input channel for the same VariantTrack type that the class-array check
        // accepts.
        return new ChannelDescription<VariantTrack>("Variants", "Variants", VariantTrack.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters p) {
        return new ExportAlgoParameters(p, true);
    }

    protected ClcFileFilter createFileFilter() {
        return new GvfFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] clcObjects, BufferedOutputStream bufferedOutputStream, Map<String, Object> map, Activity activity) throws IOException, PersistenceException {
        // Nothing is written for a null or empty array, and false tells the caller that nothing
        // was exported.
        if (Null.isEmpty(clcObjects))
            return false;
        Iterator<ChromosomeVariantSource> sources =
                Comprehension.flattenIteratorOfIterators(
                        IteratorTools.getMappedIterator(
                                IteratorTools.getArrayIterator(clcObjects),
                                new Mapper<ClcObject, Iterator<? extends ChromosomeVariantSource>>() {
                                    // A VariantTrack yields the iterator returned by
                                    // VariantTrackIterators.singleVariants; any other object type
                                    // raises IllegalStateException naming its class.
                                    public Iterator<? extends ChromosomeVariantSource> getMappingOf(ClcObject clcObject) {
                                        if (clcObject instanceof VariantTrack)
                                            return VariantTrackIterators.singleVariants((VariantTrack) clcObject);
                                        throw new IllegalStateException("Trying to export object type that is not supported by plugin: "
                                                + clcObject.getClass().getCanonicalName());
                                    }
                                }
                        )
                );
        // This method itself neither flushes nor closes the stream; true is returned once
        // GvfWriter.write completes without throwing.
        GvfWriter.write(sources, bufferedOutputStream);
        return true;
    }
}
