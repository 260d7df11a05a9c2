/*
 * Byte-packed form of an InteractingMoleculesPdbMatch, holding its match, gene, sequence, e-value,
 * descriptive strings, variant, molecule name and identifiers. pack and unpack walk the ten fields
 * in one fixed order, which is the stream layout. A new field has to be added to both methods at
 * the same position.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;

public class InteractingMoleculesPdbMatchValue extends AbstractValue implements BytePackable {

  private static final long serialVersionUID = 1L;

  public Object pdbMatch;
  public String geneName;
  public String sequence;
  public double eValue;
  public String description;
  public String organism;
  public String hetId;
  public Object aminoAcidVariant;
  public String moleculeName;
  public String drugBankIds;

  @Override
  public void pack(BytePackingOutputStream os) throws IOException {
	os.packObject(pdbMatch, false);
	os.packSharedString(geneName);
	os.packSharedString(sequence);
	// The double sits between strings, so unpack must call unpackDouble at exactly this point to
	// stay aligned.
	os.packDouble(eValue);
	os.packSharedString(description);
	os.packSharedString(organism);
	os.packSharedString(hetId);
	os.packObject(aminoAcidVariant, false);
	// Only the last two strings use the unshared writer; the readers in unpack follow the same
	// split.
	os.packUnsharedString(moleculeName);
	os.packUnsharedString(drugBankIds);
  }

  @Override
  public void unpack(BytePackingInputStream is) throws IOException, ClassNotFoundException {
	pdbMatch = is.unpackObject();
	geneName = is.unpackSharedString();
	sequence = is.unpackSharedString();
	eValue = is.unpackDouble();
	description = is.unpackSharedString();
	organism = is.unpackSharedString();
	hetId = is.unpackSharedString();
	aminoAcidVariant = is.unpackObject();
	moleculeName = is.unpackUnsharedString();
	drugBankIds = is.unpackUnsharedString();
  }

}
