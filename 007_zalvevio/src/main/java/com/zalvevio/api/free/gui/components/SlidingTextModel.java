package com.zalvevio.api.free.gui.components;

import javax.swing.event.ChangeListener;

/**
 * Text string with sliders used for displaying information to the user.
 */
public interface SlidingTextModel {

    /**
     * Get the number of sliders in this text model.
     * @return The number of sliders.
     */
    int getSliderCount();

    /**
     * Get a string rendering of this text model.
     * @param sliderIndex The slider index.
     * @return The string rendering of this text model.
     */
    String getString(int sliderIndex);

    /**
     * Get a current position of a slider of this text model.
     * @param sliderIndex The slider index.
     * @return The current slider position.
     */
    int getCurSliderPosition(int sliderIndex);

    /**
     * Get a minimun possible position of a slider of this text model.
     * @param sliderIndex The slider index.
     * @return The minimum slider position.
     */
    int getMinSliderPosition(int sliderIndex);

    /**
     * Set a current position of a slider of this text model.
     * @param sliderIndex The slider index.
     * @param newPosition The new slider position.
     */
    void setCurSliderPosition(int sliderIndex, int newPosition);

    /**
     * Get a maximum possible position of a slider of this text model.
     * @param sliderIndex The slider index.
     * @return The maximum slider position.
     */
    int getMaxSliderPosition(int sliderIndex);

    /**
     * Set the minimum, current, and maximum position of a slider of this text model.
     * @param sliderIndex The slider index.
     * @param minPosition The minimum slider position.
     * @param curPosition The current slider position.
     * @param maxPosition The maximum slider position.
     */
    void setSliderBounds(int sliderIndex, int minPosition, int curPosition, int maxPosition);

    /**
     * Add a change listener to this text model.
     * @param l The change listener to add.
     */
    void addChangeListener(ChangeListener l);

    /**
     * Remove a change listener from this text model.
     * @param l The change listener to remove.
     */
    void removeChangeListener(ChangeListener l);
}
