/*
 * Answers read-only metadata questions by resolving references through the shared MetadataBridge
 * and the stored application context. Each resolve method finds the table object first and returns
 * null when the table, column or row cannot be found; otherwise it wraps the result in a
 * MetadataTable named after the table. select builds a column list in the given order and leaves
 * the query to the bridge. Column lookups go through columnFor, which handles the surrogate id
 * column specially.
 */
package com.zalvevio.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MetadataQueryServiceImpl implements MetadataQueryService
{
  /**
   * Passed to every tableObjectFrom call so references are resolved within this context.
   */
  private final ApplicationContext context;
  private final MetadataBridge bridge;

  MetadataQueryServiceImpl(ApplicationContext context)
  {
    this.context = context;
    // The bridge instance is taken once and reused for every query.
    this.bridge = MetadataBridge.instance();
  }

  @Override
  public MetadataTable resolve(MetadataTableReference reference)
  {
    MetadataTableObject obj = bridge.tableObjectFrom(reference, context);
    if (obj == null) return null;
    // Returns the table's name and full column list, without rows.
    return MetadataTable.build(obj.getName(), bridge.columnsOf(obj)).done();
  }

  @Override
  public MetadataTable resolve(MetadataColumnReference reference)
  {
    MetadataTableObject obj = bridge.tableObjectFrom(reference.tableReference(), context);
    if (obj == null) return null;

    // columnFor may return null when the bridge finds no such column, giving a null result instead
    // of an empty table.
    MetadataColumn column = columnFor(obj, reference);
    if (column == null) return null;

    // The resulting table has just the one requested column.
    return MetadataTable.build(obj.getName(), Collections.singletonList(column)).done();
  }

  @Override
  public MetadataTable resolve(MetadataRowReference reference)
  {
    MetadataTableReference tableRef = reference.tableReference();
    MetadataTableObject obj = bridge.tableObjectFrom(tableRef, context);
    if (obj == null) return null;

    long rowId = reference.rowId();
    MetadataRow row = bridge.row(obj, rowId);
    if (row == null) return null;

    // The result keeps every column of the table but holds only the one referenced row.
    return MetadataTable.build(obj.getName(), bridge.columnsOf(obj)).add(row).done();
  }

  @Override
  public MetadataTable select(MetadataColumnReference mainReference, MetadataColumnReference... referenceArray)
  {
    MetadataTableObject obj = bridge.tableObjectFrom(mainReference.tableReference(), context);

    // Column order is kept: the main reference first, then the others in argument order; for two
    // extra references the list holds three columns.
    List<MetadataColumn<?>> columns = new ArrayList<>(1 + referenceArray.length);
    columns.add(columnFor(obj, mainReference));
    for (MetadataColumnReference reference : referenceArray)
      columns.add(columnFor(obj, reference));

    return bridge.select(obj, columns);
  }

  private MetadataColumn<?> columnFor(MetadataTableObject obj, MetadataColumnReference reference)
  {
    // The surrogate id is matched by column id and returned as MetadataColumn.surrogateId()
    // without asking the bridge.
    boolean isSurrogateId = reference
            .columnId()
            .equals(MetadataColumn.surrogateId().id());

    if (isSurrogateId) return MetadataColumn.surrogateId();
    else return bridge.column(obj, reference.columnId());
  }

  @Override
  public MetadataAssociations associationsFor(ClcObject obj)
  {
    // Delegates unchanged to the bridge.
    return bridge.associationsFor(obj);
  }
}
