/*
 * Holds a selected region on a track list, together with the chromosome whose length bounds that
 * region and an optional chosen track. The region logic comes from DefaultRegionSelection, which
 * this class supplies with a length taken from the current chromosome. Notifications are sent as
 * events fired on the wrapped TrackList. Setting the track fires a selection-changed event, while
 * setting the chromosome fires nothing.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.DefaultRegionSelection;

/**
 * Maintains chromosome and track selection on a track list.
 */
public class ChromosomeTrackSelection extends DefaultRegionSelection<TrackList> implements TrackSelection<TrackList> {

    private Chromosome chromosome;
    private Track<?> track;
    
    public ChromosomeTrackSelection(TrackList object, Chromosome chromosome)
    {
        super(object);
        // A null chromosome is rejected here because getLength dereferences it with no check of
        // its own.
        if (chromosome == null) {
            throw new IllegalArgumentException("chromosome cannot be null");
        }
        this.chromosome = chromosome;
    }
        
    @Override
    public Chromosome getChromosome()
    {
        return chromosome;
    }
    
    @Override
    public void setChromosome(Chromosome chromosome) {
        try {
            if (chromosome == null) {
                throw new IllegalArgumentException("chromosome cannot be null");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        // Unlike setTrack, replacing the chromosome fires no event, so listeners must be told by
        // the caller if the bounding length changes.
        this.chromosome = chromosome;
    }

    public Track<?> getTrack()
    {
        return track;
    }


    /**
     * Null is accepted. Every call fires a selection-changed event, even when the track is
     * unchanged.
     */
    public void setTrack(Track<?> track)
    {
        this.track = track;
        fireSelectionChanged();
    }

    public void fireSelectionChanged()
    {
        ((TrackList) getObject()).fireEvent(new TrackListSelectionChangedEvent(((TrackList) getObject())));
    }
    
    @Override
    public void fireHighlightEvent()
    {
        ((TrackList) getObject()).fireEvent(new TrackListCenterSelectionEvent(((TrackList) getObject())));
    }
    
    @Override
    protected int getLength(TrackList object)
    {
        // The track list argument is ignored. The length always comes from the current chromosome.
        return chromosome.getLength();
    }
    
    @Override
    public void clear()
    {
        // The track is dropped before the parent clears the region, so both parts of the selection
        // are reset by one call.
        track = null;
        super.clear();
    }
}
