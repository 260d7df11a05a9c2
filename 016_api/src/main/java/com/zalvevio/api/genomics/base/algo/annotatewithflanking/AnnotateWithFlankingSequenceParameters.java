/*
 * Defines the parameters for annotating variants with flanking sequence: a mandatory reference
 * sequence track, an optional flanking size and a thread count, all read from and written to the
 * given AlgoParameters through the parent interpreter. Each key is built with a fluent builder,
 * and the constructor registers all of them in one KeyContainer. Defaulting and key listing are
 * delegated to that container.
 */
package com.zalvevio.api.genomics.base.algo.annotatewithflanking;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotateWithFlankingSequenceParameters extends AlgoParametersInterpreter {

  private final static int DEFAULT_FLANKING_SIZE = 15;

  private final KeyContainer keys = new KeyContainer();

  /**
   * Defaults to 15 and accepts values from 0 upward with no upper bound. The casts through Object
   * keep each step typed as IntegerKeyBuilder so that the chain can continue.
   */
  public final IntegerKey flanking_size = ((IntegerKeyBuilder) (Object) ((IntegerKeyBuilder) (Object) ((IntegerKeyBuilder) (Object) ((IntegerKeyBuilder) (Object) ((IntegerKeyBuilder) (Object) ((IntegerKeyBuilder) (Object) Keys.newIntegerKey(this, "Flanking size")
          .withOptionKey("keep"))
      .defaultsTo(DEFAULT_FLANKING_SIZE))
      .minMax(0, null)
      .withOptionKey("flanking-size"))
      .labelled("Flanking size"))
      .describedAs("The number of bases to show upstream and downstream of each variant"))
      .optional())
      .done();

  /**
   * Accepts only SymbolTrack objects, and additions must satisfy the SAME_GENOME selection
   * constraint.
   */
  public final ClcObjectKey symbol_source = ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) ((ClcObjectKeyBuilder) (Object) Keys.newClcObjectKey(this, "Symbol size")
      .allowedTypes(SymbolTrack.class)
      .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
      .withOptionKey("sequence"))
      .labelled("Reference sequence track"))
      .describedAs("Select sequence matching the variant track"))
      .mandatory())
      .done();

  public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

  public AnnotateWithFlankingSequenceParameters(AlgoParameters parameters) {
    super(parameters);
    // Only keys added here are reset by setToDefault and reported by getKeyObjects and getKeys, so
    // any new key must also be registered in this call.
    keys.addKeys(symbol_source, flanking_size, threadCount);
  }

  @Override
  public String getClassKey() {
    // A fixed identifier that is not derived from this class's name, so renaming or moving the
    // class leaves it unchanged.
    return "com.zalvevio.datatypes.bioinformatics.gis.refiners.AnnotateFlankParameters";
  }

  public void setFlankingSize(int flankingSize) {
    // No range check is done here beyond whatever the key itself enforces for its 0-or-more range.
    flanking_size.put(flankingSize);
  }

  public int getFlankingSize() {
    return flanking_size.get();
  }

  @Override
  public final void setToDefault() {
    keys.setToDefault();
  }

  @Override
  public final List<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  @Override
  public final Set<String> getKeys() {
    // Returns a new HashSet, so callers can change the returned set without touching the
    // container.
    return new HashSet<>(keys.getKeySet());
  }
}
