package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import java.awt.Color;
import java.awt.Font;

/**
 * Metadata for tracks, such as name and description
 */
public interface TrackMetadataRenderer {

    /**
     * <p>
     * clearLayout.
     * </p>
     *
     * @param margin a double.
     */
    public void clearLayout(double margin);

    /**
     * <p>
     * setField.
     * </p>
     *
     * @param field a
     *              {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataLayoutModel.Fields}
     *              object.
     * @param text  a {@link java.lang.String} object.
     * @param font  a {@link java.awt.Font} object.
     * @param color a {@link java.awt.Color} object.
     */
    public void setField(TrackMetadataLayoutModel.Fields field, String text, Font font, Color color);

    /**
     * <p>
     * addField.
     * </p>
     *
     * @param field a
     *              {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataLayoutModel.Fields}
     *              object.
     * @param text  a {@link java.lang.String} object.
     * @param font  a {@link java.awt.Font} object.
     * @param color a {@link java.awt.Color} object.
     */
    public void addField(TrackMetadataLayoutModel.Fields field, String text, Font font, Color color);

    /**
     * <p>
     * doneLayout.
     * </p>
     */
    public void doneLayout();

}
