package com.zalvevio.api.clc.base.util;

import java.util.function.BooleanSupplier;

/**
 * Unit of work that polls the given Control to stop cooperatively. It may also end by throwing
 * InterruptedException.
 */
public interface ClcRunnable {

    void run(Control control) throws InterruptedException;

    /**
     * Allows the executed {@link ClcRunnable} to find out whether it has to
     * stop.
     *
     * @see ClcRunnable#run(Control)
     */
    public final class Control {
        private final BooleanSupplier stop;

        public Control(BooleanSupplier stop) {
            this.stop = stop;
        }

        /**
         * The supplier is asked on every call, so the answer can change while run is executing.
         */
        public boolean shouldStop() {
            return stop.getAsBoolean();
        }
    }
}
