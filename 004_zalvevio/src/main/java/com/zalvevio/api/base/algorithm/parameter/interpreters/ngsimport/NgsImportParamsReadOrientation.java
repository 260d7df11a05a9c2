/*
 * Declares the paired-read settings shared by import formats that need a read orientation and a
 * distance range: minimum distance (default 1), maximum distance (default 1000) and orientation
 * (default forward-reverse), all in the inherited paired-read group. The constructor registers the
 * three keys, and the history key set is extended with the same three.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.Set;

/**
 * Base class for defining ngs import parameters for a specific import format
 *
 */
public abstract class NgsImportParamsReadOrientation extends NgsImportParamsPaired {

  public IntegerKey minDistance = Keys.newIntegerKey(this, "minDistance")
    .withOptionKey("min-distance")
    .describedAs("Minimum distance")
    .labelled("Minimum distance")
    .defaultsTo(1)
    .minMax(0, null)
    .inGroup(pairedReadGroup)
    .done();

  public IntegerKey maxDistance = Keys.newIntegerKey(this, "maxDistance")
    .withOptionKey("max-distance")
    .describedAs("Maximum distance")
    .labelled("Maximum distance")
    .defaultsTo(1000)
    .inGroup(pairedReadGroup)
    .minMax(0, null)
    .done();

  public EnumKey<PairedSequenceListTools.ReadOrientation> readOrientation = Keys.newEnumKey(this,
      "readOrientation", PairedSequenceListTools.ReadOrientation.class)
    .withOptionKey("read-orientation")
    .describedAs("Read orientation")
    .labelled("Read orientation")
    .defaultsTo(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE)
    .inGroup(pairedReadGroup)
    .done();

  public NgsImportParamsReadOrientation(AlgoParameters ap) {
    // Delegates with a null file filter, leaving what null means to the parent constructor.
    this(ap, null);

  }

  public NgsImportParamsReadOrientation(AlgoParameters ap, ClcFileFilter filter) {
    super(ap, filter);
    // The key fields are already set here, since instance initializers run right after super
    // returns and before this line.
    keys.addKeys(readOrientation, minDistance, maxDistance);

  }


  @Override
  public Set<String> getKeysForHistory() {
    // The three key names are added to the set returned by the parent rather than to a new one, so
    // the result holds the parent's keys plus these.
    Set<String> keys = super.getKeysForHistory();
    keys.add(maxDistance.getKey());
    keys.add(minDistance.getKey());
    keys.add(readOrientation.getKey());
    return keys;
  }

}
