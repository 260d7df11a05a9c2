/*
 * Writes nucleotide sequences, sequence lists, feature tracks and assembly cluster sources as GTF
 * text through FeatureWriter, collecting warnings along the way. canExport accepts an array only
 * when every class is one of four accepted kinds. doExport clears the warning list and wraps the
 * input in a lazy Iterable. Its iterator maps each object to an iterator of FeatureWritable and
 * chains them into one stream, which goes to FeatureWriter.writeFeatures. The warnings list is
 * shared instance state, so getWarnings reflects only the most recent export and is meant to be
 * read after doExport returns.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.formats.FeatureWritable;
import com.zalvevio.api.clc.formats.FeatureWritables;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GtfExportPlugin extends ExportPlugin implements WarningAble {

    /**
     * Filled by FeatureWriter.writeFeatures during doExport and emptied at the start of each
     * export.
     */
    private final List<String> warnings = new ArrayList<String>();

    @Override
    public boolean canExport(Class<?>[] types) {
        // A null or empty array is rejected before the loop, which would otherwise accept an empty
        // array because no element fails.
        if (Null.isEmpty(types))
            return false;
        for (Class<?> t : types) {
            // One class outside the four accepted kinds makes the whole selection unexportable;
            // for example [FeatureTrack, String] returns false at the second entry.
            if (!NucleotideSequenceList.class.isAssignableFrom(t)
                    && !FeatureTrack.class.isAssignableFrom(t)
                    && !NucleotideSequence.class.isAssignableFrom(t)
                    && !AssemblySequenceClusterSource.class.isAssignableFrom(t))
                return false;
        }
        return true;

    }

    public ClcFileFilter createFileFilter() {
        // Uses the GTF entry of FeatureWriter.Format, the same entry that supplies getName.
        return FeatureWriter.Format.GTF.fileFilter;
    }

    @Override
    public boolean doExport(final ClcObject[] toExport, BufferedOutputStream out, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException, InterruptedException {
        // Warnings from a previous export are dropped so getWarnings reports only this run.
        warnings.clear();
        PrintWriter printOut = new PrintWriter(out);
        // Each iterator() call builds a fresh chained iterator, so the objects are mapped lazily
        // rather than collected up front.
        Iterable<FeatureWritable> it = new Iterable<FeatureWritable>() {
            public Iterator<FeatureWritable> iterator() {
                return featureIterator(toExport);
            }
        };
        // The flag from FeatureWriter is passed straight back to the caller.
        boolean allOk = FeatureWriter.writeFeatures(it, printOut, warnings, activity);
        // Pushes the PrintWriter's buffered text into the caller's stream without closing it,
        // leaving the stream open for the caller.
        printOut.flush();
        return allOk;
    }

    /**
     * Builds one iterator over the FeatureWritables of all objects: each array element is mapped
     * to its own iterator, and the results are chained in array order.
     */
    private Iterator<FeatureWritable> featureIterator(ClcObject[] toExport) {
        Iterator<Iterator<? extends FeatureWritable>> iters
                = IteratorTools.getMappedIterator
                        (IteratorTools.getArrayIterator(toExport),
                                new Mapper<ClcObject, Iterator<? extends FeatureWritable>>() {
                                    public Iterator<? extends FeatureWritable> getMappingOf(ClcObject clcObject) {
                                        try {
                                            // The instanceof checks run in a fixed order:
                                            // FeatureTrack, SequenceList, BasicSequence, then the
                                            // cluster source. The first match wins, so an object
                                            // that implements several of these types is exported
                                            // by the earliest one.
                                            if (clcObject instanceof FeatureTrack)
                                                return FeatureWritables.createFromFeatureTrack((FeatureTrack) clcObject);
                                        } catch (IllegalArgumentException e) {
                                            // asIllegalArgument hands back the caught exception
                                            // itself, so the original exception and its stack
                                            // trace propagate unchanged.
                                            throw asIllegalArgument(e);
                                        }
                                        try {
                                            if (clcObject instanceof SequenceList)
                                                return FeatureWritables.createFromSequenceList((SequenceList) clcObject);
                                        } catch (IllegalArgumentException e) {
                                            throw asIllegalArgument(e);
                                        }
                                        try {
                                            if (clcObject instanceof BasicSequence)
                                                return FeatureWritables.createFromSequence((BasicSequence) clcObject);
                                        } catch (IllegalArgumentException e) {
                                            throw asIllegalArgument(e);
                                        }
                                        try {
                                            if (clcObject instanceof AssemblySequenceClusterSource)
                                                return FeatureWritables.createFromSequenceClusterSource((AssemblySequenceClusterSource) clcObject);
                                        } catch (IllegalArgumentException e) {
                                            throw asIllegalArgument(e);
                                        }
                                        // Reached only when none of the four checks matched; the
                                        // message carries the plugin name and the object's class.
                                        throw new IllegalArgumentException(getName() + ", can't export this type " + clcObject.getClass().getCanonicalName());
                                    }

                                    private IllegalArgumentException asIllegalArgument(IllegalArgumentException e) {
                                        return e;
                                    }
                                });
        return Comprehension.flattenIteratorOfIterators(iters);
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return FeatureWriter.Format.GTF.desc;
    }

    public String getDescription() {
        return "Export Gene, CDS and mRNA combined in Gene Transfer Format";
    }

    public String getClassKey() {
        return "gtf";
    }

    public List<String> getWarnings() {
        // Returns a read-only snapshot, so later clears or additions to the field leave a list
        // already handed out unchanged.
        return Collections.unmodifiableList(new ArrayList<String>(warnings));
    }
}
