package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * Interface for a class that handles the horizontal layout and rendering for all the tracks in a given chromosome
 */
public interface TrackChromosomeRootRenderer {

    /**
     * Initializes the root renderer
     */
    void init();

    /**
     * Performs layout for all the subcomponents
     */
    void doLayout();
    
    /**
     * Returns a coordinate for the given position in the current view.
     * @param pos Chromosome position.
     * @return the x coordinate
     */
    double getCoordinateOf(int pos);

    /**
     * @return the width taken up in the main section by non-scalable tracks (list of tracks that should not be resized when zooming)
     */
    double getNonScalableWidthInMainSection();

    /**
     * @return the width taken up in the label section by non-scalable tracks (list of tracks that should not be resized when zooming)
     */
    double getNonScalableWidthInLabelSection();
    
    /**
     * Returns the left and right coordinates for the given track.
     * @return
     * first - left x coordinate
     * second - right x coordinate
     */
    DoubleDouble getCoordinatesOf(Track<?> track);
}
