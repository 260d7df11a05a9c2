/*
 * Represents either a DNA or an RNA sequence, chosen by the sequenceType string, which drives the
 * alphabet, the class key and the value type used for serialization. writeReplace copies every
 * sequence field into a DNASequenceValue or an RNASequenceValue. restoreState reads the same
 * fields back, then parses any stored locus line into name, topology, division and modification
 * date. It then upper-cases the symbols of objects created before version 200. restoreState
 * branches on sequenceType, so that field must already hold a valid type before it runs.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;

import java.io.ObjectStreamException;

/**
 * A default implementation of an Nucleotide Sequence
 */
public class SimpleNucleotideSequence extends AbstractSequence implements NucleotideSequence, Replaceable{

  static final long serialVersionUID = 5741465688098200798L;
  /**
   * Expected to equal DNATYPE or RNATYPE. Any other value makes the type, alphabet, writeReplace
   * and restoreState methods throw IllegalStateException, and null makes them throw
   * NullPointerException from equals.
   */
  private String sequenceType; 
  
  public String getAlphabetType(){
    if(sequenceType.equals(AlphabetTools.DNATYPE)){
      return AlphabetTools.DNATYPE;
    }else if(sequenceType.equals(AlphabetTools.RNATYPE)){
      return AlphabetTools.RNATYPE;
    }else{
      throw new IllegalStateException("Unknown sequence type: " + sequenceType);
    }
  }
  
  public Alphabet getAlphabet() {
    if(sequenceType.equals(AlphabetTools.DNATYPE)){
      return AlphabetTools.getDnaAlphabet();
    }else if(sequenceType.equals(AlphabetTools.RNATYPE)){
      return AlphabetTools.getRnaAlphabet();
    }else{
      throw new IllegalStateException("Unknown sequence type: " + sequenceType);
    }
  }
  
  public String getNucleotideType() {
    return sequenceType;
  }

  public Sequence getSubsequence(Region r) {
    return null;
  }

  public Object writeReplace() throws ObjectStreamException {
    if(sequenceType.equals(AlphabetTools.DNATYPE)){
      DNASequenceValue v = new DNASequenceValue();
      super.writeReplaceClcObject(v);
      v.modificationDate = modificationDate;
      v.references = references;
      v.version = version;
      v.source = source;
      v.keywords = keywords;
      v.comments = comments;
      v.accession = accession;
      v.dbSource = dbSource;
      v.gbDivision = gbDivision;
      v.locusLine = locusLine;
      v.symbols = symbols;
      v.features = features;
      v.isLinear = isLinear;
      return v;
    }else if(sequenceType.equals(AlphabetTools.RNATYPE)){
      RNASequenceValue v = new RNASequenceValue();
      super.writeReplaceClcObject(v);
      v.modificationDate = modificationDate;
      v.references = references;
      v.version = version;
      v.source = source;
      v.keywords = keywords;
      v.comments = comments;
      v.accession = accession;
      v.dbSource = dbSource;
      v.gbDivision = gbDivision;
      v.locusLine = locusLine;
      v.symbols = symbols;
      v.features = features;
      v.isLinear = isLinear;
      return v;
    }else{
      throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
    }
  }

  public void restoreState(Object o) {
    if(sequenceType.equals(AlphabetTools.DNATYPE)){
      DNASequenceValue v = (DNASequenceValue) o;
      super.restoreStateClcObject(v);
      modificationDate = v.modificationDate;
      references = v.references;
      version = (Version) v.version;
      source = (Source) v.source;
      keywords = (Keywords) v.keywords;
      comments = v.comments;
      accession = v.accession;
      dbSource = v.dbSource;
      gbDivision = v.gbDivision;
      locusLine = v.locusLine;
      symbols = v.symbols;
      features = v.features;
      isLinear = v.isLinear;
    }else if(sequenceType.equals(AlphabetTools.RNATYPE)){
      RNASequenceValue v = (RNASequenceValue) o;
      super.restoreStateClcObject(v);
      modificationDate = v.modificationDate;
      references = v.references;
      version = (Version) v.version;
      source = (Source) v.source;
      keywords = (Keywords) v.keywords;
      comments = v.comments;
      accession = v.accession;
      dbSource = v.dbSource;
      gbDivision = v.gbDivision;
      locusLine = v.locusLine;
      symbols = v.symbols;
      features = v.features;
      isLinear = v.isLinear;
    }else{
      throw new IllegalStateException("Not a known sequencetype: " + sequenceType);
    }
    // The locus line is split on runs of whitespace, and token 1 becomes the object name. With
    // eight tokens t0 to t7, t4 is stored as the molecule_type annotation. The last three tokens
    // are always read as topology, division and date, so with eight tokens linear is tested on t5.
    if(locusLine != null){
      String[] tmp = locusLine.split("\\s+");
      getObjectHolder().setName(tmp[1]);
      int mlength = tmp.length;
      if(mlength == 8){
        addAnnotation("molecule_type", tmp[4]); // Append the field to annotations
        // Clears the dirty flag after the annotation is added, so a plain restore does not leave
        // the object marked as changed.
        setDirty(false);
      }
      isLinear = tmp[mlength-3].equalsIgnoreCase("linear");
      gbDivision = tmp[mlength-2];
      modificationDate = tmp[mlength-1];
    }
    // Cleared after parsing, so a later writeReplace stores null here and the parsed fields carry
    // the information instead.
    locusLine = null;
    try {
      // Sequences created before version 200 have their symbols converted to upper case, with a
      // history entry recording the change. save() runs only when toUpperCase reports a change.
      // Persistence failures from either the version lookup or the save are caught and ignored, so
      // restoring still completes.
      if(getCreationVersion() < 200){
        HistoryEntry he = new HistoryEntry("Changing to upper case letters");
        try{
          he.setComment("Due to system changes the symbols in this sequence has been changed to upper case letters");
          if(com.zalvevio.api.base.tools.SequenceTools.toUpperCase(this, he)){
            save();
          }
        }catch(com.zalvevio.api.base.persistence.PersistenceException ee){
        }
      }
    } catch(com.zalvevio.api.base.persistence.PersistenceException e){}	
  }

  public String getClassKey(){
    // The key appends the current sequenceType, so DNA and RNA instances get distinct keys.
    return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.NucleotideSequence." + sequenceType;
  }

}
