/*
 * Factory that hands out a new ReadGroupBuilderImpl on each call and lists the single persistence
 * hook for read groups.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public final class ReadGroupFactoryImpl implements ReadGroupFactory {

    public ReadGroupBuilder createReadGroupBuilder() {
        return new ReadGroupBuilderImpl();
    }
    
    /**
     * The resolvable lets stored ReadGroupValue objects be turned back into ReadGroupImpl
     * instances.
     */
    public static Collection<Resolvable> getResolvables() {
        Resolvable r = new ReadGroupResolvable();
        return CreateList.of(r);
    }
}
