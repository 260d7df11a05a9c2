/*
 * Read-level view of one aligned position. It gives the symbol in forward and read orientation, up
 * to two alternative symbols, and the quality. It also gives the read's position, length, symbols
 * and qualities, the segment bounds, strand, pairing and conflict flags, and alignment coordinates
 * with unaligned-end markers.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

public interface PositionInfo {

  byte getForwardSymbol();

  byte getSymbol();

  void setAlternativeSymbol12(byte symbol);

  byte getAlternativeSymbol1();

  void setAlternativeSymbol2(byte symbol);

  byte getAlternativeSymbol2();

  int getQuality();

  int getReadPosition();

  int getReadLength();

  int getSegmentPosition();

  int getSegmentStart();

  int getSegmentEnd();

  byte[] getReadSymbols();

  byte[] getQualities();

  boolean isReverse();

  boolean isPaired();

  boolean isFromBrokenPair();

  boolean isFirstSegment();

  boolean isLastSegment();

  boolean isFromNonSpecificMatch();

  boolean isDelete();

  byte getReadOrientedSymbol(byte symbol);

  boolean isConflict();


  int getRemainingAlignmentsAtPosition();

  boolean isUnalignedEndBeforePosition();

  boolean isUnalignedEndAfterPosition();

  boolean hasUnalignedStart();

  boolean hasUnalignedEnd();

  int getAlignmentStartPosition();

  int getAlignmentEndPosition();

  int getAlignmentPosition();

  int getReadOrientedPosition();

}
