/*
 * Holds the settings that BusyRunner.run reads: the owner window of the busy dialog, its message,
 * the code to run, and whether cancelling and progress display are turned on. Instances are
 * immutable and can only be built through begin(), the Builder setters and finish(). finish()
 * rejects a missing owner, message or runnable, so a finished input always carries all three.
 */
package com.zalvevio.api.free.gui.busy;

import com.zalvevio.api.base.process.Activity;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class BusyRunnerInput {

    private final Window owner;
    private final String message;
    private final BusyRunnable runnable;
    private final boolean cancellable;
    private final boolean progressable;

    /**
     * Private, so the only way in is Builder.finish(), which has already checked the three
     * required values.
     */
    private BusyRunnerInput(Window owner, String message, BusyRunnable runnable,
                            boolean cancellable, boolean progressable) {
        this.owner = owner;
        this.message = message;
        this.runnable = runnable;
        this.cancellable = cancellable;
        this.progressable = progressable;
    }

    public Window getOwner() {
        return owner;
    }

    public String getMessage() {
        return message;
    }

    public BusyRunnable getRunnable() {
        return runnable;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public boolean isProgressable() {
        return progressable;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Builder state; setters can be called in any order and repeatedly, and the last value set
         * wins.
         */
        private Window owner;
        private String message;
        private BusyRunnable runnable;
        /**
         * Both flags start off and have setters that can only turn them on; cancellable makes
         * BusyRunner add a cancel action, and progressable makes it hand the activity to the busy
         * window.
         */
        private boolean cancellable = false;
        private boolean progressable = false;

        public Builder owner(Window owner) {
            this.owner = owner;
            return this;
        }

        /**
         * A component that is itself a Window becomes the owner directly; any other component is
         * resolved to its enclosing window, and an IllegalArgumentException is thrown when it has
         * none, for example when it is not yet placed in a window.
         */
        public Builder ownerComponent(Component component) {
            if (component instanceof Window) {
                owner((Window) component);
            } else {
                Window ancestor = SwingUtilities.getWindowAncestor(component);
                if (ancestor == null) {
                    throw new IllegalArgumentException("No ancestor for " + component);
                }

                owner(ancestor);
            }

            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder runnable(BusyRunnable runnable) {
            this.runnable = runnable;
            return this;
        }

        /**
         * The wrapper ignores the activity it is given, so code passed this way cannot report
         * progress or check for cancellation through it.
         */
        public Builder runnable(Runnable runnable) {
            return runnable(new RunnableAsBusyRunnable(runnable));
        }

        public Builder cancellable() {
            this.cancellable = true;
            return this;
        }

        public Builder progressable() {
            this.progressable = true;
            return this;
        }

        /**
         * Checks the required values in the order owner, message, runnable and reports only the
         * first one missing; the builder stays usable, so finish() may be called again after
         * fixing it.
         */
        public BusyRunnerInput finish() throws IllegalStateException {
            if (owner == null) {
                throw new IllegalStateException("No owner dialog set");
            }
            if (message == null) {
                throw new IllegalStateException("No progress message set");
            }
            if (runnable == null) {
                throw new IllegalStateException("No runnable set");
            }
            return new BusyRunnerInput(owner, message, runnable, cancellable, progressable);
        }
    }

    private static class RunnableAsBusyRunnable implements BusyRunnable {

        private final Runnable runnable;

        public RunnableAsBusyRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run(Activity activity) {
            runnable.run();
        }
    }
}
