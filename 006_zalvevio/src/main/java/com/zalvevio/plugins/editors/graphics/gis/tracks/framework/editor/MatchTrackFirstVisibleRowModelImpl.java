/*
 * A session view model that hands out one mutable first-visible-row counter per tracklet, taken
 * from a map supplied by the caller. It has no properties and no persisted state, and it reports
 * every property change as needing a repaint.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.MatchTrackFirstVisibleRowModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MatchTrackFirstVisibleRowModelImpl implements MatchTrackFirstVisibleRowModel {

    private final Map<Tracklet<?>, AtomicInteger> matchTrackFirstVisibleRows;

    public MatchTrackFirstVisibleRowModelImpl(Map<Tracklet<?>, AtomicInteger> matchTrackFirstVisibleRows) {
        // The map is kept by reference, so counters created here also appear in the caller's map,
        // and any holder of the same map shares the same counters.
        this.matchTrackFirstVisibleRows = matchTrackFirstVisibleRows;
    }

    @Override
    public State save() {
        return null;
    }

    @Override
    public void load(State state) {

    }

    @Override
    public Properties getProperties() {
        return null;
    }

    @Override
    public String getId() {
        // This id also serves as the child key when an unregistered track type saves or loads its
        // models one by one.
        return "Matchtrack first visible rows";
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }

    @Override
    public AtomicInteger getFirstVisibleRow(Tracklet<?> tracklet) {
        // On the first request for a tracklet, a counter starting at 0 is created. Later requests
        // return that same AtomicInteger, so callers change the row in place.
        if(!matchTrackFirstVisibleRows.containsKey(tracklet)) {
            matchTrackFirstVisibleRows.put(tracklet, new AtomicInteger(0));
        }

        return matchTrackFirstVisibleRows.get(tracklet);
    }
}
