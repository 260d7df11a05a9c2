/*
 * Side-panel model that maps each feature type present on a sequence to whether that type is
 * shown. The map is rebuilt from the sequence's current feature types on construction, on load of
 * saved state, on reset, and when the sequence reports feature or residue-replacement events.
 * Those events are batched onto the Swing event thread and followed by fireModelChanged. Saved
 * state holds the map under the key ukey_map, and cleanup detaches the sequence listener.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class ShownAnnotationTypesModel extends SidePanelModel {
    private final BasicSequenceAccessible sequence;
    private final ObjectListener listener;
    private Map<String, Boolean> shownTypes;

    ShownAnnotationTypesModel(BasicSequenceAccessible bs) {
        super("Shown annotation types");
        this.sequence = bs;
        listener = new ObjectListener() {
            // Coalesces bursts of events into a single rebuild on the event thread.
            AtomicBoolean busy = new AtomicBoolean(false);

            public void eventOccurred(final ObjectEvent oe) {
                if (oe instanceof SequenceFeatureEvent || oe instanceof SequenceResiduesReplacedEvent) {
                    // While a rebuild is queued, further events are dropped. The flag clears only
                    // after the queued rebuild and its notification have run.
                    if (!busy.get()) {
                        busy.set(true);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                rebuildShownTypes();
                                fireModelChanged();
                                busy.set(false);
                            }
                        });
                    }
                }
            }
        };
        bs.addListener(listener);
        // shownTypes is still null here, so every type starts at FeatureTypes.isShownByDefault.
        rebuildShownTypes();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        sequence.removeListener(listener);
    }

    public String getId() {
        return "SequenceAnnotationEditorSidePanelModel";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void loadModel(State state) {
        // The saved map serves as the base for the rebuild, which drops types that are no longer
        // present and adds new ones.
        shownTypes = (Map<String, Boolean>) state.get("ukey_map", Map.class);
        rebuildShownTypes();
    }

    @Override
    protected State saveModel() {
        State s = new State();
        s.put("ukey_map", shownTypes);
        return s;
    }

    void setShownTypes(Map<String, Boolean> map) {
        // The map is stored as given, without being reconciled against the sequence's current
        // feature types.
        this.shownTypes = map;
        fireModelChanged();
    }

    public Map<String, Boolean> getShownTypes() {
        return shownTypes;
    }

    @SuppressWarnings("unchecked")
    private void rebuildShownTypes() {
        // A new map is built over the current feature types. With no previous map, each type gets
        // its default. Otherwise each type keeps its previous value, and types absent from the
        // previous map are shown. For example, a previous map {gene=false, exon=true} with current
        // types gene and CDS gives {gene=false, CDS=true}, and exon is dropped.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        Set<String> types = (Set<String>) (Set) SequenceTools.getFeatureTypes(SequenceType.ALL, new Object[] {sequence});
        for (String type : types) {
            if (shownTypes == null) {
                map.put(type, FeatureTypes.isShownByDefault(type));
            } else {
                Boolean bol = shownTypes.get(type);
                if (bol == null) {
                    map.put(type, new Boolean(true));
                } else {
                    map.put(type, bol);
                }
            }
        }
        shownTypes = map;
    }

    void reset() {
        // Clearing the map first makes the rebuild fall back to the per-type defaults.
        shownTypes = null;
        rebuildShownTypes();
        fireModelChanged();
    }
}
