package com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes;

import com.zalvevio.api.base.util.Null;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * SparseBitSet is a data structure that behaves like a BitSet, except it is
 * optimized for sparsely populated sets (very few bits are set, particularly
 * for very large indices). For instance, {2, 999999} uses much less memory in a
 * SparseBitSet than a BitSet.
 * <p>
 * Most of the methods of Java's {@link BitSet} are present, but there are also sparse-specific
 * methods and optimizations:
 * <ul>
 * <li> faster constant-time {@link #cardinality() } - unlike BitSet#cardinality
 * </li>
 * <li> {@link #values() } which makes it easy to know which bits are set
 * <li> a convenience {@link #of(int...)  }
 * <li> and an implementation of lazy (busy cpu friendly) {@link #hashCode() } and {@link #equals(java.lang.Object) }
 * </ul>
 */
public final class SparseBitSet {
    
     /**
      * The key is the word index (value / WORD_SIZE). A key exists only while its word has at
      * least one set bit, and isEmpty, nextSetBit and equals rely on this.
      */
     private final Map<Integer, BitSet> sparseStore = new HashMap<Integer, BitSet>();
     private final NavigableSet<Integer> sortedKeys = new TreeSet<Integer>();
     /**
      * Values are split into words of this many bits, e.g. 5000 lies in word 2 at bit 906 (5000 -
      * 2 * 2047).
      */
     static final int WORD_SIZE = 2047;
     
     /**
      * Every mutator keeps this in step, so cardinality() needs no scan; values() sizes its array
      * from it.
      */
     private int cardinality = 0;
     
     /**
      * Convenience method for setting several bits 'at once' without having to
      * create an instance yourself
      */
     public static final SparseBitSet of(final int... setBits) {
          SparseBitSet s = new SparseBitSet();
          for (int i : setBits) {
               s.set(i);
          }
          return s;
     }
     
     /**
      * Each word of the copy is a new BitSet filled by or, so the two sets share no word.
      */
     public SparseBitSet(final SparseBitSet toCopy){
          this.or(toCopy);
     }
     
     public SparseBitSet(){}

     @Override
     public int hashCode() {
          int prime = 31;
          if (sortedKeys.isEmpty()) {
               return 0;
          }
          Integer first = sortedKeys.first();
          int retval = prime * first.hashCode();
          retval = retval * prime + sparseStore.get(first).hashCode();
          return retval;
     }

     @Override
     public boolean equals(Object obj) {
          if (this == obj) {
               return true;
          }
          if (obj == null) {
               return false;
          }
          if (getClass() != obj.getClass()) {
               return false;
          }
          SparseBitSet other = (SparseBitSet) obj;
          if (this.cardinality() != other.cardinality()) {
               return false;
          }
          // Comparing the key set and the map as a whole matches set equality only because empty
          // words are never stored.
          if (!Null.equals(sortedKeys, other.sortedKeys)) {
               return false;
          }
          return Null.equals(sparseStore, other.sparseStore);
     }

     private static int getValueOf(int index, int bit) {
          return index * WORD_SIZE + bit;
     }

     private static int getWordIndexOf(int value) {
          return ((int) (value / WORD_SIZE));
     }

     private static int getIndexInWordOf(int value) {
          return value % WORD_SIZE;
     }

     /**
      * like BitSet#set(int), but for SparseBitSet
      */
     public void set(int i) {
          if (i < 0) {
               throw new IndexOutOfBoundsException("index<0: " + i);
          }
          // e.g. set(5000) creates word 2 if needed and counts the bit only if it was not already
          // set, so repeated calls leave cardinality unchanged.
          Integer index = getWordIndexOf(i);
          BitSet bs = sparseStore.get(index);
          if (bs == null) {
               bs = new BitSet();
               sparseStore.put(index, bs);
               sortedKeys.add(index);
          }
          final int bit = getIndexInWordOf(i);
          if (!bs.get(bit)) {
               bs.set(bit);
               cardinality++;
          }
          this.checkInvariants();
     }
     
     /**
      * like BitSet#clear(int), but for SparseBitSet
      */
     public void clear(int i) {
          if (i < 0) {
               throw new IndexOutOfBoundsException("index<0: " + i);
          }
          Integer index = getWordIndexOf(i);
          BitSet bs = sparseStore.get(index);
          if (bs != null) {
               final int bit = getIndexInWordOf(i);
               if (bs.get(bit)) {
                    bs.clear(bit);
                    cardinality--;
               }
               // The emptied word is dropped to keep the rule that no stored word is empty.
               if (bs.isEmpty()) {
                    this.removeWithoutUpdatingCardinality(index);
               }
          }
          this.checkInvariants();
     }
     
     /**
      * like BitSet#get(int), but for SparseBitSet
      */
     public boolean isSet(int i) {
          if (i < 0) {
               throw new IndexOutOfBoundsException("index<0: " + i);
          }
          Integer index = getWordIndexOf(i);
          BitSet bs = sparseStore.get(index);
          if (bs != null) {
               final int value = getIndexInWordOf(i);
               return bs.get(value);
          }
          return false;
     }

     private void checkInvariants() {
          // the key is the word index into the bit set (eg, 5)
          // and the value is the actual set bits of that word.
          assert sortedKeys.size() == sparseStore.size();
          assert cardinality >= 0;
     }

     /**
      * Whether every bit set in s2 is also set in s1
      */
     private static boolean containsAll(BitSet s1, BitSet s2) {
          for (int i = s2.nextSetBit(0); i >= 0; i = s2.nextSetBit(i + 1)) {
               if (!s1.get(i)) {
                    return false;
               }
          }
          return true;
     }

     /**
      * Whether every bit set in other is also set in this set
      */
     public boolean containsAll(SparseBitSet other) {
          // An empty other is contained in any set. Otherwise each of its words must exist here,
          // so the lookup below never returns null.
          if (!other.isEmpty()) {
               if (!sortedKeys.containsAll(other.sortedKeys)) {
                    return false;
               }
               for (Map.Entry<Integer, BitSet> kv : other.sparseStore.entrySet()) {
                    if (!containsAll(sparseStore.get(kv.getKey()), kv.getValue())) {
                         return false;
                    }
               }
          }
          return true;
     }

     /**
      * this set becomes the union of this and other. Equivalent to BitSet#or
      */
     public void or(SparseBitSet other) {
          for (Map.Entry<Integer, BitSet> ib : other.sparseStore.entrySet()) {
               final Integer i = ib.getKey();
               final BitSet otherBS = ib.getValue();

               BitSet bs = sparseStore.get(i);
               if (bs == null) {
                    bs = new BitSet();
                    this.setWordWithoutUpdatingCardinality(i, bs);
               }

               // do this, so we do not have to recalculate by brute force
               cardinality -= bs.cardinality();

               bs.or(otherBS);

               cardinality += bs.cardinality();
          }
          this.checkInvariants();
     }

     // convenience method - does not set cardinality,
     // so users must be aware that they should do
     // that themselves!
     private void setWordWithoutUpdatingCardinality(final Integer key, final BitSet word) {
          this.sparseStore.put(key, word);
          this.sortedKeys.add(key);
     }

     /**
      * this set becomes the intersection of this and other. Equivalent to BitSet#and
      */
     public void and(SparseBitSet other) {
          if (this.isEmpty()) {
               return;
          }
          if (other.isEmpty()) {
               this.clearAll();
               return;
          }
          // The count is rebuilt from the surviving words. Words with no counterpart in other, or
          // that become empty, are removed after the loop, so the map is not changed while it is
          // iterated.
          this.cardinality = 0;
          Set<Integer> toClear = new HashSet<Integer>();
          for (Map.Entry<Integer, BitSet> kv : sparseStore.entrySet()) {
               Integer k = kv.getKey();
               BitSet v = kv.getValue();
               BitSet otherBitSet = other.sparseStore.get(k);
               if (otherBitSet != null) {
                    v.and(otherBitSet);
                    if (v.isEmpty()) {
                         // cannot remove here, we are iterating!
                         toClear.add(k);
                    } else {
                         cardinality += v.cardinality();
                    }
               } else {
                    toClear.add(k);
               }
          }
          for (Integer k : toClear) {
               this.removeWithoutUpdatingCardinality(k);
          }
          this.checkInvariants();
     }

     /**
      * returns the total number of set bits. Same as BitSet#cardinality, only faster. The
      * set-mutation operations are slightly more expensive than for BitSet, but cardinality is cheap to read.
      */
     public int cardinality() {
          return cardinality;
     }

     /**
      * returns all set bits (4, 7, etc) in ascending order. See also nextSetBit
      */
     public int[] values() {
          final int[] values = new int[this.cardinality()];
          int i = 0;
          for (Integer key : sortedKeys) {
               BitSet bs = sparseStore.get(key);
               for (int local = bs.nextSetBit(0); local >= 0; local = bs.nextSetBit(local + 1)) {
                    final int value = getValueOf(key, local);
                    values[i++] = value;
               }
          }
          return values;
     }

     public boolean isEmpty() {
          return sparseStore.isEmpty();
     }

     /**
      * like BitSet#clear(), but for SparseBitSet
      */
     public void clearAll() {
          this.sparseStore.clear();
          this.sortedKeys.clear();
          this.cardinality = 0;
          this.checkInvariants();
     }

     /**
      * this set becomes the difference between this and other
      * (this \ other, or this - other, or this \ intersection(this, other). Equivalent to BitSet#andNot
      */
     public void andNot(SparseBitSet other) {
          Set<Integer> toRemove = new HashSet<Integer>();
          for (Map.Entry<Integer, BitSet> kv : other.sparseStore.entrySet()) {
               Integer key = kv.getKey();
               BitSet otherBitset = kv.getValue();
               BitSet bitset = this.sparseStore.get(key);
               if (bitset != null) {
                    // Uses the same subtract-then-add recount as or. Words of other that are
                    // absent here change nothing.
                    this.cardinality -= bitset.cardinality();
                    bitset.andNot(otherBitset);
                    if (bitset.isEmpty()) {
                         toRemove.add(key);
                    }
                    this.cardinality += bitset.cardinality();
               }
          }
          for (Integer key : toRemove) {
               this.removeWithoutUpdatingCardinality(key);
          }
          this.checkInvariants();
     }

     /**
      * like BitSet#nextSetBit(int), returns the next set bit at or after fromIndex, or -1
      */
     public int nextSetBit(int fromIndex) {
          if (fromIndex < 0) {
               throw new IndexOutOfBoundsException("index< 0: " + fromIndex);
          }
          if (this.isEmpty()) {
               return -1;
          }
          Integer word = sortedKeys.ceiling(getWordIndexOf(fromIndex));
          if (word == null) {
               return -1;
          }
          BitSet bs = sparseStore.get(word);
          // a later word than the one holding fromIndex is searched from its start
          final int from = word == getWordIndexOf(fromIndex) ? getIndexInWordOf(fromIndex) : 0;
          int next = bs.nextSetBit(from);
          if (next != -1) {
               return getValueOf(word, next);
          }
          // Any later stored word has at least one set bit, so nextSetBit(0) on it cannot return
          // -1.
          Integer nextWord = sortedKeys.ceiling(word + 1);
          if (nextWord == null) {
               return -1;
          }
          int nextSetBitInNextWord = sparseStore.get(nextWord).nextSetBit(0);
          return getValueOf(nextWord, nextSetBitInNextWord);
     }

     /**
      * converts the set bits to a space-delimited string in brackets
      */
     @Override
     public String toString() {
          // e.g. {2, 999999} prints as "[2 999999]" and an empty set as "[]".
          StringBuilder sb = new StringBuilder("[");
          for (int i = this.nextSetBit(0); i >= 0; i = this.nextSetBit(i + 1)) {
               sb.append(i);
               sb.append(" ");
          }
          if (sb.length() > 1) {
               sb.deleteCharAt(sb.length() - 1);
          }
          sb.append("]");
          return sb.toString();
     }

     // convenience method - note that it *does*
     // not change cardinality
     private void removeWithoutUpdatingCardinality(Integer key) {
          sortedKeys.remove(key);
          sparseStore.remove(key);
     }     
}
