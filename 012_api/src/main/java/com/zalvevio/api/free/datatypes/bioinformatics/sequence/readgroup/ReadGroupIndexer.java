/*
 * Declares a two-way mapping between read groups and integer indexes that can also be iterated
 * over its read groups, plus a shared instance for data that carries no read groups.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.util.IteratorTools;

import java.util.Iterator;

public interface ReadGroupIndexer extends Iterable<ReadGroup>
{
    // Indexer for data without read groups: everything maps to index 0 and the read group there is null.
    ReadGroupIndexer NO_READ_GROUPS = new ReadGroupIndexer()
    {
        @Override
        public boolean indexes(ReadGroup readGroup)
        {
            // Returns true for every argument, null included, in step with indexOf, which gives 0
            // for any input.
            return true;
        }

        @Override
        public int indexOf(ReadGroup readGroup)
        {
            return 0;
        }

        @Override
        public ReadGroup getReadGroup(int index)
        {
            if (index == 0)
            {
                return null;
            }
            else
            {
                throw new IndexOutOfBoundsException("This indexer only has a read group at index 0, but was queried for index: '" + index + "'");
            }
        }

        @Override
        public boolean hasIndex(int index)
        {
            return index == 0;
        }

        @Override
        public Iterator<ReadGroup> iterator()
        {
            // Iteration yields nothing even though index 0 is valid, because the read group held
            // there is null.
            return IteratorTools.getEmptyIterator();
        }
    };

    boolean indexes(ReadGroup readGroup);
    int indexOf(ReadGroup readGroup);
    ReadGroup getReadGroup(int index);
    boolean hasIndex(int index);
}
