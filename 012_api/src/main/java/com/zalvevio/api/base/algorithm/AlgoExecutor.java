package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.outofdiskspacewrapper.OutOfDiskSpaceExceptionWrapper;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs an algo tree through a replaceable strategy. Every exception except InterruptedException is
 * collected into the caller's list rather than thrown.
 */
public final class AlgoExecutor {

    private AlgoExecutor(){}

    private static InnerExecutor innerExecutor = new InnerExecutor() {
        @Override
        public void doExecute(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, Target<Exception> exceptions, CallableExecutor objectModificationExecutor) throws InterruptedException {
            // The default strategy may run the children of a compound algo in parallel.
            doRecurse(algo, outputHandler, parent, exceptions, objectModificationExecutor, true);
        }
    };

    /**
     * Set the strategy for executing algorithms.
     *
     * @param executor the strategy to apply.
     */
    public static void setExecutor(InnerExecutor executor) {
        // Only execute() uses this strategy. executeNoMultiThreading() always uses its own fixed
        // executor.
        innerExecutor = executor;
    }

    /**
     * Returns the currently set executor for executing algorithms
     * @return The executor used for executing algorithms
     */
    public static InnerExecutor getExecutor() {
        return innerExecutor;
    }

    /**
     * Executes the algorithm.
     * It redirects all exceptions to the exceptions list (includes checked exceptions)
     * @param algo the algorithm to run
     * @param outputHandler the output handler to use for output in this run of the algorithm.
     * @param parent the parent of 'algo', or 'null' if there is no parent.
     * @param exceptions the list where exceptions will be placed while the algorithm runs.
     * @throws InterruptedException in case the job was stopped in the middle of executing.
     */
    public static final void execute(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, List<Exception> exceptions, CallableExecutor objectModificationExecutor) throws InterruptedException {
        // Exceptions reach the caller's list through the wrapper, not directly.
        innerExecutor.doExecute(algo, outputHandler, parent, new OutOfDiskSpaceExceptionWrapper(exceptions), objectModificationExecutor);
    }

    /**
     * Executes the algorithm without running child algorithms in parallel.
     */
    public static final void executeNoMultiThreading(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, List<Exception> exceptions, CallableExecutor objectModificationExecutor) throws InterruptedException {
        innerExecutorNoMultiThreading.doExecute(algo, outputHandler, parent, new OutOfDiskSpaceExceptionWrapper(exceptions), objectModificationExecutor);
    }

    /**
     * Executes recurse and cleans up any Cleanupable algo
     * @param algo the algo to run
     * @param outputHandler the output handler to use for output in this run of the algorithm.
     * @param exceptions the list where exceptions will be placed while the algorithm runs.
     * @throws InterruptedException if the job was stopped in the middle of executing.
     */
    private static final void doRecurse(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, Target<Exception> exceptions, CallableExecutor objectModificationExecutor, boolean multiThreading) throws InterruptedException {
        // Child algos are run through recurse() directly, so this cleanup applies only to the
        // top-level algo.
        try {
            recurse(algo, outputHandler, parent, exceptions, objectModificationExecutor, multiThreading);
        } finally {
            // Runs even when the run was stopped or failed.
            if(algo instanceof Cleanupable) {
                ((Cleanupable) algo).cleanup();
            }
        }
    }

    /**
     * Executes any child algorithms, sequentially or in parallel, and for non-compound algos the main calculate method is called.
     * @param algo the algo to run
     * @param outputHandler the output handler to use for output in this run of the algorithm.
     * @param exceptions the list where exceptions will be placed while the algorithm runs.
     * @throws InterruptedException if the job was stopped in the middle of executing.
     */
    private static final void recurse(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, Target<Exception> exceptions, CallableExecutor objectModificationExecutor, boolean multiThreading) throws InterruptedException {
        // Nothing is validated or started once a stop has been requested.
        algo.getActivity().checkStop();
        if (algo instanceof CompoundAlgo == false ) {
            try {
                // Fills the thread count with all processors only if it is still unset. A child
                // has usually already received its parent's count.
                setAvailableThreadsIfNotAlreadySet(algo, algo.getParameters(), Platform.getMaxProcessorCount());
                final boolean checkIsOK = areParametersAndInputValid(algo, outputHandler, exceptions);
                // All parameter problems go into one AlgoWarningException, and the algo is skipped
                // without calculating.
                if (!checkIsOK) { return; }
                try {
                    // Locking is inside the try, so the unlock in the finally runs even if locking
                    // or calculate fails.
                    algo.lockClcObjectParameters(objectModificationExecutor);

                    algo.calculate(outputHandler, objectModificationExecutor);
                    algo.getActivity().setProgress( 1.0 );
                } finally {
                    // Reset progress if the algo left it undefined.
                    if (Double.isNaN(algo.getActivity().getProgress())) {
                        // Leaves a defined progress value when calculate failed before progress
                        // was set to 1.0.
                        algo.getActivity().setProgress( 0.0 );
                    }
                    algo.unlockClcObjectParameters(objectModificationExecutor);
                }
            } catch ( InterruptedException e ) {
                // Rethrown before the generic catch so a stop propagates instead of being recorded
                // as a failure.
                throw e;
            } catch ( Exception e ) {
                exceptions.put( e );
            }
        } else {
            final boolean checkIsOK = areParametersAndInputValid(algo, outputHandler, exceptions);
            if (!checkIsOK) { return; }
            // Children without their own thread count inherit this compound's value.
            int threads = getAvailableThreadsFromParameters(algo, algo.getParameters());
            // -1 means the algo has no available-threads key.
            if (threads==-1) {
                threads = Platform.getMaxProcessorCount();
            }
            final CompoundAlgo compoundAlgo = (CompoundAlgo) algo;
            try {
                KnownEndIterator<Algo> iter = compoundAlgo.getChildAlgoIterator(outputHandler, objectModificationExecutor);

                CompoundAlgo.checkFractions(compoundAlgo,iter.getElementCount());

                // Give each child algo an equal fraction of the total work, unless workload fractions are given.
                int childAlgoCount = iter.getElementCount();
                // With 4 children, each child gets 0.25. With no children the loop never runs, so
                // the infinite value is never used.
                double uniformFraction = 1.0/childAlgoCount;
                double[] fractions = compoundAlgo.getChildAlgoWorkloadFractions();
                int k = 0;

                if (multiThreading==false || compoundAlgo.areChildrenParallelizable()==false) {
                    while ( iter.hasNext() ) {
                        algo.getActivity().checkStop();
                        final Algo child = iter.next();
                        setAvailableThreadsIfNotAlreadySet(child, child.getParameters(), threads);
                        double fraction = uniformFraction;
                        if (fractions!=null) {
                            // Fractions are consumed in iteration order, one per child.
                            fraction = fractions[k++];
                        }
                        child.setActivity(compoundAlgo.getActivity().getChildActivity(fraction));
                        recurse( child, compoundAlgo.getChildOutputHandler(child), compoundAlgo, exceptions, objectModificationExecutor, multiThreading);
                        // In this branch childDone runs on the calling thread, right after each
                        // child finishes.
                        compoundAlgo.childDone(child,objectModificationExecutor);
                    }
                } else  {
                    // All callables are built first. Stop checks and activity setup happen here on
                    // the calling thread, before any child starts.
                    List<Callable<Object>> callables = new ArrayList<>();
                    while ( iter.hasNext() ) {
                        algo.getActivity().checkStop();
                        final Algo child = iter.next();
                        setAvailableThreadsIfNotAlreadySet(child, child.getParameters(), threads);
                        double fraction = uniformFraction;
                        if (fractions!=null) {
                            fraction = fractions[k++];
                        }
                        child.setActivity(compoundAlgo.getActivity().getChildActivity(fraction));

                        final Algo finalChild = child;
                        Callable<Object> callable = new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                recurse( finalChild, compoundAlgo.getChildOutputHandler(finalChild), compoundAlgo, exceptions, objectModificationExecutor, multiThreading);
                                // In parallel mode childDone runs on a worker thread, possibly at
                                // the same time for several children.
                                compoundAlgo.childDone(finalChild,objectModificationExecutor);
                                return null;
                            }
                        };
                        callables.add(callable);
                    }
                    executeParallelChildren(compoundAlgo.maxNumOfRunsInParallel(), compoundAlgo.delayBetweenChildren(), callables, new TaskManager.ResultHandler<Object>() {
                        @Override
                        public void handleResult(Object o) {

                        }

                        @Override
                        public void handleException(Exception e) {
                            // OutOfMemoryError is unwrapped and rethrown rather than recorded as
                            // an ordinary exception.
                            if(e.getCause() instanceof OutOfMemoryError) {
                                // Throw OOE
                                throw (OutOfMemoryError) e.getCause();
                            }
                            exceptions.put( e );
                        }
                    });
                }
                // Runs only after all children, sequential or parallel, have been handled and
                // executeParallelChildren has returned.
                compoundAlgo.allChildrenDone(objectModificationExecutor);
            } catch ( InterruptedException e ) {
                throw e;
            } catch ( Exception e ) {
                exceptions.put( e );
            }
        }
        // A stop requested while children ran is reported even if all work has completed.
        algo.getActivity().checkStop();
    }

    private static boolean areParametersAndInputValid(Algo algo, OutputHandler outputHandler, Target<Exception> exceptions) {
        final ListTarget<String> problems = new ListTarget<String>();
        algo.checkParametersAndInput(problems);
        if ( problems.size() > 0 ) {
            // All problems go into a single exception, so the caller sees every one of them at
            // once.
            exceptions.put(new AlgoWarningException(problems.getList()));
            return false;
        }
        return true;
    }

    private static <T> void executeParallelChildren(int numInParallel, long delayInMs, List<Callable<T>> callables, TaskManager.ResultHandler<T> resultHandler) throws InterruptedException, OutOfMemoryError {
        TaskManager.runInParallelWithDelay(numInParallel, delayInMs, callables, resultHandler, new ProgressMeasurer());
    }

    private static InnerExecutor innerExecutorNoMultiThreading = new InnerExecutor() {
        @Override
        public void doExecute(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, Target<Exception> exceptions, CallableExecutor objectModificationExecutor) throws InterruptedException {
            doRecurse(algo, outputHandler, parent, exceptions, objectModificationExecutor, false);
        }
    };

    public interface InnerExecutor {
        void doExecute(Algo algo, OutputHandler outputHandler, CompoundAlgo parent, Target<Exception> exceptions, CallableExecutor objectModificationExecutor) throws InterruptedException;
    }

    /**
     * Sets "available-threads" to the provided value, if it isn't already set (not null)
     */
    private static void setAvailableThreadsIfNotAlreadySet(Algo algo, AlgoParameters algoParameters, int maxThreads) {
        Collection<Key<?>> allKeys = Keys.getAllKeys(algo, algoParameters);
        for(Key<?> key : allKeys) {
            // Every key with this name is filled, and only while its value is still null. An
            // explicit value is never overwritten.
            if(key.getKey().equals("resources-key-available-threads")) {
                Parameter<Integer> integerParameter = algoParameters.getIntegerParameter(key.getUniqueKey());
                if (integerParameter.getValue()==null) {
                    integerParameter.setValue(maxThreads);
                }
            }
        }
    }
    private static int getAvailableThreadsFromParameters(Algo algo, AlgoParameters algoParameters) {
        Collection<Key<?>> allKeys = Keys.getAllKeys(algo, algo.getParameters());
        for(Key<?> key : allKeys) {
            if(key.getKey().equals("resources-key-available-threads")) {
                return algo.getParameters().getIntegerParameter(key.getUniqueKey()).getValue();
            }
        }
        // No available-threads key exists on this algo.
        return -1;
    }

}
