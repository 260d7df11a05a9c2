/*
 * Keeps structural variants in an IoList ordered by region start, built through Builder. consume
 * buffers each variant and counts it, and finish flushes the buffer, sorts the list and hands it
 * to a new VariantList. cleanup on the builder frees the list only if finish never ran. After
 * that, cleanup on the VariantList releases it.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Comparator;
import java.util.Iterator;

public class VariantList implements Cleanupable, Iterable<StructuralVariant> {
    private final IoList<StructuralVariant> list;

    private VariantList(IoList<StructuralVariant> list) {
        this.list = list;
    }

    @Override
    public void cleanup() {
        list.cleanup();
    }

    @Override
    public Iterator<StructuralVariant> iterator() {
        return list.iterator();
    }

    public int size() {
        return list.size();
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder implements Cleanupable {
        /**
         * Set to null by finish, so the builder's cleanup will not free a list that now belongs to
         * the VariantList.
         */
        private IoListBuffer<StructuralVariant> buffer = new IoListBuffer<StructuralVariant>(new DefaultIoList<StructuralVariant>());
        /**
         * Counts the calls to consume, whether or not finish has run.
         */
        int count = 0;

        private Builder() {
        }

        public void consume(StructuralVariant variant) {
            buffer.add(variant);
            count++;
        }

        public VariantList finish(Activity activity) throws InterruptedException {
            // Flushing comes first so that every buffered variant is in the list before it is
            // sorted.
            final IoList<StructuralVariant> list = buffer.flush().getList();
            // Sorts ascending by region start, with the activity passed to the sort. This is why
            // finish declares InterruptedException.
            list.sort(new Comparator<StructuralVariant>() {
                @Override
                public int compare(StructuralVariant a, StructuralVariant b) {
                    return Region.ASCENDING_START_COMPARATOR.compare(a.getRegion(), b.getRegion());
                }
            }, activity);
            final VariantList result = new VariantList(list);
            // Once this runs, consume throws a NullPointerException because the buffer is gone, so
            // the builder is single-use.
            buffer = null;
            return result;
        }


        @Override
        public void cleanup() {
            // The buffer is only non-null when finish has not completed, so only then is there a
            // list to free here.
            if (buffer != null) {
                buffer.getList().cleanup();
            }
        }

        public int getConsumedCount() {
            return count;
        }
    }
}
