/*
 * The default protein sequence. writeReplace copies every sequence field into a
 * ProteinSequenceValue, and restoreState reads them back. restoreState then parses any locus line
 * into name, topology, division and date, and upper-cases the symbols of objects created before
 * version 200. A separate readObject hook remaps the symbol bytes in place whenever the object is
 * read through default Java serialization.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

/**
 * The default implementation of a ProteinSequence. 
 */
public class SimpleProteinSequence extends AbstractSequence implements Replaceable, ProteinSequence{
  public static final long serialVersionUID = 4234716250123452097l;
  public String getAlphabetType(){
    return AlphabetTools.PROTEINTYPE;
  }

  public Alphabet getAlphabet(){
    return AlphabetTools.getProteinAlphabet();
  }

  
  public Object writeReplace() throws ObjectStreamException{
    ProteinSequenceValue v = new ProteinSequenceValue();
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
  }

  public void restoreState(Object o){
    ProteinSequenceValue v = (ProteinSequenceValue) o;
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
    // Same token layout as the nucleotide version, but no molecule_type annotation is taken. The
    // name comes from token 1, and topology, division and date from the last three tokens.
    if(locusLine != null){
      String[] tmp = locusLine.split("\\s+");
      getObjectHolder().setName(tmp[1]);
      int mlength = tmp.length;
      isLinear = tmp[mlength-3].equalsIgnoreCase("linear");
      gbDivision = tmp[mlength-2];
      modificationDate = tmp[mlength-1];
    }
    // Cleared so the parsed fields, not the raw line, are what a later writeReplace stores.
    locusLine = null;
    try {
      // Objects created before version 200 get upper-case symbols plus a history entry. save()
      // runs only if something changed, and persistence failures are swallowed so the restore
      // itself still succeeds.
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

  
  /**
   * Runs after defaultReadObject has filled symbols, then replaces each byte with the table entry
   * at that byte's index, in place. A byte that is negative or beyond the table's last index
   * throws ArrayIndexOutOfBoundsException and aborts deserialization.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
    in.defaultReadObject();
    byte[] changeMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    for (int i = 0; i < symbols.length; ++i) {
      symbols[i] = changeMap[symbols[i]];
    }
  }

  public Sequence getSubsequence(Region r) {
    return null;
  }
    
   
  public String getClassKey(){
    // A fixed key, shared by every instance regardless of content.
    return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.sequence.ProteinSequence";
  }
  
}
