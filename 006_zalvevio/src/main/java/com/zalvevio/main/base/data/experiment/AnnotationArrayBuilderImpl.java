/*
 * Accumulates string annotation tables, one per named array, column by column, and turns them into
 * AnnotationArray objects. Each array is registered with its column types, which must include the
 * id column type. Values then arrive cell by cell in row order, first into a small per-column
 * ArrayList buffer that is moved into a DefaultIoList in blocks of BUFFER_SIZE. Creating the
 * arrays flushes all buffers, reorders every column by a permutation computed from the id column,
 * and writes the columns into a new array. It then drops all accumulated data and registrations.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrayBuilder;
import com.zalvevio.api.main.base.data.experiment.AnnotationArrays;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AnnotationArrayBuilderImpl implements AnnotationArrayBuilder {
   private static final int BUFFER_SIZE = 1000;
   /**
    * Per array and per column, the values not yet moved into data; each column buffer holds at
    * most BUFFER_SIZE entries.
    */
   private final Map<String, List<List<String>>> dataBuffers;
   private final Map<String, List<List<String>>> data;
   private final Map<String, List<AnnotationColumnEnum>> types;
   private final AnnotationColumnEnum idEnum;

   public AnnotationArrayBuilderImpl(AnnotationColumnEnum idEnum) {
      this.idEnum = idEnum;
      // Linked maps keep arrays in first-registration order, which is also the order of the
      // created result list.
      this.dataBuffers = new LinkedHashMap();
      this.data = new LinkedHashMap();
      this.types = new LinkedHashMap();
   }

   @Override
   public void addAnnotationArray(String arrayName, List<AnnotationColumnEnum> columnTypes) {
      if(!columnTypes.contains(this.idEnum)) {
         throw new IllegalArgumentException("Feature ID column is missing " + columnTypes);
      } else {
         List list = new ArrayList(columnTypes.size());

         int i;
         for(i = 0; i < columnTypes.size(); ++i) {
            list.add(new DefaultIoList(BUFFER_SIZE));
         }

         List lastIoList = new ArrayList(columnTypes.size());

         for(i = 0; i < columnTypes.size(); ++i) {
            lastIoList.add(new ArrayList());
         }

         // Registering a name again replaces its earlier columns and any data already added for
         // it.
         this.dataBuffers.put(arrayName, lastIoList);
         this.data.put(arrayName, list);
         this.types.put(arrayName, columnTypes);
      }
   }

   @Override
   public void addData(String annotationArrayName, int row, int col, String columnValue) {
      List buffers = (List)this.dataBuffers.get(annotationArrayName);
      if(buffers == null) {
         throw new IllegalArgumentException("Unknown annotation array name " + annotationArrayName);
      } else if(col >= 0 && buffers.size() > col) {
         List columnIoList = (List)this.data.get(annotationArrayName);
         List buffer = (List)buffers.get(col);
         List ioList = (List)columnIoList.get(col);
         // The cells of a column must be added in row order starting at 0. Row has to equal the
         // count already held in the IoList plus the buffer, so gaps, repeats and going backwards
         // throw.
         if(ioList.size() + buffer.size() != row) {
            throw new IndexOutOfBoundsException("row index out of order " + row);
         } else {
            // A full buffer is moved before adding. For example, the 1001st value (row 1000) first
            // moves rows 0 to 999 into the IoList and then becomes the buffer's only entry.
            if(buffer.size() == BUFFER_SIZE) {
               ioList.addAll(buffer);
               buffer.clear();
            }

            buffer.add(columnValue);
         }
      } else {
         throw new IndexOutOfBoundsException("col index out of bounds " + col);
      }
   }

   @Override
   public List<AnnotationArray> createAnnotationArrays(String historyText) {
      this.setDataFromBuffers();
      List<AnnotationArray> result = new ArrayList<>(this.data.size());

      for(Map.Entry<String, List<List<String>>> entry : this.data.entrySet()) {
         String arrayName = entry.getKey();
         List<List<String>> dataLists = entry.getValue();
         List<AnnotationColumnEnum> types = this.types.get(arrayName);
         int probeIdIndex = types.indexOf(this.idEnum);
         // The ids are copied into an in-memory list, and the IoList is emptied and replaced, so
         // the permutation and the later column copy read the plain list.
         List<String> probeIds = new ArrayList<>(dataLists.get(probeIdIndex));
         dataLists.get(probeIdIndex).clear();
         dataLists.set(probeIdIndex, probeIds);
         Permutation perm = PermutationTools.getSortingPermutation(probeIds);
         // The row count is taken from the first column, not from the id column.
         int probeCount = dataLists.get(0).size();
         AnnotationArray aa = ExperimentFactory.getInstance().createAnnotationArray(probeCount);
         // Columns are written inside a no-undo block, which is closed after the name is set.
         aa.startNoUndoBlock();
         int n = dataLists.size();

         for(int colIndex = 0; colIndex < n; ++colIndex) {
            String[] col = dataLists.get(colIndex).toArray(new String[dataLists.get(colIndex).size()]);
            // columns with a different row count are skipped
            if(col.length == probeCount) {
               if(!perm.isIdentity()) {
                  // Every kept column is permuted the same way, so its rows stay aligned with the
                  // reordered ids; in the identity case the array is kept as is.
                  col = (String[])perm.getPermuted(col);
               }

               AnnotationColumnEnum type = types.get(colIndex);
               AnnotationArrays.putColumn(aa, type, col);
            }
         }

         aa.setName(arrayName);
         aa.endNoUndoBlock();
         result.add(aa);
      }

      this.clearData();
      return result;
   }

   public List<AnnotationArray> createVirtualTagsAnnotationArrays(String historyText) {
      this.setDataFromBuffers();
      List<AnnotationArray> list = new ArrayList<>(this.data.size());

      for(Map.Entry<String, List<List<String>>> entry : this.data.entrySet()) {
         String arrayName = entry.getKey();
         List<List<String>> dataLists = entry.getValue();
         List<AnnotationColumnEnum> types = this.types.get(arrayName);
         int probeIdIndex = types.indexOf(this.idEnum);
         List<String> probeIds = new ArrayList<>(dataLists.get(probeIdIndex));
         dataLists.get(probeIdIndex).clear();
         dataLists.set(probeIdIndex, probeIds);
         Permutation perm = PermutationTools.getSortingPermutation(probeIds);
         int probeCount = dataLists.get(0).size();
         // Same steps as createAnnotationArrays, but the arrays come from
         // createVirtualTagsAnnotationArray.
         AnnotationArray aa = ExperimentFactory.getInstance().createVirtualTagsAnnotationArray(probeCount);
         aa.startNoUndoBlock();
         int n = dataLists.size();

         for(int colIndex = 0; colIndex < n; ++colIndex) {
            String[] col = dataLists.get(colIndex).toArray(new String[dataLists.get(colIndex).size()]);
            // columns with a different row count are skipped
            if(col.length == probeCount) {
               if(!perm.isIdentity()) {
                  col = (String[])perm.getPermuted(col);
               }

               AnnotationColumnEnum type = types.get(colIndex);
               AnnotationArrays.putColumn(aa, type, col);
            }
         }

         aa.setName(arrayName);
         aa.endNoUndoBlock();
         list.add(aa);
      }

      this.clearData();
      return list;
   }

   private void clearData() {
      for(List<List<String>> dataLists : this.data.values()) {
         for(List<String> list : dataLists) {
            list.clear();
         }
      }

      // Each column list is emptied before the map itself is cleared.
      this.data.clear();
   }

   public void setDataFromBuffers() {
      for(Map.Entry<String, List<List<String>>> entry : this.dataBuffers.entrySet()) {
         List<List<String>> buffer = entry.getValue();
         List<List<String>> columns = this.data.get(entry.getKey());
         int n = entry.getValue().size();

         for(int i = 0; i < n; ++i) {
            List<String> columnBuffer = buffer.get(i);
            List<String> columnIoList = columns.get(i);
            if(!columnBuffer.isEmpty()) {
               columnIoList.addAll(columnBuffer);
               columnBuffer.clear();
            }
         }

         buffer.clear();
      }

      // Removing the buffers also removes the registrations. After arrays are created, addData
      // throws for every name until addAnnotationArray is called again.
      this.dataBuffers.clear();
   }
}
