/*
 * Declares how genome display data is created at two levels. Whole tracks are made through
 * builders that take a name and, in all but one overload, a parent Genome. Tracklets are each
 * bound to one Chromosome and come from one of three paths: a single call on in-memory input such
 * as arrays, strings or varargs; a call that reads streamed input such as iterators or symbol and
 * feature sources; or a tracklet builder filled step by step. Every overload that takes an
 * Activity also declares InterruptedException, and every iterator-reading overload takes an
 * Activity, so callers must handle interruption wherever input is consumed lazily.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.RandomAccessIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialDoubleGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SequentialIntegerGraphTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.Set;

public interface TrackFactory {

    /**
     * Creates an empty track list with the given name and the given
     * genome as parent.
     * @param name  the name of the resulting track list
     * @param parent the parent genome for the resulting Track list
     * @return  an empty track list
     */

    public TrackList createTrackList(String name, Genome parent);

    /**
     * This is the only track builder overload without a Genome parent, so the symbol track it
     * starts is described by its name and alphabet alone.
     */
    public SymbolTrackBuilder createSymbolTrackBuilder(String name, Alphabet alphabet);

    /**
     * Works like the two-argument form but also ties the track to a parent genome, as all the
     * other track builders do.
     */
    public SymbolTrackBuilder createSymbolTrackBuilder(String name, Genome parent,
                                                       Alphabet alphabet);

    public FeatureTrackBuilder createFeatureTrackBuilder(String name, Genome parent);

    public GraphTrackBuilder createGraphTrackBuilder(String name, Genome parent);

    public MatchTrackBuilder createMatchTrackBuilder(String name, Genome parent);

    public BandTrackBuilder createBandTrackBuilder(String name,Genome parent);

    /**
     * The ExpressionView.View is chosen when the builder is created, because
     * createExpressionTracklet takes no view argument.
     */
    public ExpressionTrackBuilder createExpressionTrackBuilder(String name, Genome parent,
                                                               ExpressionView.View view);

    public VariantTrackBuilder createVariantTrackBuilder(String name, Genome parent);

    public GraphletTrackBuilder createGraphletTrackBuilder(String name, Genome parent);


    /**
     * Create a new symbol tracklet from a character sequence/String
     * representation of the symbols at the given chromosome.
     * @param chr the Chromosome that this Tracklet should represent
     * @param data the genomic data of this Tracklet
     * @param abc  the alphabet of the symbols in the data
     * @return the Tracklet
     */
    public SymbolTracklet createSymbolTracklet(Chromosome chr, CharSequence data,
                                               Alphabet abc);
    /**
     * Byte-array counterpart of the CharSequence overload above. Like it, it takes no Activity and
     * declares no InterruptedException, so all symbol data is handed over at once.
     */
    public SymbolTracklet createSymbolTracklet(Chromosome chr, byte[] data, Alphabet abc);
    /**
     * Streams symbols from a BulkByteIterator but is keyed by a track name, unlike the
     * Chromosome-keyed and Genome-keyed overloads that follow.
     */
    public SymbolTracklet createSymbolTracklet(String trackName, BulkByteIterator symbols,
                                               Alphabet alphabet, Activity activity)
        throws InterruptedException;
    /**
     * Takes a whole Genome where the neighbouring overloads take one Chromosome, yet it still
     * returns a single SymbolTracklet.
     */
    public SymbolTracklet createSymbolTracklet(Genome genome, BulkByteIterator symbols,
                                               Alphabet alphabet, Activity activity)
        throws InterruptedException;
    /**
     * Chromosome-keyed streaming form. Unlike the SymbolSource overload below, it needs the
     * Alphabet passed separately next to the byte iterator.
     */
    public SymbolTracklet createSymbolTracklet(Chromosome chr, BulkByteIterator symbols,
                                               Alphabet alphabet, Activity activity)
        throws InterruptedException;

    /**
     * Unlike every other symbol tracklet overload, this one takes no Alphabet, so the SymbolSource
     * is the only description of the symbols.
     */
    public SymbolTracklet createSymbolTracklet(Chromosome chr, SymbolSource symbols,
                                               Activity activity)
        throws InterruptedException;

    /**
     * Create a FeatureTracklet for the provided chromosome from the given feature source.
     * @param chr the chromosome for the FeatureTracklet
     */

    public FeatureTracklet createFeatureTracklet(Chromosome chr, FeatureSource source,
                                                 Activity activity) throws InterruptedException;

    /**
     * No features are passed in at all. For filling a feature tracklet one step at a time,
     * createFeatureTrackletBuilder is the matching entry point.
     */
    public FeatureTracklet createFeatureTracklet(Chromosome chr);

    /**
     * Create a FeatureTracklet for the provided chromosome,
     * filled with the features from the given sources.
     * @param chr the chromosome for the FeatureTracklet
     */
    public FeatureTracklet createFeatureTracklet(Chromosome chr, String... sources);

    /**
     * Create a FeatureTracklet for the provided chromosome from the given features.
     * @param chr the chromosome for the FeatureTracklet
     * @param allFeatures is the candidates for the FeatureTracklet
     */
    public FeatureTracklet createFeatureTracklet(Chromosome chr, Feature... allFeatures);


    /**
     * The size argument is a boxed Integer rather than an int, the same as in
     * createExpressionTracklet and the two iterator-based alignment overloads.
     */
    public FeatureTracklet createFeatureTracklet(Chromosome chr,
                                                 Iterator<Feature> features, Integer size,
                                                 Activity activity)
        throws InterruptedException;


    /**
     * Reads values from a DoubleIterator. The integer form below returns the same GraphTracklet
     * type, so later code does not see which numeric type was read.
     */
    public GraphTracklet createDoubleTracklet(Chromosome chr, DoubleIterator doit, Activity activity) throws InterruptedException;
    public GraphTracklet createIntegerTracklet(Chromosome chr, IntegerIterator iit, Activity activity) throws InterruptedException;

    /**
     * Also yields a GraphTracklet, but its input is a SymbolSource paired with a SequenceGraph
     * instead of a numeric iterator.
     */
    public GraphTracklet createSymbolGraphTracklet(Chromosome chr, SymbolSource symbols, SequenceGraph graph,
                                                   Activity activity) throws InterruptedException;

    /**
     * Band tracklets have only this builder entry point; the interface offers no one-call band
     * tracklet method.
     */
    public BandTrackletBuilder createBandTrackletBuilder(Chromosome chr);

    /**
     * Creates an expression tracklet containing the features taken from the
     * provided iterator.
     *
     * @param chrom the chromosome for the ExpressionTracklet
     * @param features the iterator of features
     * @param size  the size for points in the track.
     * @return the Tracklet.
     */
    public ExpressionTracklet createExpressionTracklet(Chromosome chrom, Iterator<Feature> features,
                                                       Integer size, Activity activity)
        throws InterruptedException;
    
    /**
     * First of three alignment-list overloads. It carries no ReadGroupIndexer; the next overload
     * inserts one between the alignments and the size.
     */
    public MatchTracklet createMatchListTracklet(Chromosome chrom,final Iterator<ScatteredLocalAlignment> alignments, final Integer size, final SymbolSource ref,
                                                 Activity activity) throws InterruptedException;
    /**
     * Takes the same inputs as the overload above plus a ReadGroupIndexer, mirroring the two
     * createMatchTrackletBuilder overloads, which differ in the same way.
     */
    public MatchTracklet createMatchListTracklet(Chromosome chrom, final Iterator<ScatteredLocalAlignment> alignments,
                                                 final ReadGroupIndexer indexer, 
                                                 final Integer size,
                                                 final SymbolSource reference,
                                                 Activity activity)
        throws InterruptedException;

    /**
     * Takes an already built MatchList in place of an alignment iterator and size, yet it still
     * takes an Activity and may throw InterruptedException.
     */
    public MatchTracklet createMatchListTracklet(Chromosome chrom, MatchList matchList,
                                                 final SymbolSource ref,
                                                 Activity activity)
        throws InterruptedException;

    /**
     * Needs no alignments, only the reference as a Sequence rather than the SymbolSource used by
     * the list-based overloads, and it takes no Activity.
     */
    public MatchTracklet createEmptyMatchTracklet(Chromosome chr,Sequence ref);

    /**
     * The whole input is one SequenceCluster. No Activity is taken, so this call declares no
     * interruption.
     */
    public MatchTracklet createByReferenceMatchTrackletInAlignmentCoordinates(Chromosome chr,
                                                                              SequenceCluster cluster);

    /**
     * Streaming variant form. The varargs overload below is its in-memory counterpart and takes no
     * Activity.
     */
    public VariantTracklet createVariantTracklet(Chromosome chromosome,
                                                 Iterator<Variant> featureIterator,
                                                 Activity activity) throws InterruptedException;

    /**
     * Variants arrive as varargs, so a caller may pass an array directly or pass no variants at
     * all.
     */
    public VariantTracklet createVariantTracklet(Chromosome chromosome, Variant... variantFeatures);

    /**
     * Graphlets have this single iterator-based creator. For incremental construction,
     * createGraphletTrackletBuilder is the alternative.
     */
    public GraphletTracklet createGraphletTracklet(Chromosome chromosome, 
                                                   Iterator<Graphlet> featureIterator,
                                                   Activity activity) throws InterruptedException;

    /**
     * Match tracklet builder without read-group indexing; the overload below accepts a
     * ReadGroupIndexer.
     */
    public MatchTrackletBuilder createMatchTrackletBuilder(Chromosome chromosome);

    public MatchTrackletBuilder createMatchTrackletBuilder(Chromosome chromosome, ReadGroupIndexer indexer);

    /**
     * Feature tracklet builder with no source or name argument. The two overloads after it narrow
     * by one source string or by a set of names.
     */
    public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome);

    public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome, String source);

    /**
     * Takes a Set, so duplicate names cannot be passed, and a single name needs wrapping in a set
     * unlike the String overload above.
     */
    public FeatureTrackletBuilder createFeatureTrackletBuilder(Chromosome chromosome, Set<String> featureNames);

    /**
     * One of four graph tracklet builders, one for each pairing of integer or double values with
     * the Sequential or RandomAccess builder type. Each takes only the Chromosome.
     */
    public SequentialIntegerGraphTrackletBuilder createSequentialIntegerGraphTrackletBuilder(Chromosome chromosome);

    public RandomAccessIntegerGraphTrackletBuilder createRandomAccessIntegerGraphTrackletBuilder(Chromosome chromosome);

    public SequentialDoubleGraphTrackletBuilder createSequentialDoubleGraphTrackletBuilder(Chromosome chromosome);

    /**
     * Double-valued random-access builder, completing the set of four graph tracklet builders.
     */
    public RandomAccessDoubleGraphTrackletBuilder createRandomAccessDoubleGraphTrackletBuilder(Chromosome chromosome);

    public VariantTrackletBuilder createVariantTrackletBuilder(Chromosome chromosome);

    public GraphletTrackletBuilder createGraphletTrackletBuilder(Chromosome chromosome);
    
    /**
     * Amino acids get this tracklet builder and a track builder below, but no one-call tracklet
     * method.
     */
    public AminoAcidTrackletBuilder createAminoAcidTrackletBuilder(Chromosome chromosome);

    /**
     * Takes a name and parent Genome like the other track builders, yet it is declared apart from
     * them at the end of the interface.
     */
    public AminoAcidTrackBuilder createAminoAcidTrackBuilder(String name, Genome parent);

}
