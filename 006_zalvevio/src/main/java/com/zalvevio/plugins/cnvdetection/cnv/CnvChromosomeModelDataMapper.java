/*
 * Groups CNV model data by chromosome, using one list per chromosome and a fixed set of
 * chromosomes chosen at construction. Writers route each item to its chromosome's list with
 * addData. Readers can fetch one chromosome's list, total the sizes over all chromosomes, print
 * them, or walk every item with an iterator that passes over chromosomes whose lists are empty.
 * The chromosome keys never change after the constructor, so any item whose chromosome was not
 * given up front is rejected rather than given a new list.
 */
package com.zalvevio.plugins.cnvdetection.cnv;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * NOTE: this class is not thread-safe, but due to the fact that the underlying lists are split by chromosome,
 * it is fine to have concurrent write access to the class, as long as these access operations does not 
 * work on the same underlying data structure (chromosome).
 */

public class CnvChromosomeModelDataMapper<T extends CnvModelData> {
  
  /**
   * Filled only in the constructor, and every chromosome passed in gets its own empty list even if
   * it never receives data.
   */
  private final Map<Chromosome, ChromosomeSpecificCnvModelDataList<T>> internalMap;
  
  
  public CnvChromosomeModelDataMapper(final Set<Chromosome> chromosomes) {
    internalMap = new HashMap<Chromosome, ChromosomeSpecificCnvModelDataList<T>>();
    for(Chromosome c : chromosomes) {
      ChromosomeSpecificCnvModelDataList<T> l = new ChromosomeSpecificCnvModelDataList<T>();
      internalMap.put(c, l);
    }
    
  }
  
  /**
   * The item's chromosome must already be set and must be one of the constructor's chromosomes,
   * otherwise IllegalArgumentException is thrown. Duplicates are appended again, with no check.
   */
  public void addData(final T data) {
    
    Chromosome chr = data.getChromosome();
    
    if(internalMap.containsKey(chr))  {
      internalMap.get(chr).add(data);
    } else {
      throw new IllegalArgumentException("No list of potential targets available for chromosome " + chr);
    }
    
  }
  
  /**
   * Returns the mapper's own backing list, so adding to or removing from the result changes what
   * the mapper holds.
   */
  public List<T> getModelDatas(final Chromosome chr) {
    if(internalMap.containsKey(chr)) {
      return internalMap.get(chr).get();
    } else {
      throw new IllegalArgumentException("No list of potential targets available for chromosome " + chr);
    }
    
  }
  
  /**
   * Recounts on each call by summing list sizes. It gives 0 when no chromosomes were given or all
   * lists are empty.
   */
  public int size() {
    int result = 0;
    for (ChromosomeSpecificCnvModelDataList<T> value :internalMap.values()) {
      result += value.get().size();
    }
    return result;
  }
  
  public Set<Chromosome> getChromosomes() {
    
    // This is the map's live key-set view, not a separate set.
    return internalMap.keySet();
    
  }
  
  private static final class ChromosomeSpecificCnvModelDataList<T extends CnvModelData> {
    
    private final List<T> internalList;
    
    ChromosomeSpecificCnvModelDataList() {
      internalList = new ArrayList<T>();
    }
    
    Iterator<T> iterator() {
      return internalList.iterator();
    }
    
    List<T> get() {
      return internalList;
    }
    
    void add(T d) {
      internalList.add(d);
    }
    
    public int size() {
      return internalList.size();
    }
    
  }
  
  @Override
  public String toString() {
    
    StringBuilder result = new StringBuilder();
    
    // Prints one block per chromosome in the map's iteration order, marking chromosomes with no
    // data as empty.
    for (Map.Entry<Chromosome, ChromosomeSpecificCnvModelDataList<T>> entry : internalMap.entrySet()) {
      Chromosome c = entry.getKey();
      List<T> list = entry.getValue().get();
      if(!list.isEmpty()) {
        result.append(c + ":\n");
        for (CnvModelData d : list) {
          result.append("\t" + d.toString() + " \n");
        }
      } else {
        result.append(c + ": <empty> \n");
      }
    }
    
    return result.toString();
    
  }
  
  public Iterator<T> getModelDataIterator() {
    
    return new Iterator<T>() {
      
      // Snapshot of the keys taken when the iterator is created, in HashMap iteration order rather
      // than any chromosome order.
      private final List<Chromosome> chromosomeList = new ArrayList<Chromosome>(internalMap.keySet());
      // -1 means no chromosome has been visited yet; the search in findNextChromosomeWithData
      // starts one past this position.
      private int chrListPosition = -1;
      private Iterator<T> dataIterator = null;
      
      {
        // Positions the iterator on the first chromosome that has data. If none has any,
        // dataIterator stays null and hasNext reports false at once.
        chrListPosition = findNextChromosomeWithData();
        if(chrListPosition > -1) {
          dataIterator = getDataList(chrListPosition).iterator();
        }
      }
      
      
      private int findNextChromosomeWithData() {
        
        // Example: with list sizes [0, 3, 0, 2] and chrListPosition 1, trial 2 is skipped as empty
        // and 3 is returned; from position 3 the loop ends and -1 is returned.
        for(int chrPositionTrial = chrListPosition+1; chrPositionTrial < chromosomeList.size(); chrPositionTrial++) {
          ChromosomeSpecificCnvModelDataList<T> list = getDataList(chrPositionTrial);
          if(list == null || list.size() == 0) {
            continue;
          } else {
            return chrPositionTrial;
          }
        }
        
        return -1;
      }
      
      private ChromosomeSpecificCnvModelDataList<T> getDataList(int chrPos) {
        if(chrPos < chromosomeList.size()) {
          return internalMap.get(chromosomeList.get(chrPos));
        } else { 
          return null;
        }
        
      }

      @Override
      public boolean hasNext() {
       
        // Looks ahead from the current position without moving it, so repeated calls give the same
        // answer.
        if(dataIterator == null) return false;
        if(dataIterator.hasNext()) return true;
        return findNextChromosomeWithData() > -1;

      }

      @Override
      public T next() {
        
        // When the current chromosome's items run out, it moves to the next non-empty chromosome.
        // If none is left, it throws ArrayIndexOutOfBoundsException.
        if(dataIterator.hasNext()) {
          return dataIterator.next();
        } else {
          chrListPosition = findNextChromosomeWithData();
          if(chrListPosition == -1) throw new ArrayIndexOutOfBoundsException("No more data available");
          dataIterator = getDataList(chrListPosition).iterator();
          return dataIterator.next();
        }
        
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("Elements cannot be removed");
      }
    };
    
  }
  
  
}
