/*
 * Export plugin that writes a single graph track as a Wiggle file; WiggleWriter does the writing
 * and adds any warnings. doExport clears the warning set first, so getWarnings reports only the
 * latest export.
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

public class WiggleExportPlugin extends ExportPlugin implements WarningAble
{
    public WiggleExportPlugin()
    {
    }

    public boolean canExport(Class<?>[] classSet)
    {
        // Accepts exactly one input class, and it must be a graph track type; a null array is
        // refused.
        return classSet != null && classSet.length == 1 && GraphTrack.class.isAssignableFrom(classSet[0]);
    }

    public ChannelDescription<?> canExport()
    {
        return new ChannelDescription<GraphTrack>("Graph track", "Graph track", GraphTrack.class, "input-track");
    }

    protected ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter(new String[] {"wig"}, "Wiggle (.wig)");
    }

    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> map, Activity activity) throws IOException, PersistenceException
    {
        warnings.clear();

            // Any input other than exactly one graph track returns false without writing anything.
            if (objects == null)
                return false;
            if (objects.length != 1)
                return false;
            if (!(objects[0] instanceof GraphTrack))
                return false;
            GraphTrack graphTrack = (GraphTrack) objects[0];
            WiggleWriter.writeWig(graphTrack, out, activity, warnings);

            // The stream is closed here after writing, so the caller cannot write to it
            // afterwards.
            out.close();
            return true;
    }

    public double getVersion()
    {
        return 0.1;
    }

    public String getName()
    {
        return "Wiggle";
    }

    public String getDescription()
    {
        return "Export graph track in Wiggle format";
    }

    public String getClassKey()
    {
        return "wiggle";
    }

    public List<String> getWarnings()
    {
        // Returns a copy as a list, in insertion order.
        return new ArrayList<String>(warnings);
    }

    /**
     * The LinkedHashSet keeps each distinct warning once, in the order it was first added.
     */
    Set<String> warnings = new LinkedHashSet<String>();
    public static final String PLUGIN_GROUP = "genomics";
}
