/*
 * Read-only List view of the model's structures field for the custom-attribute model. Each call
 * reads the field again, so a list swapped in by loadStructures is seen. Only get and size are
 * overridden, so add, set and remove throw UnsupportedOperationException.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.util.AbstractList;

class StructureList extends AbstractList<PersistenceStructure>
{
    final FolderTableModel model;

    StructureList(final FolderTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
	public PersistenceStructure get(final int i)
    {
        return model.structures.get(i);
    }

    @Override
	public int size()
    {
        return model.structures.size();
    }
}
