/*
 * Wraps one track for drag and drop and offers only a TrackDataFlavor built from the track's
 * genome. A requested flavor is accepted when it equals that flavor, and that comparison includes
 * the genome compatibility check.
 */
package com.zalvevio.api.clc.framework.datatransfer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable that supports Track drag and drop.
 *
 */
public class TrackTransferable implements Transferable {

    private final Track<?> track;
    private TrackDataFlavor trackDataFlavor;

    public TrackTransferable(final Track<?> track) {
        this.track = track;
        // The track must be non-null. Its genome must also be non-null, or the flavor constructor
        // throws IllegalArgumentException.
        trackDataFlavor = new TrackDataFlavor(track.getGenome());
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { trackDataFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return trackDataFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (trackDataFlavor.equals(flavor)) {
            // The data is a one-element Track array, not the track itself. Any other flavor yields
            // null.
            return new Track<?>[] { track };
        }
        return null;
    }
}
