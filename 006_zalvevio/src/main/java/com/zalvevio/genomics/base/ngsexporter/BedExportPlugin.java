/*
 * Exports a single feature track to a BED file. canExport accepts exactly one object type that is
 * a TrackOfFeatures. doExport hands such a track, the output stream and a shared warning set to
 * BedWriter, then closes the stream. The warnings gathered during the last export are read back
 * through getWarnings, so getWarnings must be called after doExport to see them.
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

public class BedExportPlugin extends ExportPlugin implements WarningAble {

    /**
     * Insertion-ordered set of messages gathered by BedWriter during an export. A duplicate
     * message is stored once, and the set is emptied at the start of every doExport call.
     */
    Set<String> warnings = new LinkedHashSet<String>();

    public double getVersion() {
        return 1.0;
    }
    public static final String PLUGIN_GROUP = "genomics";

    /**
     * True only for a non-null array of length one whose type is TrackOfFeatures or a subtype; two
     * types or an empty array give false.
     */
    public boolean canExport(Class<?>[] objectTypes)  {
        return (objectTypes != null && objectTypes.length==1 && TrackOfFeatures.class.isAssignableFrom(objectTypes[0]));
    }

    public ChannelDescription<?> canExport() {
        return (new ChannelDescription<TrackOfFeatures>("Annotation track","Annotation track",
                TrackOfFeatures.class, "input-track")   );
    }


    protected  ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"bed"}, "BED (.bed)");
    }


    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String,Object> properties,
            Activity act) throws IOException, ExportException {
        // Clearing here keeps warnings from a previous export out of the list that getWarnings
        // returns afterwards.
        warnings.clear();

        // Any other input, including null, several objects or an object that is not a
        // TrackOfFeatures, writes nothing and returns false.
        if (objects != null && objects.length == 1 && objects[0] instanceof TrackOfFeatures  ) {
            BedWriter.writeBed((Track) (TrackOfFeatures) objects[0], stream, act, warnings);

            // The stream is closed only on the success path; on the false path it is left open.
            stream.close();
            return true;
        }
        return false;
    }

    public String getName() {
        return "BED";
    }

    public String getDescription() {
        return "Export annotation track in BED format";
    }

    public String getClassKey() {
        return "bed";
    }

    @Override
    public List<String> getWarnings() {
        // Returns a copy in insertion order, so callers can keep and modify it without touching
        // the set that the next export clears.
        return new ArrayList<String>(warnings);
    }


}
