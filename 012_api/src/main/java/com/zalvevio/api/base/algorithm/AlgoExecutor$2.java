/*
 * Runs one child of a compound algorithm as a task, recursing into it with the compound's output
 * handler for that child and passing on the shared exception list, executor and threading flag.
 */
package com.zalvevio.api.base.algorithm;

import java.util.List;
import java.util.concurrent.Callable;

final class AlgoExecutor$2 implements Callable<Object> {
    final Algo child;
    final CompoundAlgo compoundAlgo;
    final List exceptions;
    final CallableExecutor objectModificationExecutor;
    final boolean multiThreading;

    AlgoExecutor$2(Algo child, CompoundAlgo compoundAlgo, List exceptions, CallableExecutor objectModificationExecutor, boolean multiThreading) {
        this.child = child;
        this.compoundAlgo = compoundAlgo;
        this.exceptions = exceptions;
        this.objectModificationExecutor = objectModificationExecutor;
        this.multiThreading = multiThreading;
    }

    @Override
    public Object call() throws Exception {
        AlgoExecutor.recurse(this.child, this.compoundAlgo.getChildOutputHandler(this.child), this.compoundAlgo, this.exceptions, this.objectModificationExecutor, this.multiThreading);
        // Reached only after recurse returns normally, so the compound hears of this child once
        // its work is finished.
        this.compoundAlgo.childDone(this.child, this.objectModificationExecutor);
        return null;
    }
}
