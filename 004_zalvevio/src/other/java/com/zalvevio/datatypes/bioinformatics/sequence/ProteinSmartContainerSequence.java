/*
 * Presents an amino-acid sequence on top of AbstractSmartContainerSequence, with the protein
 * alphabet, a fixed linear topology and a size counted in residues. Copies are built by
 * createObjectInner, which fills a new empty-named instance inside a no-undo block. Serialization
 * goes through writeReplace, which emits a lean value object when isLean() holds and a
 * smart-container value object otherwise. restoreState accepts either of those smart-container
 * values, or one of two older protein value kinds, and rebuilds the fields from it.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * An implementation of the SmartContainerSequence for amino acid sequences.
 */
final class ProteinSmartContainerSequence extends AbstractSmartContainerSequence implements ProteinSequence, Replaceable {


  static private final long serialVersionUID = -347620711740686977L;


  public Icon getIcon() {
    return IconLoader.loadIcon("clcobjects/protein_16_n_p.png");
  }

  public String getAlphabetType() {
    return AlphabetTools.PROTEINTYPE;
  }

  public Alphabet getAlphabet() {
    return AlphabetTools.getProteinAlphabet();
  }

  final public String getSizeDescription() {
    // Formats length with the default locale's grouping separator and an "aa" suffix, so a length
    // of 12345 gives "12,345aa" in an English locale.
    return String.format("%,daa", length);
  }

  public String getTypeName() {
    return "Protein Sequence";
  }

  public String getClassKey() {
    return "ProteinSmartContainerSequence";
  }

  public boolean isLinear() {
    // Always reports linear, even though restoreState assigns the inherited isLinear field from
    // the stored value.
    return true;
  }

  /**
   * Topology cannot change for this type, so the argument is ignored.
   */
  public void setLinear(boolean isLinear) {
  }

  /**
   * The copy starts with the holder's name and no symbols, and copySequenceFields fills it in. The
   * field copy and the dirty flag are set between startNoUndoBlock and endNoUndoBlock, so these
   * steps are grouped outside undo history. The end call must follow the start even if more steps
   * are added.
   */
  protected ProteinSmartContainerSequence createObjectInner(boolean includeAnnotations) {
    ProteinSmartContainerSequence p = new ProteinSmartContainerSequence(getObjectHolder().getName(), "");
    p.startNoUndoBlock();
    super.copySequenceFields(p, includeAnnotations);
    p.setDirty(true);
    p.endNoUndoBlock();
    return p;
  }

  ProteinSmartContainerSequence(String name, CharSequence symbols) {
    super(name);
    initSymbols(symbols);
  }

  ProteinSmartContainerSequence(String name, byte[] symbols) {
    super(name);
    initSymbols(symbols);
  }

  ProteinSmartContainerSequence(BasicSequence seq) {
    super(seq);
  }

  ProteinSmartContainerSequence(BasicSequence seq, BasicSequenceContainer container) {
    super(seq, container);
  }

  public ProteinSmartContainerSequence() {
  }

  /**
   * Picks a restore path by the runtime type of the stored value, and throws IllegalStateException
   * for any other type. The two older value kinds share the same metadata steps. Only the plain
   * protein value also loads symbols and features. String fields pass through getIntern.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    if (o instanceof ProteinSequenceValue) {
      ProteinSequenceValue v = (ProteinSequenceValue) o;
      super.restoreStateClcObject(v);
      modificationDate = v.modificationDate;
      references = v.references;
      version = (Version) v.version;
      // Source is kept in fields
      keywords = (Keywords) v.keywords;
      comments = getIntern(v.comments);
      accession = getIntern(v.accession);
      dbSource = getIntern(v.dbSource);
      gbDivision = getIntern(v.gbDivision);
      organism = v.source == null ? null : ((Source) v.source).getOrganism();
      // Keeps the text before the first "(", trimmed, so "Homo sapiens (human)" gives "Homo
      // sapiens". An organism with no parenthesis is kept whole, minus surrounding whitespace.
      latinName = organism == null ? null : organism.split("\\(")[0].trim();
      commonName = organism == null ? null : getCommonName(organism);
      taxonomy = getTaxonomy((Source) v.source, latinName);
      isLinear = v.isLinear;
      initSymbols(v.symbols);
      addFeatures(v.features);
    } else if (o instanceof ProteinCompositeSequenceValue) {
      ProteinCompositeSequenceValue v = (ProteinCompositeSequenceValue) o;
      super.restoreStateClcObject(v);
      modificationDate = v.modificationDate;
      references = v.references;
      version = (Version) v.version;
      // Source is kept in fields
      keywords = (Keywords) v.keywords;
      comments = getIntern(v.comments);
      accession = getIntern(v.accession);
      dbSource = getIntern(v.dbSource);
      gbDivision = getIntern(v.gbDivision);
      organism = v.source == null ? null : ((Source) v.source).getOrganism();
      latinName = organism == null ? null : organism.split("\\(")[0].trim();
      commonName = organism == null ? null : getCommonName(organism);
      taxonomy = getTaxonomy((Source) v.source, latinName);
      isLinear = v.isLinear;
      // The composite value carries no symbol data here, so the sequence is left empty, and no
      // features are added either.
      length = 0;
    } else if (o instanceof ProteinSmartContainerSequenceValue) {
      super.restoreStateSmartContainer((ProteinSmartContainerSequenceValue) o);
    } else {
      throw new IllegalStateException("Not a known sequencetype");
    }
  }

  /**
   * The serialized form depends on isLean(). A lean sequence is written as a compact value encoded
   * against the protein alphabet, and anything else is written as the full smart-container value.
   */
  public Object writeReplace() throws ObjectStreamException {
    if (isLean()) {
      ProteinLeanSequenceValue3 lv = new ProteinLeanSequenceValue3();
      super.writeReplaceLean(lv, AlphabetTools.getProteinAlphabet());
      return lv;
    }
    ProteinSmartContainerSequenceValue sv = new ProteinSmartContainerSequenceValue();
    super.writeReplaceSmartContainer(sv);
    return sv;
  }

}
