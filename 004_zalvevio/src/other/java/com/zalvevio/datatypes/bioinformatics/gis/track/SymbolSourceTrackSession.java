/*
 * Presents a symbol sequence as a track at granularity ONE, where the data for a range is a
 * BulkByteIterator from the SymbolSource instead of a copied array. getItem moves that iterator
 * and reads one symbol code, which getItemDescription turns into the symbol's name through the
 * alphabet. The asynchronous getData wraps the creation of the iterator in one complete part and
 * hands it over on the calling thread.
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

class SymbolSourceTrackSession extends AbstractPositionalTrackSession<BulkByteIterator, Byte> implements SymbolTrackSession {

    //--- Fields ---------------------------------------------------------------------------------

    private final SymbolSource symbolSource;

    //--- Construction ---------------------------------------------------------------------------

    public SymbolSourceTrackSession(Executor executor, SymbolSource symbolSource, Tracklet<?> tracklet) {
        super(tracklet, Granularity.ONE, executor);
        this.symbolSource = symbolSource;
    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    public Byte getItem(BulkByteIterator buffer, int bufferStart, final int position) {
        // bufferStart is not used, since the position goes to moveTo unchanged; reading advances
        // the shared iterator, so each call changes the buffer's state.
        buffer.moveTo(position);
        return buffer.next();
    }

    @Override
    public String getItemDescription(Byte value, int position) {
        // The byte is looked up as a symbol code in the source's alphabet.
        return symbolSource.getAlphabet().getSymbol(value).getCharName() + getBucketLocationDescription(position);
    }

    @Override
    public BulkByteIterator getData(int start, int end, Activity activity) throws InterruptedException {
        // Nothing is copied; the iterator is returned directly, and the activity is neither
        // checked nor updated.
        return symbolSource.getSymbolIterator(start, end);
    }

    protected void getData(
            final int start, final int end,
            Activity activity,
            TrackSessionDataHandler<BulkByteIterator> dataConsumer,
            Executor executor) {

        // Computed inline; the executor is not used.
        ResultPart<BulkByteIterator> resultPart = new ResultPart<BulkByteIterator>() {
            @Override
            public int getEnd() {
                return end;
            }

            @Override
            public BulkByteIterator getResult() {
                // The iterator is created only when the consumer calls getResult, and each call
                // asks the source for another one.
                return symbolSource.getSymbolIterator(start, end);
            }

            @Override
            public int getStart() {
                return start;
            }

            @Override
            public boolean isComplete() {
                return true;
            }
        };
        activity.setProgress(1.0);
        // The consumer receives the part before getData returns.
        dataConsumer.handleResult(resultPart);
    }

    //--- SymbolTrackSession ---------------------------------------------------------------------

    @Override
    public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
    }

    //--- TrackSession ---------------------------------------------------------------------------

    @Override
    public void close() {
    }

}
