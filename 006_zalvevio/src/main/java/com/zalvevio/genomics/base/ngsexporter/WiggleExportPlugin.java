/*
 * Exports a single graph track as a Wiggle (.wig) file through WiggleWriter, collecting the
 * writer's warnings for callers to read afterwards. canExport accepts exactly one input type that
 * is a GraphTrack. doExport repeats the check on the actual objects, and it closes the output
 * stream only when it has written the track.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.WiggleWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiggleExportPlugin extends ExportPlugin implements WarningAble {
    public static final String PLUGIN_GROUP = "genomics";
    
    /**
     * The linked set drops duplicate warnings and keeps them in first-seen order.
     */
    Set<String> warnings = new LinkedHashSet<String>();
    
    @Override
    public boolean canExport(Class<?>[] inputTypes) {
        // A null array or more than one input type is rejected.
        return inputTypes != null && inputTypes.length == 1 && GraphTrack.class.isAssignableFrom(inputTypes[0]);
    }
    
    @Override
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<GraphTrack>("Graph track", "Graph track", GraphTrack.class, "input-track");
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {"wig"}, "Wiggle (.wig)");
    }

    @Override
    public boolean doExport(ClcObject[] cos, BufferedOutputStream out, Map<String, Object> map, Activity a) throws IOException, PersistenceException {
        // Cleared at the start of each export, so getWarnings reflects only the most recent call.
        warnings.clear();
        if (cos != null && cos.length == 1 && cos[0] instanceof GraphTrack) {
            WiggleWriter.writeWig((GraphTrack)cos[0], out, a, warnings);
            // The stream is closed only on success; when false is returned it is left open for the
            // caller.
            out.close();
            return true;
        }
        return false;
    }

    @Override
    public double getVersion() {
        return 0.1;
    }

    @Override
    public String getName() {
        return "Wiggle";
    }

    @Override
    public String getDescription() {
        return "Export graph track in Wiggle format";
    }

    @Override
    public String getClassKey() {
        return "wiggle";
    }

    @Override
    public List<String> getWarnings() {
        // Returns a copy, so callers cannot change the plugin's own set.
        return new ArrayList<String>(warnings);
    }
    
}
