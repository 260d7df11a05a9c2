package com.zalvevio.api.genomics.base.algo.assembly.io;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;

import java.util.Set;

/**
 * Read access to CAS content: matches by a long sequence number, references by an int reference
 * number.
 */
public interface CasData
extends CasMetaData
{
  /**
   * Represent a CAS reference.
   */
  public interface CasReference
  {
    public int getReferenceLength();
    public int getReferenceNumber();
    public Set<CasBuilder.ReferenceFlags> getFlags();
  }

  /**
   * Represent a CAS read.
   */
  public interface CasMatch extends MatchDescriptor
  {
    public int getReferenceNumber();
    public Set<CasBuilder.MatchFlags> getFlags();
    public byte getQuality();
    public int getAlignmentNumber();
    public int getAlignmentCount();
  }

  /**
   * For the given sequence number, return the associated match.
   * @param seqno the sequence number
   * @return the match
   */
  public CasMatch getMatch(long seqno);

  /**
   * Return a reference.
   *
   * @param referenceNumber the reference number
   *
   * @return a reference
   */
  public CasReference getReference(int referenceNumber);
}
