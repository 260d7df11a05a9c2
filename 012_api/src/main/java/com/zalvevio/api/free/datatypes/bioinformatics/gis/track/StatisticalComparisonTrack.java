package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistical Comparison track.
 * 
 * <p>
 * Organized as a track with both track items and non-track items. The track item is restricted to genes/features as
 * known from Tag Counting. The non-track items hold the counts for items not known to have a location on the genome
 * (similar to the track item annotation columns).
 *
 */
public interface StatisticalComparisonTrack extends Track<StatisticalComparisonTrackItem>, StatisticalComparison, Tabular {

  /**
   * Narrows the return type so callers get a StatisticalComparisonTracklet without a cast.
   */
  @Override
  StatisticalComparisonTracklet getTracklet(Chromosome chromosome);

  /**
   * Overridden only to keep the narrower element type. Non-track items are never part of this
   * list, because they belong to no chromosome.
   */
  @Override
  default List<StatisticalComparisonTracklet> getTracklets() {
    // A fresh list is built on each call, so adding to or removing from it does not change the
    // track.
    List<StatisticalComparisonTracklet> tracklets = new ArrayList<>();
    // Entries follow genome iteration order: index i holds the tracklet of the i-th chromosome.
    for (Chromosome chromosome : getGenome()) {
      tracklets.add(getTracklet(chromosome));
    }
    return tracklets;
  }
  
  /**
   * Get the table model for this track. {@inheritDoc}
   *
   * <p>
   * In a {@link StatisticalComparisonTrackTableModel}, the rowIndex is handled differently: First all track items as
   * individual rows, then all non-track items. This means the track items can be accessed as in a regular track item
   * list and the non-track items be converted to tracklets or treated as a proxy for being track items at getValueAt()
   * etc.
   */
  @Override
  StatisticalComparisonTrackTableModel getTableModel();


  /** List of non-track items, i.e. the items that do not have position information and are therefore not placed on the genome as track items */
  List<? extends StatisticalComparisonNonTrackItem> getNonTrackItems();

}
