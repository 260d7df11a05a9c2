/*
 * Creates a new builder for each request and supplies one Resolvable that pairs the stored value
 * class ReadGroupValue with ReadGroupImpl, the Replaceable that reads it back.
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
        // Each call gets its own builder, because a builder keeps mutable state between its setter
        // calls and finish.
        return new ReadGroupBuilderImpl();
    }

    public static Collection<Resolvable> createResolvables() {
        return CreateList.of(new Resolvable() {

            @Override
            public Class<?> getValueObjectClass() {
                return ReadGroupValue.class;
            }

            @Override
            public Replaceable getReplaceable() {
                // A new empty instance on each call; its fields are meant to be filled by its
                // restoreState from a ReadGroupValue.
                return new ReadGroupImpl();
            }
        });
    }
}
