/*
 * Holds one implementation of these factory methods, loaded by class name when this class is
 * initialized. It builds trimmers, statistics receivers, trim algorithms and splitters, and trims
 * a whole sequence list at once. The instance is created once and shared by every caller of
 * getInstance.
 */
package com.zalvevio.api.genomics.base.algo.trim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Map;

public abstract class TrimAlgoFacade {
    /**
     * Set once during class initialization. It stays null if loading fails, so every getInstance
     * call then returns null.
     */
    private static final TrimAlgoFacade INSTANCE = createInstance();

    @SuppressWarnings("unchecked")
    private static TrimAlgoFacade createInstance() {
        try {
            // Loads and initializes the class through the current thread's context class loader.
            Class<TrimAlgoFacade> clazz = (Class<TrimAlgoFacade>) Class.forName(
                    "com.zalvevio.genomics.base.algo.trim.TrimAlgoFacadeImpl", true, Thread.currentThread()
                            .getContextClassLoader());

            // The implementation needs a no-argument constructor. A missing class or constructor,
            // or a constructor that throws, is a ReflectiveOperationException and goes to the
            // catch below.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // The failure is only logged, not rethrown, so it shows up later as a null instance.
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.trim.TrimAlgoFacadeImpl'", e);
        }

        return null;
    }

    public static TrimAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract Trimmer createTrimmer(ApplicationContext context, AlgoParameters parameters);

    /**
     * Like the overload above, but also takes a receiver that is handed to the trimmer.
     */
    public abstract Trimmer createTrimmer(ApplicationContext context, AlgoParameters parameters,
                                          TrimStatisticsReceiver trimStatisticsReceiver);

    public abstract TrimStatisticsReceiver createTrimStatisticReciever();

    /**
     * Returns the outputs keyed by trim outcome. It can throw InterruptedException, so callers
     * must handle being interrupted.
     */
    public abstract Map<TrimResult, ClcObject> trimSequenceList(ApplicationContext applicationContext,
                                                                AlgoParameters parameters, SequenceList inputSequences,
                                                                Activity activity)
            throws InterruptedException, AlgoException;

    public abstract Algo createTrimAlgo(ApplicationContext context);

    public abstract Splitter createSplitter(String parameter, double value);
}
