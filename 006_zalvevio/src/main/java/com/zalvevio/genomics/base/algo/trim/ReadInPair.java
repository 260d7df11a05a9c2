/*
 * Marks a read as unpaired, or as the first or second read of a pair.
 */
package com.zalvevio.genomics.base.algo.trim;

public enum ReadInPair {
   SINGLE,
   FIRST_IN_PAIR,
   SECOND_IN_PAIR
}
