/*
 * Exports exactly one feature track as a BED file. canExport accepts only a single class
 * assignable to TrackOfFeatures, and doExport repeats that check on the actual objects before
 * handing the track to BedWriter. Warnings that the writer adds are collected in an instance set
 * that is cleared at the start of each export, so getWarnings reflects only the latest call.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.BedWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exports a single annotation track in BED format.
 */

public class BedExportPlugin extends ExportPlugin implements WarningAble {

    /**
     * Insertion-ordered set: a repeated warning is kept once, in the order it was first reported.
     */
    Set<String> warnings = new LinkedHashSet<>();
    public static final String PLUGIN_GROUP = "genomics";

    @Override
    public boolean canExport(Class<?>[] classes) {
        // A null array or more than one class is rejected, so only single-track exports are
        // offered.
        return classes != null && classes.length == 1 && TrackOfFeatures.class.isAssignableFrom(classes[0]);
    }

    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription(
                "Annotation track",
                "Annotation track",
                TrackOfFeatures.class,
                "input-track"
        );
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"bed"}, "BED (.bed)");
    }

    @Override
    public boolean doExport(ClcObject[] clcObjects, final BufferedOutputStream out, Map<String, Object> stringObjectMap, Activity activity) throws IOException, ExportException {
        // Cleared before the checks, so even a rejected call leaves no warnings from an earlier
        // export.
        warnings.clear();
        if (clcObjects == null) {
            return false;
        }
        if (clcObjects.length != 1) {
            return false;
        }
        if (clcObjects[0] instanceof TrackOfFeatures) {
            TrackOfFeatures track = (TrackOfFeatures)clcObjects[0];
            BedWriter.writeBed((Track) track, out, activity, warnings);
            // The stream is closed only after a successful write; if writeBed throws, it is left
            // open here.
            out.close();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "BED";
    }

    public String getDescription() {
        return "Export annotation track in BED format";
    }

    @Override
    public String getClassKey() {
        return "bed";
    }

    @Override
    public List<String> getWarnings() {
        // Returns a copy, so callers cannot change the set that later exports write into.
        return new ArrayList<>(warnings);
    }
}
