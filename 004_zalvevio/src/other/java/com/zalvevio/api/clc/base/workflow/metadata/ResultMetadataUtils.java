/*
 * Finds the objects linked to one row of a metadata table. It searches the table's parent
 * container for objects whose metadata-row attribute equals that row's reference string.
 * getAssociatedObjectsInRow builds the search expression once. It then calls search one page at a
 * time through the persistence invoker, keeping only the results that hold an object.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchFactory;
import com.zalvevio.api.free.framework.searching.SearchValueComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ResultMetadataUtils {
  
  
  public static Collection<ClcObject> getAssociatedObjectsInRow(MetadataTableObject clcTable, MetadataTableReference tableReference, MetadataTableModel table, int rowIndex, PersistenceModel persistenceModel, WorkflowPersistenceInvoker persistenceInvoker) throws PersistenceException {
    // The row index is converted to the table's row id. The string form of this reference is the
    // value the search matches against.
    MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, table.toRowId(rowIndex));
    
    // Only objects under the table's parent container are searched.
    PersistenceContainer container = clcTable.getParent();
    SearchExpressionBuilder builder = SearchExpressionBuilder.createBuilder(SearchDefinitions.clcObjectSearchType, container);
    // An exact-match "=" comparator, created with no type argument.
    SearchValueComparator cmp = SearchFactory.createSearchValueComparator(null, "=");
    builder.addSearchDescriptor(SearchFactory.createSearchDescriptor(SearchDefinitions.metadataRowAttribute, cmp, SearchFactory.createSearchValue(rowReference.asString(), null)));
    
    SearchExpression expr = builder.getSearchExpression();
    
    int offset = 0;
    final int PAGE_SIZE = 1000;
    Collection<ClcObject> objects = new ArrayList<ClcObject>();

    // fetch page by page until a page comes back short
    int n;
    // A full page of 1000 means more may follow, so the loop repeats from offset plus 1000, and a
    // short page ends it. For example, 2300 matches give pages of 1000, 1000 and 300, which is
    // three searches. Exactly 2000 matches give 1000, 1000 and 0, which adds one empty search.
    do {
      // The lambda below needs an effectively final copy of the changing offset.
      final int offsetFinalCopy = offset;
      
      // Each page's search runs through the invoker's withPersistenceDo rather than calling the
      // model directly.
      List<PersistenceStructure> found = persistenceInvoker.withPersistenceDo( () -> search(persistenceModel, expr, offsetFinalCopy, PAGE_SIZE));
      for (PersistenceStructure ps : found) {
        // Results that are not ClcObjectHolder are skipped here but still counted in n below.
        if (ps instanceof ClcObjectHolder) {
          ClcObjectHolder h = (ClcObjectHolder) ps;
          ClcObject c = h.getClcObject();
          objects.add(c);
        }
      }
      // Counting every result, not just the kept ones, keeps the next offset in step with the
      // search's own positions. It also keeps a page full, so paging does not stop early.
      n = found.size();
      offset += n;
    } while (n == PAGE_SIZE);
    
    return objects;
  }
  
  
  /**
   * Drains the iterator into a list inside the persistence call, so the caller gets a complete
   * page as a plain list.
   */
  private static List<PersistenceStructure> search(PersistenceModel model, SearchExpression expr, int offset, int limit) throws PersistenceException {
    List<PersistenceStructure> found = new ArrayList<>();
    final Iterator<PersistenceStructure> it = model.search(expr, offset, limit);
    while(it.hasNext()) {
      found.add(it.next());
    }
    return found;
  }
  
}
