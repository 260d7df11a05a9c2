/*
 * Takes each read's multi-alignment result and stores a copy of its first-of-pair and
 * second-of-pair match lists in a buffered I/O list. It also passes the result to the expression
 * builder, which counts it and updates the ambiguity graph. getMatchList flushes the buffer before
 * returning the list, and cleanup releases the buffer. MultiMatchInfo is the stored entry type and
 * can pack, unpack and estimate the size of itself.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountingAndCachingMatchConsumer implements MultiMatchesConsumer, Cleanupable {

    private final RnaSeqExpressionBuilder consumer;
    private final IoList<MultiMatchInfo> matchList;
    private final IoListBuffer<MultiMatchInfo> buffer;

    public CountingAndCachingMatchConsumer(RnaSeqExpressionBuilder consumer) {
        this.consumer = consumer;
        this.matchList = new DefaultIoList<MultiMatchInfo>();
        this.buffer = new IoListBuffer<>(matchList);
    }

    @Override
    public void put(MultiAlignMatchResult matches)
            throws AlgoException {
        // The cast means put accepts only MultiAlignCasMatchResult; any other
        // MultiAlignMatchResult fails with ClassCastException.
        MultiAlignCasMatchResult result = (MultiAlignCasMatchResult)matches;
        List<MatchInfo> leftInfo = result.getMatchInfosFirstOfPair();
        List<MatchInfo> rightInfo = result.getMatchInfosSecondOfPair();
        buffer.add(new MultiMatchInfo(leftInfo, rightInfo));
        this.consumer.countUpdateAmbiguityGraph(matches);
    }

    public List<MultiMatchInfo> getMatchList() {
        // Entries may still sit in the buffer; flushing first makes the returned list complete.
        // The live list is returned, not a copy.
        buffer.flush();
        return matchList;
    }

    public static class MultiMatchInfo implements Serializable, BytePackable, SizeEstimateable {

        private static final long serialVersionUID = 1L;
        private List<MatchInfo> left;
        private List<MatchInfo> right;

        public MultiMatchInfo(List<MatchInfo> left, List<MatchInfo> right) {
            // Copies both lists, so later changes to the caller's lists do not alter the stored
            // entry.
            this.left = new ArrayList<MatchInfo>(left);
            this.right = new ArrayList<MatchInfo>(right);
        }

        public List<MatchInfo> getLeft() {
            return left;
        }

        public List<MatchInfo> getRight() {
            return right;
        }

        /**
         * Both fields stay null until unpack runs, so the getters must not be used before that.
         */
        @SuppressWarnings("unused")
        private MultiMatchInfo() {
            // for unpacking
        }

        @Override
        public int getEstimatedSizeInBytes() {
            // Sums the estimates of the match infos on both sides; the entry's own overhead is not
            // included.
            int total = 0;
            for (MatchInfo mi : left)
                total += mi.getEstimatedSizeInBytes();
            for (MatchInfo mi : right)
                total += mi.getEstimatedSizeInBytes();
            return total;
        }

        @Override
        public void pack(BytePackingOutputStream stream) throws IOException {
            // Left is packed before right, and unpack reads the arrays back in that same order.
            stream.packObjectArray(left.toArray(MatchInfo[]::new));
            stream.packObjectArray(right.toArray(MatchInfo[]::new));
        }

        @Override
        public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
            Object[] leftArray = stream.unpackObjectArray();
            // A null array read back becomes an immutable empty list, so adding to that side
            // afterwards would throw.
            if (leftArray != null) {
                left = new ArrayList<MatchInfo>(leftArray.length);
                for (Object o : leftArray) {
                    left.add((MatchInfo) o);
                }
            } else {
                left = Collections.emptyList();
            }
            Object[] rightArray = stream.unpackObjectArray();
            if (rightArray != null) {
                right = new ArrayList<MatchInfo>(rightArray.length);
                for (Object o : rightArray) {
                    right.add((MatchInfo) o);
                }
            } else {
                right = Collections.emptyList();
            }
        }
    }
    
    @Override
    public void cleanup() {
    	buffer.cleanup();
    }
}
