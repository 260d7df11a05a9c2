/*
 * Exposes a sequence as a track of single symbols at granularity ONE, handing out a symbol
 * iterator over the requested range. The asynchronous getData runs in the caller's thread and does
 * not use the executor. It reports progress 1 and delivers one complete part whose result is a new
 * iterator built on each getResult call. Items are read by moving an iterator to a position and
 * taking one symbol.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.SymbolTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.concurrent.Executor;

class SymbolIteratorTrackSession  extends AbstractPositionalTrackSession<BulkByteIterator,Byte> implements SymbolTrackSession {


    private final SymbolSource symbolSource;

    public SymbolIteratorTrackSession(Executor executor, SymbolSource symbolSource, Tracklet<?> tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.symbolSource = symbolSource;
    }

    @Override
    public Byte getItem(BulkByteIterator data, int start, int index) {
        // This moves the passed iterator, so its position changes for anyone else reading the same
        // data object. start is ignored and index goes straight to moveTo.
        data.moveTo(index);
        return data.next();
    }

    @Override
    public String getItemDescription(Byte item, int index) {
        // The byte item is the symbol code looked up in the alphabet; the bucket location text
        // follows its name.
        return symbolSource.getAlphabet().getSymbol(item).getCharName() + getBucketLocationDescription(index);
    }

    @Override
    public BulkByteIterator getData(int start, int end, Activity activity) throws InterruptedException {
        return symbolSource.getSymbolIterator(start,end);
    }

    @Override
    protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<BulkByteIterator> handler, Executor executor) {
        ResultPart<BulkByteIterator> part = new ResultPart<BulkByteIterator>() {
            @Override
            public BulkByteIterator getResult() {
                // Built lazily on each call, so every consumer gets its own iterator over start to
                // end.
                return symbolSource.getSymbolIterator(start,end);
            }

            @Override
            public int getStart() {
                return start;
            }

            @Override
            public int getEnd() {
                return end;
            }

            @Override
            public boolean isComplete() {
                return true;
            }
        };
        // Progress is set to 1 before delivery because the part does no work until getResult is
        // called.
        activity.setProgress(1);
        handler.handleResult(part);
    }

    @Override
    public Alphabet getAlphabet () {
        return symbolSource.getAlphabet();
    }
    
    public void close() {
        
    }
}
