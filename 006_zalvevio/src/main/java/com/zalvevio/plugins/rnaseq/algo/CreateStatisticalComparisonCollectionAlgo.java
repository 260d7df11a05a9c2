/*
 * Combines the statistical comparisons on the input channel into one collection and posts it on
 * the output channel. calculate gathers the inputs in order, asks the factory for an RNA-seq
 * collection, names it and adds a history entry inside a no-undo block, then reports how many
 * comparisons went in. checkParametersAndInput passes the inputs to
 * CreateStatisticalComparisonCollectionValidator through an inner iterable, and only does so when
 * there are two or more inputs.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionFactory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateStatisticalComparisonCollectionAlgo extends Algo implements DefaultPermissionController
{

    public static final String PLUGIN_GROUP = "genomics";
    public static final double VERSION = 0.2;
    public static final String NAME = "Create Venn Diagram for RNA-Seq";
    public static final String CLASS_KEY = "create_venn_diagram_for_rnaseq";
    /**
     * At least one input is required, and both calculate and the inner iterator cast every input
     * object to StatisticalComparison.
     */
    public static final ChannelDescription<StatisticalComparison> INPUT = new ChannelDescription<StatisticalComparison>("Statistical Comparisons", "Statistical comparisons", StatisticalComparison.class, "input_statistical_comparisons",
            Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<StatisticalComparisonCollection> OUTPUT = new ChannelDescription<StatisticalComparisonCollection>("Venn Diagram", "Output Venn diagram", StatisticalComparisonCollection.class, "output_venn_diagram");
    public static long algoVersionUID = 16834L;

    public CreateStatisticalComparisonCollectionAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
        // Both channels are registered here, so getInputObjectsIterator and post(OUTPUT, ...) have
        // channels to work with.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
            InterruptedException
    {
        StatisticalComparisonCollection comparisonCollection;
        Activity activity = getActivity();
        // The LinkedHashSet keeps input order and drops inputs that are equal, so three inputs
        // with one repeated give a set of size 2 and the message below reports 2.
        Set<StatisticalComparison> set = new LinkedHashSet<StatisticalComparison>();
        KnownEndIterator<? extends ClcObject> itr = getInputObjectsIterator();
        while (itr.hasNext())
        {
            set.add((StatisticalComparison) itr.next());
        }

        try
        {
            comparisonCollection = StatisticalComparisonCollectionFactory.getInstance().createRNAseqComparisonCollection(set, activity);
        }
        catch (IncompatibleStatisticalComparisonException e1)
        {
            // The factory's incompatibility failure is rethrown as a warning that keeps its
            // message and cause.
            throw new AlgoWarningException(e1.getMessage(), e1);
        }
        // The name and history are set between startNoUndoBlock and endNoUndoBlock, so the start
        // and end calls must stay paired around these edits.
        comparisonCollection.startNoUndoBlock();
        comparisonCollection.setName("Venn Diagram");
        // The history entry is built from this algo and refers to the objects it used.
        HistoryEntry e = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(comparisonCollection, this);
        comparisonCollection.addHistory(e);
        comparisonCollection.endNoUndoBlock();
        handler.postMessage("Venn Diagram of " + set.size() + " statistical comparisons created.", this);
        post(OUTPUT, handler, comparisonCollection);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems)
    {
        super.checkParametersAndInput(problems);
        // With zero or one input the validator is skipped, so its "two or more" message is never
        // raised from here and a single comparison passes this check.
        if (getInputObjectsCount() <= 1)
        {
            return;
        }

        // The validator calls iterator() three times, so this iterable hands out a fresh iterator
        // on each call rather than reusing one.
        InputObjectsAsStatisticalComparisonIterable iterable = new InputObjectsAsStatisticalComparisonIterable();
        CreateStatisticalComparisonCollectionValidator.validate(iterable, problems);
    }

    // Exposes the input objects as statistical comparisons for the validator
    private class InputObjectsAsStatisticalComparisonIterable implements Iterable<StatisticalComparison>
    {

        @Override
        public Iterator<StatisticalComparison> iterator()
        {
            return new InputObjectsAsStatisticalComparisonIterator();
        }

        private class InputObjectsAsStatisticalComparisonIterator implements Iterator<StatisticalComparison>
        {

            /**
             * Each iterator takes its own input iterator when it is created, so separate passes do
             * not share a position.
             */
            private final KnownEndIterator<? extends ClcObject> itr = getInputObjectsIterator();

            @Override
            public boolean hasNext()
            {
                return itr.hasNext();
            }

            @Override
            public StatisticalComparison next()
            {
                // An input that is not a StatisticalComparison throws ClassCastException here.
                return (StatisticalComparison) itr.next();
            }
        }
    }
}
