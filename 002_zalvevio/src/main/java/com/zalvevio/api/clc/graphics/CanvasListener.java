package com.zalvevio.api.clc.graphics;

import java.awt.event.MouseEvent;

/**
 * An interface that listens to events which occur on a canvas
 */

public interface CanvasListener {
	
	public void popup(MouseEvent e) ;

}
