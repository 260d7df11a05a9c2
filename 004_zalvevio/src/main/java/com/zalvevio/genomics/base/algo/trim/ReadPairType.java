/*
 * Labels a read as unpaired, or as the first or second mate of a pair.
 */
package com.zalvevio.genomics.base.algo.trim;

public enum ReadPairType {
    SINGLE, 
    FIRST_IN_PAIR,
    SECOND_IN_PAIR;
}
