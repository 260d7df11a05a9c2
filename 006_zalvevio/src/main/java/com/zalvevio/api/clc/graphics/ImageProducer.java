package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.PrintSetting;

import java.awt.image.BufferedImage;

/**
 * OBS: There might be problems with printing graphics2d objects as generalized
 * images. An image has a limited size and printing these will generate unwanted
 * artifacts. It is better to use the PrintJob set-up directly in the future
 */
public interface ImageProducer {

    /**
     * Reports through ImageProducerException when no image can be produced. Progress is reported
     * to the given Activity.
     */
    BufferedImage getImage(PrintSetting printSettings, double res, Activity progress) throws ImageProducerException;

    /**
     * Exception for image producers
     */
    public static class ImageProducerException extends Exception {

        /**
         * Exception is Serializable, so a fixed version id is declared.
         */
        private static final long serialVersionUID = 1L;

        public ImageProducerException(String message) {
            super(message);
        }
    }
}
