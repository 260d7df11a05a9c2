/*
 * Holds the bibliographic fields of one citation as nullable strings plus an untyped author list,
 * with plain getters and setters. For serialization, writeReplace copies each field into a
 * CitationValue and restoreState copies them back, so both methods must be kept in step when a
 * field is added. toString and getAuthorsString build text from the fields, using labels from a
 * string table decoded once when the class loads.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.old;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.CitationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;

public class Citation implements Replaceable {
  
  /**
   * Raw list; getAuthorsString concatenates its elements, so each one contributes its toString
   * form.
   */
  private ArrayList authors;
  private String name;
  private String journal;
  private String issue;
  private String volume;
  private String firstPage;
  private String lastPage;
  private String year;
  private String pubMedId;
 
  public ArrayList getAuthors() {
    return this.authors;
  }

  /**
   * Puts citationStrings[0] between neighbouring authors but not after the last, so authors a, b,
   * c give a, separator, b, separator, c; a null list returns an empty string.
   */
  public String getAuthorsString() {
    String auts = ""; //$NON-NLS-1$
    if (this.authors != null) {
      for(Iterator iter = this.authors.iterator(); iter.hasNext(); ) {
        auts+=iter.next();
        if (iter.hasNext()) {
          auts += citationStrings[0];
        }
      }
    }
    return auts;
  }
  
  public void setAuthors(ArrayList a) {
    this.authors = a;
  }
  
  public String getFirstPage() {
    return this.firstPage;
  }
  
  public void setFirstPage(String str) {
    this.firstPage = str;
  }
  
  public String getIssue() {
    return this.issue;
  }
  
  public void setIssue(String str) {
    this.issue = str;
  }
  
  public String getJournal() {
    return this.journal;
  }

  public void setJournal(String str) {
    this.journal = str;
  }
  
  public String getLastPage() {
    return this.lastPage;
  }
  
  public void setLastPage(String str) {
    this.lastPage = str;
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String str) {
    this.name = str;
  }

  public String getPubMedId() {
    return this.pubMedId;
  }
  
  public void setPubMedId(String str) {
    this.pubMedId = str;
  }
  
  public String getVolume() {
    return this.volume;
  }
  
  public void setVolume(String str) {
    this.volume = str;
  }
 
  public String getYear() {
    return this.year;
  }
  
  public void setYear(String str) {
    this.year = str;
  }
  
  /**
   * The author list is handed over by reference, so the value object and this citation share the
   * same list.
   */
  public Object writeReplace() throws ObjectStreamException {
    CitationValue v = new CitationValue();
    v.authors = authors;
    v.name = this.name;
    v.journal = this.journal;
    v.issue = this.issue;
    v.volume = this.volume;
    v.firstPage = this.firstPage;
    v.lastPage = this.lastPage;
    v.year = this.year;
    v.pubMedId = this.pubMedId;
    
    return v;
  }
  
  public void restoreState(Object state) throws ObjectStreamException {
    // Throws ClassCastException if the state is not a CitationValue.
    CitationValue v = (CitationValue)state;
    this.authors = v.authors;
    this.name = v.name;
    this.journal = v.journal;
    this.issue = v.issue;
    this.volume = v.volume;
    this.firstPage = v.firstPage;
    this.lastPage = v.lastPage;
    this.year = v.year;
    this.pubMedId = v.pubMedId;
  }

  @Override
  public String toString() {
    // Name and journal are always appended, so a null one prints as "null"; issue and volume are
    // added only when non-null, and the page range only when both pages are set.
    StringBuffer buf = new StringBuffer();
    buf.append(citationStrings[2] + this.name + citationStrings[5]);
    buf.append(citationStrings[1] + this.journal);
    if (this.issue != null) {
      buf.append(citationStrings[0] + this.issue);
    }
    if (this.volume != null) {
      buf.append(citationStrings[4] + this.volume);
    }
    if (this.firstPage != null && this.lastPage != null) {
      buf.append(citationStrings[3] + this.firstPage + "" + this.lastPage);
    }
    buf.append("\n");
    return buf.toString();
  }
  
  /**
   * Filled during class initialization, so every label is decoded once before any instance method
   * reads it.
   */
  private static final String[] citationStrings = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Decodes a string stored XOR-encoded with a five-character repeating key
   */
  private static String decode(String encoded) {
    // Each character is XORed with a key picked by its index modulo 5, so index 7 uses the key for
    // case 2, which is 19; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 105;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 19;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 126;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
