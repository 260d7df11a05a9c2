package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;

import java.util.ArrayList;

/**
 * A compound algo is one that runs a number of algos in some order.
 */
public abstract class CompoundAlgo extends Algo {
    /**
     * Subclasses must call super with the application context.
     * @param ctx the application context.
     */
    public CompoundAlgo(ApplicationContext ctx)
    {
        super(ctx);
    }

    /**
     * Must return an iterator over the child algos to execute. It may be an empty
     * iterator to indicate no children to execute.
     * @param collector the collector to collect contributions children algo outputs.
     * @param writeAccessHandler the executor used for modifying objects
     * @return the child algo iterator.
     */
    public abstract KnownEndIterator<Algo> getChildAlgoIterator(OutputHandler collector, CallableExecutor writeAccessHandler) throws AlgoException, InterruptedException;

    /**
     * Returns the fraction of the total effort that each child requires, ordered
     * in the order in which algos are returned by the child algo iterator.
     * The number of fractions should equal the number of children and their sum
     * should be about 1.0. The default returns null, meaning no fractions are given.
     *
     * @return the fractions of the total effort that each child requires.
     */
    public double[] getChildAlgoWorkloadFractions() {
        return null;
    }


    /**
     * If this method returns true, the children are assumed to be able to run in parallel.
     *
     * @return true if the children can run in parallel
     */
    public abstract boolean areChildrenParallelizable();

    /**
     * The delay between running of consecutive algos.
     *
     * @return the delay. Default is 0.
     */
    public long delayBetweenChildren() {
        return 0;
    }

    /**
     * The maximum number of child algos run in parallel.
     * The default is the maximum processor count of the platform.
     *
     * @return the max number of algo threads.
     */
    public int maxNumOfRunsInParallel() {
        return Platform.getMaxProcessorCount();
    }

    /**
     * Called when all children are done. The default does nothing.
     *
     * @param writeAccessHandler the executor used for modifying objects
     * @throws com.zalvevio.api.base.algorithm.AlgoException if anything goes wrong.
     * @throws InterruptedException if the execution was cancelled.
     */
    public void allChildrenDone(CallableExecutor writeAccessHandler) throws AlgoException, InterruptedException {
    }

    public abstract void childDone(Algo child, CallableExecutor writeAccessHandler) throws AlgoException, InterruptedException;

    public abstract OutputHandler getChildOutputHandler(Algo child);

    @Override
    public final void calculate(OutputHandler collector, CallableExecutor writeAccessHandler) throws AlgoException, InterruptedException {
        final ArrayList<Exception> errors = new ArrayList<Exception>();
        // Children are run through executeNoMultiThreading. Their failures are collected instead
        // of being thrown as they happen.
        AlgoExecutor.executeNoMultiThreading(this, collector, null, errors, writeAccessHandler);
        // Only the first collected error is rethrown. Any later ones are dropped.
        if (errors.isEmpty() == false)
            throw new AlgoException(errors.get(0));
    }

    /**
     * Checks the declared workload fractions against the number of children. A null array skips
     * every check. Example: with 3 children, {0.5, 0.3, 0.25} sums to 1.05 and passes, but {0.5,
     * 0.3, 0.05} sums to 0.85 and fails the 0.1 tolerance.
     */
    public static final void checkFractions(
            final CompoundAlgo algo,
            final int numChildren
    ) throws IllegalStateException {
        final double[] f = algo.getChildAlgoWorkloadFractions();
        if (f == null)
            return;
        double currSum = 0;
        for (int i = 0; i < f.length; ++i) {
            final double v = f[i];
            currSum += v;
        }
        // The sum is computed first, but a wrong length is reported before a wrong sum.
        if (f.length != numChildren)
            throw new IllegalStateException("Wrong number of fractions. Should equal number of child algos.");
        // With no children an empty array passes, even though its sum is 0.
        if (numChildren > 0 && Math.abs(currSum - 1) > 0.1)
            throw new IllegalStateException("Sum of fractions is " + currSum + "! should be 1.");
    }
}
