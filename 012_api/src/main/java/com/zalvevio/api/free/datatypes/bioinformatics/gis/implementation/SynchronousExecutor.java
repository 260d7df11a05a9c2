/*
 * Executor that runs each task at once on the calling thread, so execute returns only after the
 * task ends.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation;

import java.util.concurrent.Executor;

public class SynchronousExecutor implements Executor {

    public static final Executor INSTANCE = new SynchronousExecutor();

    private SynchronousExecutor(){

    }

    public void execute(Runnable r) {
        r.run();
    }
}
