package com.zalvevio.framework.components;

import com.zalvevio.api.clc.graphics.ClcDrawingEvent;

/**
 * Event for closing the popup.
 */
public class PopupClosingClcDrawingEvent implements ClcDrawingEvent {

}
