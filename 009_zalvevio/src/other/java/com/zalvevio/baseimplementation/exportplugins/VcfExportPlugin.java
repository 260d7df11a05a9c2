/*
 * Exports a pair of tracks, one variant track and one symbol track, to a stream through
 * CompareGuard.export. canExport admits only that pairing of classes. doExport checks that the two
 * genomes are compatible, picks the symbol track, and turns each variant track into grouped
 * chromosome variant sources flattened into one iterator.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.baseimplementation.ChromosomeVariantSource;
import com.zalvevio.baseimplementation.CompareGuard;
import com.zalvevio.baseimplementation.VariantSources;
import com.zalvevio.baseimplementation.importplugins.VcfFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class VcfExportPlugin extends ExportPlugin {
    public static final String PLUGIN_GROUP = "i3cvtWPNcofv8/ytSNG8QkJj5ZrN0Jyf";

    /**
     * Indexed by position: element 0 is the plugin name, element 1 the message of doExport's two
     * input checks, and element 2 the class key.
     */
    private static final String[] messages = new String[] { "fN7Aos4d9XPD8bXEAZ9", "jzPCAmkBdf9P3v35Z2xylzU0", "wOrQmMX20gGxwUMCa/" };

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return messages[2];
    }

    public String getName() {
        return messages[0];
    }

    @Override
    public boolean canExport(final Class<?>[] clazzes) {
        if (Null.isEmpty(clazzes)) {
            return false;
        }
        // Only arrays of exactly two classes can pass; for example one VariantTrack subclass plus
        // one SymbolTrack subclass returns true, while any array of three classes returns false.
        if (clazzes.length == 2) {
            Class firstChoice = null;
            Class secondChoice = null;
            for (final Class clazz : clazzes) {
                if (VariantTrack.class.isAssignableFrom(clazz)) {
                    firstChoice = clazz;
                }
                if (SymbolTrack.class.isAssignableFrom(clazz)) {
                    secondChoice = clazz;
                }
            }
            // Both a variant track and a symbol track are required
            if (firstChoice != null && secondChoice != null) {
                return true;
            }
        }
        return false;
    }

    protected ClcFileFilter createFileFilter() {
        return new VcfFileFilter();
    }

    @Override
    public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> map, final Activity activity) throws IOException, PersistenceException {
        if (Null.isEmpty(objects)) {
            throw new IllegalStateException(messages[1]);
        }
        // Compatibility is checked between the first two elements only, each cast to Track, so a
        // non-Track there fails with a ClassCastException before any output is written.
        if (!((Track) objects[0]).getGenome().isCompatible(((Track) objects[1]).getGenome())) {
            throw new IllegalStateException(messages[1]);
        }
        // The first SymbolTrack in array order is used; if none is present, genes stays null when
        // it is passed to the export.
        SymbolTrack genes = null;
        for (final ClcObject object : objects) {
            if (object instanceof SymbolTrack) {
                genes = (SymbolTrack) object;
                break;
            }
        }
        // Each array element is mapped to an iterator of grouped variant sources, and the
        // resulting iterators are flattened into a single iterator that is handed to the export
        // with the symbol track and the output stream.
        CompareGuard.export(Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(IteratorTools.getArrayIterator(objects), new Mapper<ClcObject, Iterator<? extends ChromosomeVariantSource>>() {
            private static final String prefix = "";

            // Symbol tracks contribute no variant sources
            @Override
            public Iterator<? extends ChromosomeVariantSource> getMappingOf(final ClcObject clcObject) {
                if (clcObject instanceof VariantTrack) {
                    return VariantSources.groupedVariantSources((VariantTrack) clcObject);
                }
                if (clcObject instanceof SymbolTrack) {
                    return null;
                }
                // Any element that is neither a VariantTrack nor a SymbolTrack aborts the export,
                // with its canonical class name as the message.
                throw new IllegalStateException(prefix + clcObject.getClass().getCanonicalName());
            }
        })), genes, stream);
        return true;
    }
}
