/*
 * Builds randomized versions of a symbol sequence that keep some of its composition: plain
 * shuffles handed to SequenceTools, draws from zero- and first-order Markov chains fitted to the
 * input, and a shuffle that keeps every adjacent-pair count exactly. Each method comes in two
 * forms. One edits the Sequence returned by createObject between paired startNoUndoBlock and
 * endNoUndoBlock calls and reports progress to an Activity. The other works on a raw byte array of
 * symbol indices. The Markov methods count symbols and pairs, turn the counts into frequencies and
 * pass them to a private sampler. The pair-preserving shuffle builds per-symbol edge lists, picks
 * final edges with chooseRandomEdges until areAllVerticesConnectedToLastResidue accepts them, then
 * walks the lists; symbol bytes serve directly as array indices, so every value must lie in [0,
 * alphabet.sizeFull()).
 */
package com.zalvevio.api.free.util.bioinformatics.sequence;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tools for shuffling and resampling sequences
 */
public class SequenceShuffleTools
{
    /**
     * Picks the SequenceTools overload by whether a progress Activity was given; a null activity
     * is accepted here, while the other Sequence methods call the measurer unconditionally.
     */
    public static final Sequence getShuffledSequence(
            ApplicationContext ctx, Sequence sequence, Activity activity
    )
            throws InterruptedException
    {
        if(activity!=null)
        {
            return SequenceTools.getShuffled(ctx, sequence, activity);
        }else
        {
            return SequenceTools.getShuffled(ctx, sequence);
        }
    }

    public static final byte[] getShuffledSequence(byte[] symbols)
            throws InterruptedException
    {
        return SequenceTools.getShuffled(symbols);
    }

    /**
     * Fits a first-order Markov chain to the sequence and draws a new sequence of the same length
     * from it: the first symbol comes from single-symbol frequencies, each later one from the
     * transition weights of its predecessor.
     */
    public static final Sequence getSampledSequenceFromFirstOrderMarkovChain(
            ApplicationContext ctx, Sequence seq, Activity measurer
    )
            throws InterruptedException
    {
        // All counting and rewriting below happen on this new object; seq itself is read only for
        // its name.
        Sequence sequence = (Sequence) seq.createObject();     // The resampled sequence
        HistoryEntry entry = new HistoryEntry("Resampled sequence", ctx);
        Alphabet alphabet = sequence.getAlphabet();
        // The history entry, renaming and symbol replacements below all come before the matching
        // endNoUndoBlock call.
        sequence.startNoUndoBlock();
        sequence.removeAllFeatures();
        measurer.setProgress(0.25);

        //Calculating mono- & diNucleotide frequencies
        int[] mononucleotids= new int[alphabet.sizeFull()];
        int[][] dinucleotides = new int[alphabet.sizeFull()][alphabet.sizeFull()];
        BulkByteIterator symbolIterator = sequence.getSymbolIterator();
        byte previous = 0;
        while (((MovableByteIterator) symbolIterator).hasNext())
        {
            byte next = ((MovableByteIterator) symbolIterator).next();
            mononucleotids[next]++;
            // Rows are the earlier symbol, columns the later one. Because previous starts at 0,
            // the first symbol is also counted as a pair (0, first); the decrement after the loop
            // removes it, leaving length-1 genuine pairs. Example: for 1,0,1,1 the counts end as
            // [0][1]=1, [1][0]=1, [1][1]=1.
            dinucleotides[previous][next]++;
            previous = next;
        }
        measurer.checkStop();
        measurer.setProgress(0.5);

//      (xy) x is previous symbol (y is current symbol)
//      probably it could be possible to just shift the matrix by 1 index instead of decreasing the number
        dinucleotides[0][sequence.getSymbolIndexAt(0)]--;

        //Calculating frequencies
        double[] monoNucleotideFrequncy= new double[mononucleotids.length];
        // Pair frequencies are divided by length-1, the number of pairs, while single frequencies
        // use length. For 1,0,1,1 that gives mono [0.25, 0.75] and pair rows [0, 1/3] and [1/3,
        // 1/3].
        double[][] diNucleotideFrequncy= new double[dinucleotides.length][dinucleotides.length];
        for (int i=0; i<monoNucleotideFrequncy.length; i++)
        {
            monoNucleotideFrequncy[i]= (double)mononucleotids[i]/(double)sequence.getLength();
            for (int j=0; j<diNucleotideFrequncy[i].length; j++)
                //length -1 is correct by dividing di-nuleotide counts
                //because of the decreased first y (substitute) is not included in this array
                diNucleotideFrequncy[i][j]= (double)dinucleotides[i][j]/(double)(sequence.getLength()-1);
        }

        //Creating the first position of the new sequence (according to its frequency in the old sequence)
        byte symbol = generateSymbolFromSingleResidueFrequency(monoNucleotideFrequncy, 0);
        // The sampler gets this symbol as startSymbol and later rewrites the whole range, writing
        // the same value back to position 0.
        sequence.replaceSymbol(symbol, 0);

        //Creating the other symbols in the new sequence
        samplingFromFirstOrderMarkovChain(sequence, monoNucleotideFrequncy, diNucleotideFrequncy, symbol, measurer);
        sequence.addHistory(entry);
        sequence.setName(seq.getName() + " resampled");
        sequence.endNoUndoBlock();
        return sequence;
    }


    /**
     * Array form of the first-order resampler; it returns a new array and never writes to symbols.
     * It reads symbols[0] unconditionally, so an empty array throws.
     */
    public static final byte[] getSampledSequenceFromFirstOrderMarkovChain(byte[] symbols, Alphabet alphabet)
            throws InterruptedException
    {
        int length = symbols.length;
        //Calculating mono- & di-Nucleotide frequencies
        int[] mononucleotids= new int[alphabet.sizeFull()];
        int[][] dinucleotides = new int[alphabet.sizeFull()][alphabet.sizeFull()];
        // Same counting as the Sequence form: the artificial (0, first) pair counted here is
        // removed right after the loop.
        byte previous = 0;
        for (int i = 0; i < symbols.length; i++)
        {
            byte next = symbols[i];
            mononucleotids[next]++;
            dinucleotides[previous][next]++;
            previous = next;
        }

//      (xy) x is previous symbol (y is current symbol)
//      probably it could be possible to just shift the matrix by 1 index instead of decreasing the number
        dinucleotides[0][symbols[0]]--;

        //Calculating frequencies
        double[] monoNucleotideFrequncy= new double[mononucleotids.length];
        double[][] diNucleotideFrequncy= new double[dinucleotides.length][dinucleotides.length];
        for (int i=0; i<monoNucleotideFrequncy.length; i++)
        {
            monoNucleotideFrequncy[i]= (double)mononucleotids[i] / length;
            for (int j = 0; j<diNucleotideFrequncy[i].length; j++)
                //length -1 is correct by dividing di-nuleotide counts
                //because of the decreased first y (substitute) is not included in this array
                diNucleotideFrequncy[i][j]= (double)dinucleotides[i][j] / (double)(length-1);
        }
        //Creating the first position of the new sequence (according to its frequency in the old sequence)
        byte symbol = generateSymbolFromSingleResidueFrequency(monoNucleotideFrequncy, 0);
        //Creating the other symbols in the new sequence
        return samplingFromFirstOrderMarkovChain(symbols, monoNucleotideFrequncy, diNucleotideFrequncy, symbol);
    }


    /**
     * Dividing a pair frequency by the frequency of its first symbol gives the transition weight
     * count(s,j)/count(s) scaled by length/(length-1). Each step accumulates the current row's
     * weights until they exceed a random value drawn over that row's total. The row for the last
     * symbol may be rewritten in place, so the caller's array is changed.
     */
    private static final void samplingFromFirstOrderMarkovChain(
            Sequence sequence, double[] monoNucleotideFrequncy, double[][] diNucleotideFrequncy,
            byte startSymbol, Activity measurer
    )
            throws
            InterruptedException
    {
        // The last symbol is the only one with one fewer outgoing pair than occurrences, since
        // nothing follows it, so its row sums to less than the others.
        byte lastSymbol = sequence.getSymbolIndexAt(sequence.getLength() - 1);
        // Recovers the occurrence count as a double from length times frequency, e.g. 4 × 0.75 = 3
        // for 1,0,1,1.
        double numberOfLastSymbols= sequence.getLength()*monoNucleotideFrequncy[lastSymbol];
        // Total transition weight of any row whose symbol is not the last: count(s)/count(s) ×
        // length/(length-1), e.g. 4/3 for length 4.
        double normalizingFactor= (double)sequence.getLength()/(double)(sequence.getLength()-1);
        //If the last symbol occurs only once, its transitions use the single residue frequencies
        if (numberOfLastSymbols==1)
        {
            // A last symbol occurring once has no outgoing pairs, so its row would be all zero;
            // the row is filled with single-symbol frequencies times normalizingFactor instead.
            for (int i=0; i<diNucleotideFrequncy.length; i++)
                diNucleotideFrequncy[lastSymbol][i]= monoNucleotideFrequncy[i]*normalizingFactor;
        }

        byte[] tmp = new byte[sequence.getLength()];
        tmp[0] = startSymbol;
        // startSymbol is reused as the current state: each step reads its row and then sets it to
        // the drawn symbol.
        for (int i=1; i<sequence.getLength(); i++)
        {
            //This is ensuring that last symbol still counts.
            double normalizer;
            // The last symbol's row sums to (n-1)/n of normalizingFactor, where n is its count;
            // scaling random to that sum keeps the draw inside the row. Example: for 1,0,1,1, n=3
            // and the row of 1 sums to 2/3 × 4/3 = 8/9, matching its weights 4/9 + 4/9.
            if (startSymbol==lastSymbol && numberOfLastSymbols!=1)
                normalizer= (numberOfLastSymbols-1)/numberOfLastSymbols * normalizingFactor;
            else
                normalizer= normalizingFactor;
            double random= Math.random() * normalizer;

            double frequencySum= 0;
            // A symbol with zero frequency has no usable row; its cumulative sum stays 0 instead
            // of dividing by zero.
            if (monoNucleotideFrequncy[startSymbol]>0)
                frequencySum= diNucleotideFrequncy[startSymbol][0] / monoNucleotideFrequncy[startSymbol];
            for (int j=0; j<diNucleotideFrequncy.length; j++)
            {
                // Picks the first j whose cumulative weight exceeds random. Example: row 0 of
                // 1,0,1,1 has weights 0 and 4/3, so any random below 4/3 skips j=0 and picks 1.
                if (random<frequencySum)
                {
                    tmp[i] = (byte)j;
                    startSymbol= (byte)j;
                    break;
                }
                frequencySum+= monoNucleotideFrequncy[startSymbol] > 0 ?
                        diNucleotideFrequncy[startSymbol][j + 1] / monoNucleotideFrequncy[startSymbol] : 0;
            }
        }
        measurer.checkStop();
        measurer.setProgress(0.75);
        // All positions are written in one call once sampling is done, with a stop check before
        // and after.
        sequence.replaceSymbols(tmp, 0, sequence.getLength());
        measurer.checkStop();
        measurer.setProgress(1);
    }


    /**
     * Array twin of the Sequence sampler, with the same normalization and last-symbol handling but
     * no progress reporting; it returns the new array.
     */
    private static final byte[] samplingFromFirstOrderMarkovChain(
            byte[] symbols, double[] monoNucleotideFrequncy, double[][] diNucleotideFrequncy, byte startSymbol
    )
            throws
            InterruptedException
    {
        int length = symbols.length;
        byte lastSymbol = symbols[length-1];
        // lastSymbol comes from the input array, and the count recovery and factor match the
        // Sequence form.
        double numberOfLastSymbols= length*monoNucleotideFrequncy[lastSymbol];
        double normalizingFactor= (double)length/(double)(length-1);
        //If the last symbol occurs only once, its transitions use the single residue frequencies
        if (numberOfLastSymbols==1)
        {
            for (int i = 0; i<diNucleotideFrequncy.length; i++)
                diNucleotideFrequncy[lastSymbol][i]= monoNucleotideFrequncy[i]*normalizingFactor;
        }

        byte[] tmp = new byte[length];
        tmp[0] = startSymbol;
        for (int i=1; i<length; i++)
        {
            //This is ensuring that last symbol still counts.
            double normalizer;
            // Shrinks the draw range for the last symbol's row, whose pairs are one fewer than its
            // occurrences.
            if (startSymbol==lastSymbol && numberOfLastSymbols!=1)
                normalizer= (numberOfLastSymbols-1)/numberOfLastSymbols * normalizingFactor;
            else
                normalizer= normalizingFactor;
            double random= Math.random() * normalizer;

            double frequencySum= 0;
            if (monoNucleotideFrequncy[startSymbol]>0)
                frequencySum= diNucleotideFrequncy[startSymbol][0] / monoNucleotideFrequncy[startSymbol];
            for (int j=0; j<diNucleotideFrequncy.length; j++)
            {
                if (random<frequencySum)
                {
                    tmp[i] = (byte)j;
                    startSymbol= (byte)j;
                    break;
                }
                frequencySum+= monoNucleotideFrequncy[startSymbol] > 0 ?
                        diNucleotideFrequncy[startSymbol][j + 1] / monoNucleotideFrequncy[startSymbol] : 0;
            }
        }
        return tmp;
    }

    /**
     * Draws one symbol index by cumulative sampling over frequencies that sum to about 1. Example:
     * for [0.25, 0.75] and random 0.6, the sum 0.25 is not above 0.6, it grows to 1.0 at j=1, so 1
     * is returned.
     */
    private static final byte generateSymbolFromSingleResidueFrequency(double[] frequeny, int currentPos)
    {
        byte symbol = -1;
        double random= Math.random();
        // The sum starts at the first frequency, so the test at j compares against the total up to
        // and including j.
        double frequencySum=frequeny[0];
        for (byte j=0; j<frequeny.length; j++)
        {
            if (random<frequencySum)
            {
                symbol= j;
                break;
            }
            frequencySum+=frequeny[j+1];
        }
        return symbol;
    }

    /**
     * Shuffles the symbols while keeping the first symbol and the count of every adjacent pair.
     * Each pair becomes an edge from its first to its second symbol, and the result is a walk
     * using every edge once. For that walk to finish, the last edge taken from each symbol other
     * than the final one is chosen first so that these edges together lead to the final symbol.
     */
    public static final Sequence getDiResidueFrequencyShuffledSequence(
            ApplicationContext ctx, Sequence seq, Activity measurer
    )
            throws InterruptedException
    {
        Sequence sequence = (Sequence) seq.createObject();     // The shuffled sequence
        HistoryEntry entry = new HistoryEntry("Shuffled sequence", ctx);
        Alphabet alphabet = sequence.getAlphabet();

        // One outgoing edge list per alphabet index; the list index is the edge's start symbol.
        List<List<Edge>> allEdges= new ArrayList();
        for (int i=0; i<alphabet.sizeFull(); i++)
        {
            allEdges.add(new ArrayList());
        }

        sequence.startNoUndoBlock();
        sequence.removeAllFeatures();
        measurer.checkStop();
        measurer.setProgress(0.2);
        // The iterator starts at index 1 because previousSymbol already holds position 0, so each
        // step adds the pair (previous, next) and a sequence of length L yields L-1 edges.
        BulkByteIterator symbolIterator = sequence.getSymbolIterator(1, sequence.getLength());
        byte previousSymbol = sequence.getSymbolIndexAt(0);
        while (((MovableByteIterator) symbolIterator).hasNext())
        {
            byte next = ((MovableByteIterator) symbolIterator).next();
            List<Edge> edges= allEdges.get(previousSymbol);
            edges.add(new Edge(previousSymbol, next));
            previousSymbol = next;
        }
        measurer.checkStop();
        measurer.setProgress(0.4);
        //Choosing random edges with the rule that one edge for one vertix should be chosen
        boolean allConnectedToLastResidue= false;
        List<Edge> verticesConnectedToTheEnd;

        // Maps each start symbol to its chosen final edge; entries are overwritten on each retry
        // below, and the final symbol never has one.
        Map<Byte, Edge> randomlyChosenEdges = new HashMap<Byte, Edge>();
        byte lastSymbolIndex= sequence.getSymbolIndexAt(sequence.getLength()-1);

        // Retries random choices until the chosen edges form a tree rooted at the final symbol; a
        // choice in which some symbol's edge leads into a cycle is rejected.
        while (!allConnectedToLastResidue)
        {
            chooseRandomEdges(allEdges, randomlyChosenEdges, lastSymbolIndex);
            // Must start empty on each try, because the check compares its size with the number of
            // chosen edges.
            verticesConnectedToTheEnd= new ArrayList<Edge>();
            allConnectedToLastResidue=
                    areAllVerticesConnectedToLastResidue(
                            new Byte[]{
                                    lastSymbolIndex
                            },
                            randomlyChosenEdges, verticesConnectedToTheEnd);
        }
        measurer.checkStop();
        measurer.setProgress(0.6);
        //Randomly shuffle all and removing the already selected edges
        //(which ensures that all vertex are connected to the last symbol)
        //and adding them in the end
        for (byte i=0; i<alphabet.sizeFull(); i++)
        {
            // For the final symbol and for symbols without outgoing edges the map has no entry, so
            // null is removed (nothing happens) and then appended after the shuffled edges. The
            // walk uses L-1 edges in all, one per input pair, so it never reaches that entry.
            Edge removedEdge= randomlyChosenEdges.get(i);
            List<Edge> edges= allEdges.get(i);
            // Edge does not override equals, so removal is by identity; this finds the edge
            // because removedEdge is the very object held in this list.
            edges.remove(removedEdge);
            Collections.<Edge>shuffle(edges);
            // Putting the chosen edge last keeps a symbol's route toward the end until all its
            // other edges are used, so the walk cannot get stuck at a symbol with no unused edge
            // before every pair is placed.
            edges.add(removedEdge);
        }
        measurer.checkStop();
        measurer.setProgress(0.7);
        //Get new sequence
        byte[] tmp= new byte[sequence.getLength()];
        // indices[s] is the next unused position in the edge list of symbol s.
        int[] indices= new int[sequence.getAlphabet().sizeFull()];
        tmp[0]= seq.getSymbolIndexAt(0);
        byte previous= tmp[0];
        for (int i=1; i<sequence.getLength(); i++)
        {
            List<Edge> edges= allEdges.get(previous);
            // Consumes edges in list order and moves to each edge's end symbol. Example: for
            // 1,0,1,1 the edges are 1→0, 0→1, 1→1; if list 1 is shuffled to [1→1, 1→0], the walk
            // gives 1,1,0,1.
            Edge edge= edges.get(indices[previous]++);
            tmp[i]= previous= edge.end;
        }

        measurer.checkStop();
        measurer.setProgress(0.9);
        sequence.replaceSymbols(tmp, 0, sequence.getLength());
        measurer.checkStop();
        measurer.setProgress(1);

        sequence.addHistory(entry);
        sequence.setName(seq.getName() + " shuffled");
        sequence.endNoUndoBlock();
        return sequence;
    }


    /**
     * Array form of the pair-preserving shuffle; it reads symbols[0] and the last element
     * unconditionally and returns a new array.
     */
    public static final byte[] getDiResidueFrequencyShuffledSequence(byte[] symbols, Alphabet alphabet)
            throws InterruptedException
    {
        List<List<Edge>> allEdges= new ArrayList();
        for (int i=0; i<alphabet.sizeFull(); i++)
        {
            allEdges.add(new ArrayList());
        }

        byte previousSymbol = symbols[0];
        for (int i = 1; i < symbols.length; i++)
        {
            byte next = symbols[i];
            List<Edge> edges= allEdges.get(previousSymbol);
            edges.add(new Edge(previousSymbol, next));
            previousSymbol = next;
        }
        //Choosing random edges with the rule that one edge for one vertix should be chosen
        boolean allConnectedToLastResidue= false;
        List<Edge> verticesConnectedToTheEnd;

        Map<Byte, Edge> randomlyChosenEdges = new HashMap<Byte, Edge>();
        byte lastSymbolIndex= symbols[symbols.length - 1];

        while (!allConnectedToLastResidue)
        {
            chooseRandomEdges(allEdges, randomlyChosenEdges, lastSymbolIndex);
            verticesConnectedToTheEnd= new ArrayList<Edge>();
            allConnectedToLastResidue=
                    areAllVerticesConnectedToLastResidue(
                            new Byte[]{
                                    lastSymbolIndex
                            },
                            randomlyChosenEdges, verticesConnectedToTheEnd);
        }
        //Randomly shuffle all and removing the already selected edges
        //(which ensures that all vertex are connected to the last symbol)
        //and adding them in the end
        for (byte i=0; i<alphabet.sizeFull(); i++)
        {
            // Same reordering as the Sequence form: remaining edges shuffled, chosen edge last.
            Edge removedEdge= randomlyChosenEdges.get(i);
            List<Edge> edges= allEdges.get(i);
            edges.remove(removedEdge);
            Collections.<Edge>shuffle(edges);
            edges.add(removedEdge);
        }
        //Get new sequence
        byte[] tmp= new byte[symbols.length];
        int[] indices= new int[alphabet.sizeFull()];
        // The walk starts from the input's first symbol, so the result always begins with it.
        tmp[0]= symbols[0];
        byte previous= tmp[0];
        for (int i=1; i<symbols.length; i++)
        {
            List<Edge> edges= allEdges.get(previous);
            Edge edge= edges.get(indices[previous]++);
            tmp[i]= previous= edge.end;
        }
        return tmp;
    }


    /**
     * Checks, one layer per call, that every chosen edge leads to the final symbol. Each call
     * collects the chosen edges ending in the current frontier, starting with {final symbol}, and
     * recurses with their start symbols as the next frontier. When a layer adds nothing, it
     * compares the collected count with the chosen count. A symbol caught in a cycle is never
     * collected, since each symbol has at most one chosen edge and the final symbol none.
     */
    private static final boolean areAllVerticesConnectedToLastResidue(
            Byte[] symbolsConnectedToTheEnd, Map<Byte, Edge> randomlyChosenEdges, List<Edge> verticesConnectedToTheEnd
    )
    {
        //Looking at all edges and determine if its end is in start of symbolsConnectedToTheEnd
        //and if it look at the next ones (using recursion)
        List<Byte> connectedToTheEnd = new ArrayList<Byte>();
        boolean noIncomingEdges= true;
        Iterator<Edge> iter= randomlyChosenEdges.values().iterator();
        while (iter.hasNext()) {
            Edge edge= iter.next();
            for (int i=0; i<symbolsConnectedToTheEnd.length; i++)
            {
                // The array element is a Byte and is unboxed here, so byte values are compared,
                // not references.
                if (edge.end== symbolsConnectedToTheEnd[i])
                {
                    connectedToTheEnd.add(edge.start);
                    verticesConnectedToTheEnd.add(edge);
                    noIncomingEdges= false;
                    break;
                }
            }
        }
        if (noIncomingEdges)
        {
            // Example: with chosen edges 0→1 and 2→0 and final symbol 1, the layers collect 0→1,
            // then 2→0, then nothing, so 2 equals 2 and true is returned.
            return (verticesConnectedToTheEnd.size()==randomlyChosenEdges.size());
        }
        return areAllVerticesConnectedToLastResidue(
                (Byte[]) connectedToTheEnd.toArray(new Byte[connectedToTheEnd.size()]),
                randomlyChosenEdges,
                verticesConnectedToTheEnd);
    }


    /**
     * Picks one outgoing edge per symbol except the final one by shuffling that symbol's list and
     * taking its first element; symbols without edges get no map entry. The shuffle reorders the
     * lists in allEdges itself, and they are reshuffled afterwards anyway.
     */
    private static final void chooseRandomEdges
            (
                    List<List<Edge>> allEdges, Map<Byte, Edge> randomlyChosenEdges,
                    byte lastSymbolIndex
            )
    {
        // The counter is a byte so it can be boxed directly as the map key.
        for (byte i=0; i< allEdges.size(); i++)
        {
            if (i==lastSymbolIndex)
                continue;
            List<Edge> edges= allEdges.get(i);
            if (!edges.isEmpty())
            {
                Collections.<Edge>shuffle(edges);
                Edge edge= edges.get(0);
                randomlyChosenEdges.put(i, edge);
            }
        }
    }


    /**
     * One adjacent pair of the input as start and end symbol indices; instances compare by
     * identity.
     */
    public static class Edge {
        private final byte start;
        private final byte end;

        public Edge(byte start, byte end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Draws every position independently from the input's single-symbol frequencies, so the result
     * keeps the composition only in expectation, with neither exact counts nor pair structure. The
     * measurer is called unconditionally and must not be null.
     */
    public static Sequence getSampledSequenceFromZeroOrderMarkovChain(
            ApplicationContext ctx, Sequence seq, Activity measurer
    )
            throws
            InterruptedException
    {
        Sequence sequence = (Sequence) seq.createObject();     // The resampled sequence
        HistoryEntry entry = new HistoryEntry("Resampled sequence", ctx);
        sequence.startNoUndoBlock();
        sequence.removeAllFeatures();
        measurer.checkStop();
        measurer.setProgress(0.25);

        Alphabet alphabet= sequence.getAlphabet();
        //Calculating mono-Nucleotide frequencies
        int[] nucleotides= new int[alphabet.sizeFull()];
        BulkByteIterator symbolIterator = sequence.getSymbolIterator();
        while (((MovableByteIterator) symbolIterator).hasNext())
        {
            byte next = ((MovableByteIterator) symbolIterator).next();
            nucleotides[next]++;
        }
        measurer.checkStop();
        measurer.setProgress(0.5);

        //Calculating frequencies
        double[] mononucleotideFrequncy= new double[nucleotides.length];
        for (int i=0; i<mononucleotideFrequncy.length; i++)
        {
            mononucleotideFrequncy[i]= (double)nucleotides[i]/(double)sequence.getLength();
        }

        byte[] tmp= new byte[sequence.getLength()];
        // Each draw calls Math.random afresh, so positions depend on nothing but the frequency
        // table.
        for (int i=0; i<sequence.getLength(); i++)
            tmp[i]= generateSymbolFromSingleResidueFrequency(mononucleotideFrequncy, i);
        measurer.checkStop();
        measurer.setProgress(0.75);
        sequence.replaceSymbols(tmp, 0, sequence.getLength());
        measurer.checkStop();
        measurer.setProgress(1);

        sequence.addHistory(entry);
        sequence.setName(seq.getName() + " resampled");
        sequence.endNoUndoBlock();
        return sequence;
    }

    /**
     * Array form of the zero-order resampler; returns a new array of the same length and never
     * writes to symbols.
     */
    public static byte[] getSampledSequenceFromZeroOrderMarkovChain(byte[] symbols, Alphabet alphabet)
            throws InterruptedException
    {
        int length= symbols.length;
        //Calculating mono-Nucleotide frequencies
        int[] nucleotides= new int[alphabet.sizeFull()];
        for (int i=0; i<symbols.length; i++)
        {
            nucleotides[symbols[i]]++;
        }
        //Calculating frequencies
        double[] mononucleotideFrequncy= new double[nucleotides.length];
        for (int i=0; i<mononucleotideFrequncy.length; i++)
        {
            mononucleotideFrequncy[i]= (double)nucleotides[i]/(double)length;
        }
        byte[] tmp= new byte[length];
        for (int i=0; i<length; i++)
            tmp[i]= generateSymbolFromSingleResidueFrequency(mononucleotideFrequncy, i);
        return tmp;
    }
}
