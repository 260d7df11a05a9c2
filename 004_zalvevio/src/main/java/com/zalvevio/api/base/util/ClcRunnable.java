package com.zalvevio.api.base.util;

import java.util.function.BooleanSupplier;

/**
 * Like {@link Runnable} but an {@link InterruptedException} can be thrown.
 * 
 *
 */
public interface ClcRunnable {
    /**
     * Encapsulation for a {@code BooleanSupplier}.
     */
    public static final class Control {
        /**
         * The supplier is asked on every shouldStop call, so the answer is current rather than
         * fixed at construction.
         */
        private final BooleanSupplier stop;

        public Control(BooleanSupplier stop) {
            this.stop = stop;
        }

        /**
         * @return {@code true} if the job should stop
         */
        public boolean shouldStop() {
            return stop.getAsBoolean();
        }
    }
    
    /**
     * 
     * @param ctrl controller to check for stopping discretely
     * @throws InterruptedException If stopped
     */
    void run(Control ctrl) throws InterruptedException;

}
