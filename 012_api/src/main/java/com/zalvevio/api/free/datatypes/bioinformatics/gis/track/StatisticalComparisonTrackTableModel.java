package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Table model for {@link StatisticalComparisonTrack}
 * <p>
 * The track items are positioned before any non-track items and they are handled by this table model as regular
 * table-model rows. This means the {@code getValueAt()} method etc must be covered for all item types.
 *   
 *
 */
public interface StatisticalComparisonTrackTableModel extends StatisticalComparisonTableModel {
  /** Column header for the item name */
  String FEATURE_NAME = "Name";
  /** Column header 'chromosome' */
  public static final String CHROMOSOME = "Chromosome";
  /** Column header 'region' */
  public static final String REGION = "Region";

  /**
   * Check if the row at {@code rowIndex} is a track item (otherwise it is a non track item).
   */
  boolean isOnTrack(int rowIndex);

  /** Get the chromosome for a track item. */
  Chromosome getChromosome(int rowIndex);

  /** Get the region for a track item. */
  Region getRegion(int rowIndex);

  /** Get the first row index for a track item at positioned by {@code chromosome} and {@code position}. */
  int getFirstIndexOfPosition(Chromosome chromosome, Position position);

}
