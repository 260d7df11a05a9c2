package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Comparator;
import java.util.List;

public interface SequenceCluster extends MatchList, BasicSequenceAccessible, SequenceMappingObject {

    /**
     * Maps each cluster to whatever getMainSequence returns for it.
     */
    public static final Mapper<SequenceCluster,Sequence> TO_MAIN_SEQUENCE = new Mapper<SequenceCluster,Sequence>() {
        public Sequence getMappingOf(final SequenceCluster source) {
            return source.getMainSequence();
        }
    };
    public static final Mapper<Sequence,SequenceCluster> FROM_CHILD_SEQUENCE = new Mapper<Sequence,SequenceCluster>() {
        public SequenceCluster getMappingOf(final Sequence source) {
            // Also throws when the container is null, because instanceof is false for null.
            if (!(source.getContainerObject() instanceof SequenceCluster)) {
                throw new IllegalArgumentException("Sequence '" + source + "' not child of cluster");
            }
            return (SequenceCluster)source.getContainerObject();
        }
    };

    /**
     * Drops only the consensus sequence of an assembly cluster that is not a de novo result. Every
     * other input passes, including objects that are not a Sequence.
     */
    public static final Filter<BasicSequence> NO_CONSENSUS_FILTER = new Filter<BasicSequence>() {
        public boolean doesInclude(final BasicSequence bs) {
            if (!(bs instanceof Sequence)) {
                return true;
            }
            final ClcObject cl = ((Sequence)bs).getContainerObject();
            // The consensus of a de novo result is kept.
            if (cl instanceof AssemblySequenceCluster && !((AssemblySequenceCluster)cl).isDeNovoResult()) {
                final AssemblySequenceCluster asq = (AssemblySequenceCluster)cl;
                // Compares by identity, so an equal but distinct sequence object is not dropped.
                if (asq.getConsensus() != null && asq.getConsensus().getSequence() == bs) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * The opposite default of NO_CONSENSUS_FILTER: anything that is not a Sequence inside a
     * cluster is excluded. A sequence passes only if it is the same instance as its cluster's main
     * sequence.
     */
    public static final Filter<BasicSequence> MAIN_SEQUENCE_FILTER = new Filter<BasicSequence>() {
        public boolean doesInclude(final BasicSequence bs) {
            if (!(bs instanceof Sequence)) {
                return false;
            }
            final ClcObject cl = ((Sequence)bs).getContainerObject();
            return cl instanceof SequenceCluster && ((SequenceCluster)cl).getMainSequence() == bs;
        }
    };

    /**
     * Unlike NO_CONSENSUS_FILTER, this matches the consensus of any SequenceCluster, whether de
     * novo or not. A cluster with no consensus matches nothing.
     */
    public static final Filter<BasicSequence> CONSENSUS_SEQUENCE_FILTER = new Filter<BasicSequence>() {
        public boolean doesInclude(final BasicSequence bs) {
            if (!(bs instanceof Sequence)) {
                return false;
            }
            final ClcObject cl = ((Sequence)bs).getContainerObject();
            // getConsensus may return null, so it is checked before getSequence is called.
            return cl instanceof SequenceCluster && ((SequenceCluster)cl).getConsensus()!=null && ((SequenceCluster)cl).getConsensus().getSequence() == bs;
        }
    };

    public void rearrangeMatches(Permutation p);

    public void sortMatches(Comparator<? super ScatteredLocalAlignment> c, Activity a) throws InterruptedException;

    public void sortMatchesAndInstallGlobalAlignment(final Comparator<? super ScatteredLocalAlignment> c, final Activity a) throws InterruptedException;
    /**
     * This variant also takes a conflict resolution mode and the annotated-contigs flag used when
     * building the consensus.
     */
    public void sortMatchesAndInstallGlobalAlignmentAndConsensus(final Comparator<? super ScatteredLocalAlignment> c, final ConflictResolutionMode conflictResolutionMode, final boolean hasAnnotatedContigs, Activity a) throws InterruptedException;


    /***
     * @return the aligned reference sequence used in matching (the sequence of the global alignment).
     */
    public Sequence getActiveSequence();

    public void reverse(Activity a) throws InterruptedException;

    /** Do not call from client code, used to add consensus results. */
    public void setConsensus(LocalAlignment consensus);

    /**
     * If a consensus was stored using the {@link #setConsensus(LocalAlignment) setConsensus} method, then this method will return that
     * consensus. Otherwise it may return null.
     *
     * @return consensus as stored, if any. Otherwise null.
     */
    public SequenceClusterConsensus getConsensus();

    // Core sequence: either consensus or starting main sequence

    public void setMainSequence(Sequence s);

    public Sequence getMainSequence();

    public int getMatchCount();

    public int getReadCount();

    public ScatteredLocalAlignment getMatch(int n);

    /**
     * If {@link #sortMatches(Comparator, Activity)} has been run or a match array has been introduced using
     * the {@link #addMatches(List)} method this method will return the match number or <i>NO_MATCH_NUMBER</i> if
     * those matches does not include the provided sequence. If it has not being used to include matches this method will
     * return the input index.
     * @param name of the sequence to match.
     * @return match number
     */
    public int getMatchNumber(String name);

    public List<ScatteredLocalAlignment> getMatches();

    public void addMatch(ScatteredLocalAlignment a);
    public void addMatches(List<ScatteredLocalAlignment> a);

    public void removeMatch(int n);

    public void realign(int n, BasicLocalAlignment[] alignments, int[] pos);

    public GlobalAlignment installGlobalAlignment(Activity a) throws InterruptedException;

    @Override
    public GlobalAlignment getGlobalAlignment();

    // Get a version number for the global alignment.
    public long getGlobalAlignmentVersion();

    public SequenceClusterStatistics getStatistics();

    public MatchScoringScheme getMatchScoringScheme();

    public void setMatchScoringScheme(MatchScoringScheme s);

    /**
     * threads and chunksPerThread control how the matches are split for the modifier. Changes go
     * through MatchAccess rather than through direct realign or removeMatch calls.
     */
    public void modifyMatches(MatchModifier modifier, int threads, int chunksPerThread, Activity a) throws InterruptedException;

    /**
     * The filter decides which matches are kept. The boolean return is the caller's signal of the
     * outcome.
     */
    public boolean filterMatches(IoList.Filter<ScatteredLocalAlignment> filter);

    /**
     * Interface used for batching modifying of matches of a SequenceCluster. Take a look at {@link #modifyMatches(MatchModifier, int,
     * int, Activity)}, for a method that accepts realignments of each match (as reported by {@link #realign(int, BasicLocalAlignment[],
     * int[])}), without the need for manual thread-management.
     */
    public static interface MatchModifier {

        /**
         * Modify a single match of a SequenceCluster.
         */
        public void modifyMatch(MatchAccess match);
    }

    /**
     * Handed to MatchModifier.modifyMatch for one match at a time. It is only valid during that
     * call.
     */
    public static interface MatchAccess {

        /**
         * Retrieve match index. Do not store this, as it may change if preceding matches have been modified/added/removed.
         */
        public int getIndex();

        /**
         * Retrieve the match.
         */
        public ScatteredLocalAlignment getMatch();

        /**
         * Change the realignment of this match. This must be done synchronously from {@link
         * com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster.MatchModifier#modifyMatch(com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster.MatchAccess)}.
         * The precondition for this method is precisely the same as for {@link com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster#realign(int,
         * BasicLocalAlignment[], int[])}.
         */
        public void realign(final BasicLocalAlignment[] local, final int[] references);

        /** Remove this match from the match list */
        public void remove();
    }
}
