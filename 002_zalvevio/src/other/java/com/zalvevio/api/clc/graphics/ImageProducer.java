/*
 * Contract for rendering an object to a BufferedImage at a given scale under a print setting,
 * reporting progress through an Activity.
 */
package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.PrintSetting;

import java.awt.image.BufferedImage;

/**
 * Interface for objects which can produce an image of itself.
 */
public interface ImageProducer {
	/**
	 * This exception is checked, so every caller of getImage must catch or declare it.
	 */
	static class ImageProducerException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public ImageProducerException(String message) {
			super(message);
		}
	}

	BufferedImage getImage(PrintSetting printSetting, double scale, Activity activity) throws ImageProducerException;

}
