/*
 * Wraps a single track for AWT data transfer and offers one TrackDataFlavor built from the track's
 * genome. The data is given out as a one-element Track array, and only for a requested flavor that
 * equals that flavor.
 */
package com.zalvevio.api.clc.framework.datatransfer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class TrackTransferable implements Transferable {

  private final Track<?> track;
  private TrackDataFlavor trackDataFlavor;

  public TrackTransferable(Track<?> track) {
    this.track = track;
    // A track whose genome is null makes this constructor throw IllegalArgumentException.
    this.trackDataFlavor = new TrackDataFlavor(track.getGenome());
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { trackDataFlavor };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // The match uses genome compatibility, so a flavor with a different but compatible genome
    // counts as supported.
    return trackDataFlavor.equals(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (this.trackDataFlavor.equals(flavor)) {
      return new Track[] { this.track };
    }
    // Any flavor that does not match yields null here.
    return null;
  }

}
