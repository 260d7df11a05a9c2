/*
 * Describes one alignment between a query sequence and a structure chain: the accession, the
 * chain, the two aligned segments and where each starts, plus scores and a description. Only the
 * six alignment fields are serialized. writeReplace copies them into a PdbMatchValue and
 * restoreState copies them back, so after restore the scores and coverage read 0.0 and the
 * description reads null. Matches order by accession alone.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class PdbMatch implements Replaceable, Comparable<PdbMatch> {

  private static final long serialVersionUID = 1L;
  //Fields that are serialized
  private String accession;
  private String chain;
  private String querySegment;
  private String hitSegment;
  private int querySegmentStart;
  private int hitSegmentStart;

  //The following fields are transient and not serialized
  private transient double eValue;
  private transient double hitIdentity;
  private transient double coverage;
  private transient double templateQuality;
  private transient String description;

  public PdbMatch() {
	//Replaceable
  }

  /**
   * Sets only the serialized fields; the transient scores stay at 0.0 and the description at null,
   * just as after a restore.
   */
  public PdbMatch(String accession, String chain, String querySegment, String hitSegment, int querySegmentStart,
                  int hitSegmentStart) {
	this.accession = accession;
	this.chain = chain;
	this.querySegment = querySegment;
	this.hitSegment = hitSegment;
	this.querySegmentStart = querySegmentStart;
	this.hitSegmentStart = hitSegmentStart;
  }

  public PdbMatch(String accession, String chain, String querySegment, String hitSegment, int querySegmentStart,
                  int hitSegmentStart, String description, double hitIdentity, double eValue,
                  double templateQuality, double coverage) {
	// Delegates the six alignment fields to the shorter constructor, so both paths set them the
	// same way.
	this(accession, chain, querySegment, hitSegment, querySegmentStart, hitSegmentStart);
	this.description = description;
	this.hitIdentity = hitIdentity;
	this.eValue = eValue;
	this.templateQuality = templateQuality;
	this.coverage = coverage;
  }

  public String getAccession() {
	return accession;
  }

  public String getChain() {
	return chain;
  }

  public String getQuerySegment() {
	return querySegment;
  }

  public String getHitSegment() {
	return hitSegment;
  }

  public int getQuerySegmentStart() {
	return querySegmentStart;
  }

  public int getHitSegmentStart() {
	return hitSegmentStart;
  }

  public double getHitIdentity() {
    return hitIdentity;
  }

  public double getEvalue() {
    return eValue;
  }

  public String getDescription() {
    return description;
  }

  public double getTemplateQuality() {
    return templateQuality;
  }

  public double getCoverage() {
    return coverage;
  }

  @Override
  public String toString() {
	StringBuilder sb = new StringBuilder();
	// Uses the platform line separator, so the text differs between systems; the report includes
	// the transient values, which read 0.0 and null on a restored match.
	String crlf = System.lineSeparator();
	sb.append("Accession: "+accession+crlf);
	sb.append("Chain: "+chain+crlf);
	sb.append("Query segment: "+querySegment+crlf);
	sb.append("Hit segment: "+hitSegment+crlf);
	sb.append("Query segment start: "+querySegmentStart+crlf);
	sb.append("Hit segment start: "+hitSegmentStart+crlf);
	sb.append("Hit identity: "+hitIdentity+crlf);
	sb.append("E-value: "+eValue+crlf);
	sb.append("Description: "+description+crlf);
	sb.append("Template quality: "+templateQuality+crlf);
	sb.append("Coverage: "+coverage + crlf);
	return sb.toString();
  }

  @Override
  public int compareTo(PdbMatch o) {
	// Plain String order on accession, so two matches with the same accession but different chains
	// compare as equal.
	return accession.compareTo(o.getAccession());
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
	// The cast requires state to be a PdbMatchValue; anything else throws ClassCastException.
	PdbMatchValue value = (PdbMatchValue)state;
	accession = value.accession;
	chain = value.chain;
	querySegment = value.querySegment;
	hitSegment = value.hitSegment;
	querySegmentStart = value.querySegmentStart;
	hitSegmentStart = value.hitSegmentStart;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	// The five transient fields have no slot in PdbMatchValue and are dropped here.
	PdbMatchValue p = new PdbMatchValue();
	p.accession = accession;
    p.chain = chain;
    p.querySegment = querySegment;
    p.hitSegment = hitSegment;
    p.querySegmentStart = querySegmentStart;
    p.hitSegmentStart = hitSegmentStart;
	return p;
  }

}
