package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import java.awt.Color;
import java.awt.Point;

/**
 * Model for the action buttons node
 */
public interface TrackActionButtonsModel {

    /**
     * <p>
     * getBackground.
     * </p>
     *
     * @return a {@link java.awt.Color} object.
     */
    public Color getBackground();

    /**
     * <p>
     * openTable.
     * </p>
     */
    public void openTable();

    /**
     * <p>
     * hasLeftRightNavigation.
     * </p>
     *
     * @return a boolean.
     */
    public boolean hasLeftRightNavigation();

    /**
     * <p>
     * hasPreviousItem.
     * </p>
     *
     * @return a boolean.
     */
    public boolean hasPreviousItem();

    /**
     * <p>
     * previousItem.
     * </p>
     */
    public void previousItem();

    /**
     * <p>
     * hasNextItem.
     * </p>
     *
     * @return a boolean.
     */
    public boolean hasNextItem();

    /**
     * <p>
     * nextItem.
     * </p>
     */
    public void nextItem();

    /**
     * <p>
     * setTooltip.
     * </p>
     *
     * @param tooltip a {@link java.lang.String} object.
     * @param p       a {@link java.awt.Point} object.
     */
    public void setTooltip(String tooltip, Point p);

    /**
     * <p>
     * clearTooltip.
     * </p>
     */
    public void clearTooltip();

}
