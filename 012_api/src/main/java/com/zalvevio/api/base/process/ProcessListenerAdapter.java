/*
 * Gives each ProcessListener callback an empty body, so a subclass overrides only the events it
 * reacts to and inherits no-ops for the rest.
 */
package com.zalvevio.api.base.process;

public abstract class ProcessListenerAdapter implements ProcessListener {

    public void processRemoved(ClcProcess process) {
        // nothing
    }

    public void processAdded(ClcProcess process) {
        // nothing
    }

    public void tick() {
        // nothing
    }

    public void currentProcessStateChanged(ClcProcess process) {
        // nothing
    }

    public void processSubstituted(ClcProcess oldProcess, ClcProcess newProcess) {
        // nothing
    }
}
