package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import java.awt.Font;

/**
 *
 * Model used by all implementations of TrackMetadataRenderer for determining
 * what fonts to use for each component of the layout
 */
public interface TrackMetadataLayoutModel {

    /**
     * <p>
     * getFont.
     * </p>
     *
     * @param field a
     *              {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataLayoutModel.Fields}
     *              object.
     * @return a {@link java.awt.Font} object.
     */
    public Font getFont(Fields field);

    /**
     * <p>
     * Fields class.
     * </p>
     *
     */
    static enum Fields {
        /**
         * Name of the track
         */
        NAME,
        /**
         * Description of the track
         */
        DESCRIPTION,
        /**
         * Status such as errors
         */
        STATUS;
    }

}
