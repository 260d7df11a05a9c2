package com.zalvevio.api.free.workbench;

/**
 * Get notified when a new {@link ClcWorkbenchPlugin} has been found.
 */
public abstract class PluginInitializer implements ClcWorkbenchPlugin {

    /**
     * Null until register is called.
     */
    private WorkbenchManager manager;

    /**
     * Get the name of the initializer.
     *
     * @return {@code "Initializer"}
     */
    public String getName() {
        return "Initializer";
    }

    @Override
    public WorkbenchManager getManager() {
        return manager;
    }

    /**
     * Stores the manager before init, so getManager() already works inside init. Final so
     * subclasses cannot skip that step.
     */
    public final void register(WorkbenchManager manager) {
        this.manager = manager;
        init(manager);
    }

    protected abstract void init(WorkbenchManager manager);

}
