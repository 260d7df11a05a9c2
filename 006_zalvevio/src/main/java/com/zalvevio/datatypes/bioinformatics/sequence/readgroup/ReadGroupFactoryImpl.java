/*
 * Supplies read-group builders and registers how a persisted ReadGroupValue maps back to an
 * object. The single Resolvable pairs that value class with a fresh, empty ReadGroupImpl as its
 * Replaceable.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.readgroup.ReadGroupValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public final class ReadGroupFactoryImpl implements ReadGroupFactory {

  @Override
  public ReadGroupBuilder createReadGroupBuilder() {
    return new ReadGroupBuilderImpl();
  }

  public static Collection<Resolvable> getResolvables() {
    return CreateList.of(new Resolvable() {

      @Override
      public Class<?> getValueObjectClass() {
        return ReadGroupValue.class;
      }

      @Override
      public Replaceable getReplaceable() {
        // A new instance per call, so each restored object gets its own state to fill rather than
        // sharing one.
        return new ReadGroupImpl();
      }
    });
  }
}
