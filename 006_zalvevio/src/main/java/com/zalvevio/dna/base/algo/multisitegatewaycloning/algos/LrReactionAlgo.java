package com.zalvevio.dna.base.algo.multisitegatewaycloning.algos;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.AbstractGatewayCloningConfiguration;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfiguration;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.SelectConfigurationParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction.DestinationVectorsParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction.OutputOptionsParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.Construct;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.ConstructGenerator;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.GatewayCloningTools;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.Part;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Multisite Gateway Cloning LR Reaction algorithm.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class LrReactionAlgo extends Algo implements DefaultPermissionController {

    private static final String ID = "lr_reaction";

    private static final double VERSION = 1.1;

    public static long algoVersionUID = 35586510258543435L;

    /**
     * Reaction code passed to the configuration and tools to select the LR reaction.
     */
    private static final int LRREACTION = 2;

    public static final ChannelDescription<NucleotideSequence> INPUT_SEQUENCE = new ChannelDescription<NucleotideSequence>("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequence.class, "lr-sequence-input");
    public static final ChannelDescription<NucleotideSequence> BY_PRODUCTS = new ChannelDescription<NucleotideSequence>("By-products", "Byproducts", NucleotideSequence.class, "by-products-lr-output");
    public static final ChannelDescription<NucleotideSequence> PRODUCTS = new ChannelDescription<NucleotideSequence>("Products", "Products", NucleotideSequence.class, "products-lr-output");

    /**
     * Creates a new instance of this algorithm.
     * 
     * @param applicationContext
     *            The application context.
     */
    public LrReactionAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_SEQUENCE.createDefaultInputChannel());
        addOutputChannel(PRODUCTS.createDefaultOutputChannel());
        addOutputChannel(BY_PRODUCTS.createDefaultOutputChannel());
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {

        Collection<AlgoParametersInterpreter> result = new ArrayList<AlgoParametersInterpreter>();
        result.add(new DestinationVectorsParametersInterpreter(parameters));
        result.add(new SelectConfigurationParametersInterpreter(parameters));
        result.add(new OutputOptionsParametersInterpreter(parameters));
        return result;
    }

    @Override
    public String getName() {
        return "Create Expression Clone (LR)";
    }

    /**
     * Returns the configuration selected in the parameters.
     * 
     * 
     * @return The configuration selected in the parameters.
     */
    public GatewayCloningConfiguration getConfiguration() {
        // Builds a new interpreter on each call, so the configuration is read from the current
        // parameters every time.
        return new SelectConfigurationParametersInterpreter(getParameters()).getSelectedConfiguration();
    }

    /**
     * Returns all source vectors from the input channel.
     * 
     * @return List of source vectors.
     */
    private List<NucleotideSequence> getSourceVectors() {
        List<NucleotideSequence> ecs = new ArrayList<NucleotideSequence>();
        KnownEndIterator<? extends ClcObject> iter = getInputObjectsIterator();
        while (iter.hasNext()) {
            // Assumes every input object is a NucleotideSequence, as declared by the input
            // channel. This consumes the input iterator.
            ecs.add((NucleotideSequence)iter.next());
        }
        return ecs;
    }

    /**
     * Returns all target vectors in the parameters.
     * 
     * @return List of target vectors.
     */
    private List<NucleotideSequence> getTargetVectors() {

        DestinationVectorsParametersInterpreter parameters = new DestinationVectorsParametersInterpreter(getParameters());
        ClcObject[] targetVectors = parameters.getDestinationVectors(getApplicationContext());
        ArrayList<NucleotideSequence> dvs = new ArrayList<NucleotideSequence>();

        for (ClcObject o : targetVectors)
            dvs.add((NucleotideSequence)o);

        return dvs;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        TemporaryObjectManager tom = new TemporaryObjectManager();

        try {
            OutputOptionsParametersInterpreter options = new OutputOptionsParametersInterpreter(getParameters());
            List<NucleotideSequence> byproducts = new ArrayList<NucleotideSequence>();
            List<NucleotideSequence> products = new ArrayList<NucleotideSequence>();

            List<NucleotideSequence> targetVectors = getTargetVectors();
            // Inputs are registered before any reaction, so an exception still leads to their
            // disposal in the finally block.
            tom.registerClcObjects(targetVectors);
            List<NucleotideSequence> sourceVectors = getSourceVectors();
            tom.registerClcObjects(sourceVectors);

            int processed = 0;
            for (NucleotideSequence tv : targetVectors) {

                // Each destination vector reacts on its own with all source vectors, so each call
                // sees sources.size() + 1 parts.
                Pair<List<NucleotideSequence>, List<NucleotideSequence>> result = recombine(sourceVectors, Collections.singletonList(tv));

                // update progress
                processed++;
                // With no target vectors the loop never runs, so there is no division by zero.
                setProgress((double)processed / targetVectors.size());
                handler.postStatus(tv.getName() + ": " + result.left().size() + " product(s), " + result.right().size() + " by-product(s)", this);

                byproducts.addAll(result.right());
                products.addAll(result.left());

                // Results are registered before checkStop, so a stop or failure lets disposeAll in
                // the finally block dispose the results built so far.
                tom.registerClcObjects(result.left());
                tom.registerClcObjects(result.right());

                getActivity().checkStop();
            }

            // no source vectors in outputs: dispose
            tom.disposeClcObjects(targetVectors);
            tom.disposeClcObjects(sourceVectors);

            // byproducts, if any
            if (options.getOutputByproducts() && !byproducts.isEmpty()) {
                handler.postOutputObjects(byproducts, this);
                postToChannel(BY_PRODUCTS, byproducts);
                // Posted outputs are deregistered so that disposeAll does not dispose them.
                // By-products that are switched off, or an empty list, are disposed instead.
                tom.deregisterClcObjects(byproducts);
            } else {
                // forget about this, we don't want the byproducts
                tom.disposeClcObjects(byproducts);
            }

            // expression clones
            if (!products.isEmpty()) {
                handler.postOutputObjects(products, this);
                postToChannel(PRODUCTS, products);
                // With no products nothing is posted, and anything still registered is disposed by
                // disposeAll.
                tom.deregisterClcObjects(products);
            }

        } finally {
            // dispose all garbage
            tom.disposeAll();
        }
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        OutputOptionsParametersInterpreter options = new OutputOptionsParametersInterpreter(getParameters());
        // By-products are produced only when the by-product channel is connected.
        options.setOutputByProducts(usedChannels.contains(BY_PRODUCTS));
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {

        // get the selected configuration
        SelectConfigurationParametersInterpreter interpreter = new SelectConfigurationParametersInterpreter(getParameters());
        GatewayCloningConfiguration config = interpreter.getSelectedConfiguration();

        // check source vector count
        GatewayCloningTools tools = new GatewayCloningTools(config);
        KnownEndIterator<? extends ClcObject> iter = getInputObjectsIterator();
        // getElementCount is read before iterating, and the same iterator is then consumed by the
        // loop below.
        if (iter.getElementCount() > config.maximumSourceVectors(LRREACTION)) {
            problems.put("Too many input sequences (" + iter.getElementCount() + " : " + config.maximumSourceVectors(LRREACTION) + ")");
        }

        // check attachment sites and lethal genes for all inputs
        while (iter.hasNext()) {
            NucleotideSequence seq = (NucleotideSequence)iter.next();

            // attachment sites
            if (!tools.isValidReactionSource(seq, LRREACTION))
                problems.put(seq.getName() + " is not a valid reaction source");

            // check lethal genes
            if (tools.hasLethalGene(seq))
                problems.put(seq.getName() + " has lethal genes");
        }

        super.checkParametersAndInput(problems);
    }

    /**
     * Performs the reaction.
     * 
     * 
     * @param sources
     *            Input source vectors.
     * @param targets
     *            Input target vectors.
     * @return The result (expression clone) and by-products.
     */
    private Pair<List<NucleotideSequence>, List<NucleotideSequence>> recombine(List<NucleotideSequence> sources, List<NucleotideSequence> targets) {

        // get configuration
        GatewayCloningConfiguration config = getConfiguration();
        GatewayCloningTools tools = new GatewayCloningTools(config);

        // get digested source vectors and get uniques
        LinkedHashMap<NucleotideSequence, NucleotideSequence> pieces = new LinkedHashMap<NucleotideSequence, NucleotideSequence>();
        // LinkedHashMap keeps source pieces before target pieces, in insertion order. A target
        // piece with a key equal to a source piece replaces its value.
        pieces.putAll(tools.digestSourceVectors(sources, LRREACTION));
        pieces.putAll(tools.digestTargetVectors(targets, LRREACTION));
        int numberOfParts = sources.size() + targets.size();

        // generate constructs, resolve redundancy with flatten
        ConstructGenerator generator = new ConstructGenerator(pieces);
        Collection<Construct> constructs = tools.flatten(generator.createConstructs(numberOfParts));

        List<Predicate<Construct>> predicates = new ArrayList<Predicate<Construct>>();

        // must contain at least two source vectors
        predicates.add(new Predicate<Construct>() {

            public boolean apply(Construct parts) {
                // Requires more than one distinct vector among the construct's parts.
                return parts.getSourceVectors().size() > 1;
            }
        });

        // must not be completely reverse complemented
        predicates.add(new Predicate<Construct>() {

            public boolean apply(Construct parts) {
                // Rejects a construct only when every part is reverse complemented.
                return parts.getReverseComplementedPartsCount() < parts.size();
            }
        });

        // must not contain reverse complemented target vectors
        predicates.add(new Predicate<Construct>() {

            public boolean apply(Construct parts) {

                for (NucleotideSequence target : targets) {
                    for (Part p : parts) {
                        // Compares by identity, so a part only matches if its source is the same
                        // object as the target instance passed in.
                        if (p.source == target && p.reverseComplemented)
                            return false;
                    }
                }
                return true;
            }
        });

        // must have compatible attachment sites
        predicates.add(new Predicate<Construct>() {

            public boolean apply(Construct parts) {

                // The construct is circularized later, so the site at the end of the last part
                // must pair with the site at the start of the first part. first and last assume
                // the construct has at least one part.
                return ConstructGenerator.areCompatible(last(parts), first(parts));
            }
        });

        // Predicates are applied in list order, and each pass keeps only the constructs that pass
        // it. A construct survives only if all predicates accept it.
        Collection<Construct> result = filter(constructs, predicates);

        // remove structural duplicates
        Map<Set<NucleotideSequence>, List<Construct>> grouped = new HashMap<Set<NucleotideSequence>, List<Construct>>();
        for (Construct c : result) {

            // The key is the set of pieces in forward orientation, with reversed parts mapped back
            // to their forward piece. Constructs with the same pieces in any order or orientation
            // therefore fall into one group. Because it is a set, a piece used twice counts once.
            Set<NucleotideSequence> p = new HashSet<NucleotideSequence>();
            for (Part part : c) {
                if (part.reverseComplemented)
                    p.add(part.getReverseComplement().piece);
                else
                    p.add(part.piece);
            }

            if (!grouped.containsKey(p))
                grouped.put(p, new ArrayList<Construct>());

            grouped.get(p).add(c);
        }

        // use first of each
        List<Construct> uniqueConstructs = new ArrayList<Construct>();
        // Keeps the first construct of each group, taken in the order the filter produced. The
        // groups themselves come out in HashMap order.
        for (Map.Entry<Set<NucleotideSequence>, List<Construct>> kv : grouped.entrySet())
            uniqueConstructs.add(kv.getValue().get(0));

        // remove reverse complemented constructs
        Collection<Construct> noReverseComplements = removeReverseComplementedConstructs(uniqueConstructs);

        // split expression clones from by-products
        Pair<Collection<Construct>, Collection<Construct>> sortedConstructs = split(noReverseComplements, getDistinctSourcesPredicate());

        // create by-products
        List<NucleotideSequence> byproducts = new ArrayList<NucleotideSequence>();
        for (Construct c : sortedConstructs.right()) {
            NucleotideSequence seq = splice(c, tools);

            // The name and history are set inside a no-undo block, which must be closed by
            // endNoUndoBlock.
            seq.startNoUndoBlock();
            seq.setName(getName("by-product", c));
            seq.addHistory(createHistoryEntry(c));
            seq.endNoUndoBlock();

            byproducts.add(seq);
        }

        // create expression clones
        List<NucleotideSequence> products = new ArrayList<NucleotideSequence>();
        for (Construct c : sortedConstructs.left()) {
            NucleotideSequence seq = splice(c, tools);

            seq.startNoUndoBlock();

            // add history
            seq.addHistory(createHistoryEntry(c));

            // check for lethal genes
            if (tools.hasLethalGene(seq)) {
                seq.setName(getName("by-product", c));
                byproducts.add(seq);
            } else {

                // finalize expression clone
                finalizeExpressionClone(seq, c, config);
                seq.setName(getName("Expression Clone", c));
                products.add(seq);
            }
            seq.endNoUndoBlock();
        }

        // dispose constructs
        release(pieces.keySet());
        for (Construct c : constructs) {
            for (Part p : c)
                release(p.piece);
        }

        return Pair.of(products, byproducts);
    }

    public static String getName(String prefix, Construct construct) {
        // For example, prefix "Expression Clone" with pieces A, B and C gives "Expression Clone -
        // A - B - C".
        return prefix + " - " + construct.stream().map(p -> p.piece.getName()).collect(Collectors.joining(" - "));
    }

    private HistoryEntry createHistoryEntry(Construct construct) {
        HistoryEntry he = AlgoHistoryTools.createHistoryEntry(this);
        // The history entry refers to the construct's source vectors, cast to ClcObject[] for
        // addReferredObjects.
        he.addReferredObjects((ClcObject[])ArrayTools.downCast(construct.getSourceVectors().toArray(), ClcObject.class));
        return he;
    }

    /**
     * Returns a predicate that accepts constructs whose parts all come from distinct sources.
     * 
     * @return the predicate
     */
    private Predicate<Construct> getDistinctSourcesPredicate() {
        return new Predicate<Construct>() {

            public boolean apply(Construct c) {
                return c.getSourceVectors().size() == c.size();
            }
        };
    }

    /**
     * Removes constructs that are reverse complements of other constructs.
     * 
     * @param constructs Collection of constructs
     * @return Collection without reverse complemented constructs.
     */
    private Collection<Construct> removeReverseComplementedConstructs(Collection<Construct> constructs) {
        /*
         * We only keep one of the reverse complemented constructs: the one that comes first in the
         * sorted order.
         */

        // sorter to order constructs according to how reverse complemented they are
        Comparator<Construct> orderByNumberOfReverseComplementedParts = new Comparator<Construct>() {

            public int compare(Construct o1, Construct o2) {

                int reverseCount1 = 0;
                for (Part p1 : o1) {
                    if (p1.reverseComplemented) {
                        reverseCount1++;
                    }
                }
                int reverseCount2 = 0;
                for (Part p2 : o2) {
                    if (p2.reverseComplemented) {
                        reverseCount2++;
                    }
                }

                // Returns a negative value when o1 has more reverse-complemented parts, so the
                // sort puts the most reversed constructs first. For example, counts 3 and 1 give 1
                // - 3 = -2, so the construct with 3 comes first. Collections.sort is stable, so
                // constructs with equal counts keep their input order.
                return reverseCount2 - reverseCount1;
            }
        };

        // create and sort copy
        List<Construct> copy = new ArrayList<Construct>(constructs);
        Collections.sort(copy, orderByNumberOfReverseComplementedParts);

        // create structure to avoid reverse complemented
        // constructs
        Set<Construct> noReverseComplements = new HashSet<Construct>() {

            private static final long serialVersionUID = 6942007617431248459L;

            @Override
            public boolean add(Construct o) {
                // A construct is rejected if it is the reverse complement of one already kept.
                // Because of the sort, the kept construct of each pair is the one with more
                // reverse-complemented parts. Each add scans the whole set, so this costs time
                // quadratic in the number of constructs.
                for (Construct existing : this) {
                    if (existing.isReverseComplementOf(o)) {
                        return false;
                    }
                }
                return super.add(o);
            }
        };

        // add all
        for (Construct c : copy) {
            noReverseComplements.add(c);
        }

        // The result is iterated in hash order, not in the sorted order above.
        return noReverseComplements;
    }

    /**
     * Splices the construct.
     * 
     * 
     * @param construct
     *            The construct to splice.
     * @param tools
     *            Tools used for ligation and circularization.
     * @return The spliced NucleotideSequence.
     */
    private NucleotideSequence splice(Construct construct, GatewayCloningTools tools) {

        List<NucleotideSequence> pieces = new ArrayList<NucleotideSequence>();
        for (Part part : construct)
            pieces.add(part.piece);

        // create linear version
        NucleotideSequence linear = tools.ligate(pieces.iterator());

        // circularize
        NucleotideSequence circular = tools.circularize(linear);
        // Only the circular sequence is returned, so the intermediate linear ligation is released
        // here.
        release(linear);

        return circular;
    }

    /**
     * Splits the objects into two based on the predicate.
     * 
     * @param <T>
     *          generic type
     * @param objects
     *            objects (collection).
     * @param predicate
     *            Predicate for split
     * @return Split results (two collections of split results)
     */
    private <T, U extends T> Pair<Collection<U>, Collection<U>> split(Collection<U> objects, Predicate<T> predicate) {

        Collection<U> left = new ArrayList<U>();
        Collection<U> right = new ArrayList<U>();

        // Both sides keep the input order of the objects.
        for (U o : objects) {
            if (predicate.apply(o)) {
                left.add(o);
            } else {
                right.add(o);
            }
        }

        return Pair.of(left, right);
    }

    /**
     * Filters a collection of objects through predicates.
     * 
     * @param <T>
     *            Generic type of objects.
     * @param objects
     *            Collection of objects
     * @param predicates
     *            Collection of predicates
     * @return Filtered collection
     */
    private <T, U extends T> Collection<U> filter(Collection<U> objects, Collection<Predicate<T>> predicates) {

        Collection<U> result = objects;

        for (Predicate<T> p : predicates) {
            result = filter(result, p);
        }

        return result;
    }

    /**
     * Filters a collection of objects through a predicate.
     * 
     * @param <T>
     *            Generic type
     * @param objects
     *            Collection of objects
     * @param predicate
     *            Predicate
     * @return Collection of objects that matched predicate.
     */
    private <T, U extends T> Collection<U> filter(Collection<U> objects, Predicate<T> predicate) {
        return split(objects, predicate).left();
    }

    protected <T> T first(List<T> list) {
        return list.get(0);
    }

    protected <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** Finalizes an expression clone. */
    private void finalizeExpressionClone(NucleotideSequence seq, Construct construct, GatewayCloningConfiguration config) {

        // remove attachment sites and primer annotations
        seq.removeFeatureType(AttSite.FEATURE_TYPE);
        seq.removeFeatureType(FeatureTypes.PRIMER);

        // add site annotations for top level vector sites
        List<Feature> siteAnnotations = createFeaturesForResultSites(seq, config.getResultSites(LRREACTION));
        seq.addFeatures(siteAnnotations);
    }

    /** Creates features for result sites. */
    private List<Feature> createFeaturesForResultSites(NucleotideSequence seq, Set<List<AttSite>> listsOfSiteVariants) {
        List<Feature> result = new ArrayList<Feature>();

        for (List<AttSite> s : listsOfSiteVariants) {
            List<AttSite> sites = new ArrayList<AttSite>(s);
            // The sort is done on a copy, so the configuration's own list keeps its order.
            AbstractGatewayCloningConfiguration.sortByAmbiguity(sites);

            for (AttSite site : sites) {
                for (Region r : site.findOccurrences(seq)) {

                    // skip sites already annotated with the same name in this region
                    Set<String> types = Collections.singleton(AttSite.FEATURE_TYPE);
                    // The search spans from the smallest possible first position to the largest
                    // possible last position of the occurrence.
                    int from = r.getFirstPos().getMin();
                    int to = r.getLastPos().getMax();
                    Iterator<Feature> iter = seq.getFeatureIterator(types, from, to);
                    boolean canAdd = true;
                    while (iter.hasNext()) {
                        Feature f = iter.next();
                        if (f.getName().equals(site.name))
                            canAdd = false;
                    }

                    if (canAdd) {
                        result.add(new Feature(site.name, r, AttSite.FEATURE_TYPE));
                    }
                }
            }
        }

        return result;
    }

    private void release(ClcObject obj) {
        if (obj != null) {
            // The paired increase and decrease leave the usage count as it was but pass it through
            // decreaseUsage. A null object is ignored.
            obj.increaseUsage();
            obj.decreaseUsage();
        }
    }

    private void release(Collection<? extends ClcObject> coll) {
        for (ClcObject obj : coll) {
            release(obj);
        }
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
