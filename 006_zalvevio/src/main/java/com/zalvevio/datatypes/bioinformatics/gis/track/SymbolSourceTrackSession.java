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

/**
 * A simple track session that wraps a {@link SymbolSource}
 */
class SymbolSourceTrackSession extends AbstractPositionalTrackSession<BulkByteIterator, Byte> implements SymbolTrackSession {
    
    private final SymbolSource symbolSource;
    
    /**
     * Creates a new session
     * @param exec An executor for the session to use
     * @param symbolSource The 'raw' symbol source backing the session
     * @param tracklet A tracklet for metadata
     */
    public SymbolSourceTrackSession(Executor exec, SymbolSource symbolSource, Tracklet<?> tracklet) {
        // The raw cast drops the wildcard so that a tracklet of any element type can be handed to
        // the superclass constructor.
        super((Tracklet) tracklet, Granularity.ONE, exec);
        this.symbolSource = symbolSource;        
    }

    @Override
    public Byte getItem(BulkByteIterator data, int dataSeqStart, int seqPos) {
        // dataSeqStart is not used. The iterator is placed at the absolute position seqPos, so the
        // next byte read is the symbol at that position.
        data.moveTo(seqPos);
        return data.next();
    }

    @Override
    public String getItemDescription(Byte b, int seqOffset ) {
        // The symbol's character name, followed by the location text for this offset.
        return symbolSource.getAlphabet().getSymbol(b).getCharName() + getBucketLocationDescription(seqOffset);
    }

    @Override
    public BulkByteIterator getData(int start, int end, Activity activity) throws InterruptedException {
        return symbolSource.getSymbolIterator(start, end);
    }
    
    protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<BulkByteIterator> handler, Executor executor) {
        // The result is delivered at once as a single complete part wrapping the symbol iterator for the range
        ResultPart<BulkByteIterator> rp = new ResultPart<BulkByteIterator>() {
            
            @Override
            public int getEnd() {
                return end;
            }
            
            @Override
            public BulkByteIterator getResult() {
                // The iterator is requested from the source each time this is called, not once
                // when the part is built.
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
        // The executor argument is not used. The whole range is ready at once, so progress is
        // marked done and the part is passed to the handler on the calling thread.
        activity.setProgress(1.0);
        handler.handleResult(rp);
    }
    
    @Override
    public Alphabet getAlphabet() {
        return symbolSource.getAlphabet();
    }

    public void close() {
        // nothing to do
    }
}
