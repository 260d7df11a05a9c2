/*
 * TrackListSelection is a region selection over a track list that also records which chromosome
 * the region lies on and which track it came from. The selectable length is the current
 * chromosome's length, so changing the chromosome changes the range. Setting the track fires a
 * selection-changed event on the list; setting the chromosome fires nothing.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.DefaultRegionSelection;

public class TrackListSelection extends DefaultRegionSelection<TrackList> implements TrackSelection<TrackList> {

    /**
     * Never null: both the constructor and setChromosome reject null.
     */
    private Chromosome chromosome;
    /**
     * Null until a track is set and again after clear.
     */
    private Track<?> track;

    public TrackListSelection(TrackList trackList, Chromosome chromosome) {
        super(trackList);
        if (chromosome == null) {
            throw new IllegalArgumentException("chromosome cannot be null");
        }
        this.chromosome = chromosome;
    }

    @Override
    public Chromosome getChromosome() {
        return this.chromosome;
    }

    @Override
    public void setChromosome(Chromosome chromosome) {
        if (chromosome == null) {
            throw new IllegalArgumentException("chromosome cannot be null");
        }
        this.chromosome = chromosome;
    }

    @Override
    public Track<?> getTrack() {
        return this.track;
    }

    @Override
    public void setTrack(Track<?> track) {
        this.track = track;
        // Each call fires an event, even when the same track is set again.
        fireSelectionChanged();
    }

    public void fireSelectionChanged() {
        getObject().fireEvent(new TrackListSelectionChangedEvent(getObject()));
    }

    @Override
    public void fireHighlightEvent() {
        getObject().fireEvent(new TrackListCenterSelectionEvent(getObject()));
    }

    @Override
    protected int getLength(TrackList object) {
        // The range of the selection follows the chromosome set at the time of the call.
        return chromosome.getLength();
    }

    @Override
    public void clear() {
        // Clearing forgets the source track as well as the region state in the parent class.
        this.track = null;
        super.clear();
    }
}
