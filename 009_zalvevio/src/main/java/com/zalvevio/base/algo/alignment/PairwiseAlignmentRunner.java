/*
 * Aligns each query sequence against candidate sequences picked from an index, printing a coverage
 * bar for each pair. setInput keeps the reference sequences and builds the candidate index from
 * them, and setSequences wraps the query objects in a protein or nucleotide list; alignWith reads
 * both, so both must be called before alignPair or alignAll. alignPair runs alignWith for one
 * query index and alignAll for every index. For each candidate triple, alignWith finds matches
 * between the pair, hands them to the aligner's sink, aligns, and prints the first aligned
 * sequence's name above a bar.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PairwiseAlignmentRunner implements SequenceAlignerTask
{
    private ScoreMatrixBuilder scoreBuilder;
    private PairAligner pairAligner;
    private List<Sequence> sequences;
    private List<DoubleInt>[] candidates;
    private SequenceList sequenceList;

    public PairwiseAlignmentRunner(ScoreMatrixBuilder scoreBuilder, PairAligner pairAligner)
    {
        this.scoreBuilder = scoreBuilder;
        this.pairAligner = pairAligner;
    }

    /// Implement SequenceAlignerTask
    @Override
    public void setInput(SequenceInput input)
    {
        this.sequences = (List)input; // TODO: check for valid cast
        // The index is built once here and reused by every later alignWith call, so new reference
        // input needs another setInput call.
        this.candidates = scoreBuilder.buildIndex(sequences, false);
    }

    @Override
    public void setSequences(Object[] objs)
    {
        // Only the first object's alphabet picks the list type, and any alphabet other than the
        // protein type gives a nucleotide list; objs must be non-empty and the array itself a
        // Sequence[] for the casts below.
        if (!((Sequence)objs[0]).getAlphabetType().equals(AlphabetTools.PROTEINTYPE))
        {
            sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
            sequenceList.addClcObjects(Arrays.asList((Sequence[])objs)); // TODO: check for array cast warning
        }
        else
        {
            sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
            sequenceList.addClcObjects(Arrays.asList((Sequence[])objs)); // TODO: check for array cast warning
        }
    }

    @Override
    public void alignPair(int winSize, int nrSimilar, int index) throws PersistenceException
    {
        resetState();
        alignWith(winSize, nrSimilar, index);
    }

    @Override
    public void alignAll(int winSize, int nrSimilar) throws PersistenceException
    {
        resetState();
        // Each query index is aligned on its own, in list order, against the same candidate index.
        for (int index = 0; index < sequenceList.size(); index++)
        {
            alignWith(winSize, nrSimilar, index);
        }
    }

    private void resetState()
    {
    }

    private void alignWith(int winSize, int nrSimilar, int index) throws PersistenceException
    {
        Sequence inList = sequenceList.getSequence(index);
        List<Sequence> multi = new ArrayList<Sequence>();
        multi.add(inList);
        // In each returned triple, n3 indexes the reference list and n2 indexes the query list, as
        // the loop below uses them.
        List<TripleInt> triples = scoreBuilder.findCandidates(candidates, sequences.size(), multi, 1);

        for (TripleInt t : triples)
        {
            Sequence s1 = sequences.get(t.n3);
            Sequence s2 = sequenceList.getSequence(t.n2);
            List<DoubleInt> matches = scoreBuilder.findMatches(s1, s2);
            pairAligner.setSequenceA(s1);
            pairAligner.setSequenceB(s2);
            ((AlignmentListSink)((AlignmentAlgorithm)pairAligner).getAligner()).setMatches(matches);
            Alignment result = (Alignment)pairAligner.align();
            int[][] path = pairAligner.getPaths();
            System.out.println(result.getSequence(0).getName());
            // mark the part of the second sequence covered by the alignment
            for (int i = 0; i < s2.getLength(); i++)
            {
                // Position i is marked when it lies between the second coordinate of the first and
                // last path entries, inclusive; for example with 3 and 7 and a length of 10 the
                // bar reads "---#####--".
                if (path[0][1] <= i && path[path.length-1][1] >= i)
                {
                    System.out.print("#");
                }
                else
                {
                    System.out.print("-");
                }
            }
            System.out.println();
            System.out.println();
        }
    }

    @Override
    public int[] getStarts()
    {
        return null;
    }

    @Override
    public int[] getEnds()
    {
        return null;
    }

    @Override
    public int[] getIndices()
    {
        return null;
    }

    @Override
    public Object[] getResults()
    {
        return null;
    }
}
