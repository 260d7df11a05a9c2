package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.dbxref.DbQualifierKeyValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The set of known db_xref qualifiers to recognize.
 *
 * This class is designed to be immutable and thread-safe.
 */
public enum DbQualifierKey implements Replaceable {

  // these are the annotation keys for db references
  DB_XREF_ANNOTATION_KEY("db_xref", (byte) 0),
  GENE_ID_ANNOTATION_KEY("gene_id", (byte) 1),
  TRANSCRIPT_ID_ANNOTATION_KEY("transcript_id", (byte) 2),
  EXON_ID_ANNOTATION_KEY("exon_id", (byte) 3),
  PROTEIN_ID_ANNOTATION_KEY("protein_id", (byte) 4),
  GO_TERMS_ANNOTATION_KEY("GO-terms", (byte) 5);


  /**
   * The annotation key.
   */
  private final java.lang.String key;
  /**
   * writeReplace writes this byte in place of the constant, and fromByte maps it back. Values must
   * stay unique and unchanged once data has been stored.
   */
  private final byte serializationValue;

  /**
   * Filled by the static block at the end. An enum constructor may not touch static fields like
   * this one, so the map cannot be filled per constant.
   */
  private static Map<java.lang.String, DbQualifierKey> stringAsKey = new HashMap<>();


  /**
   * Constructor.
   *
   * @param key a String
   * @param serializationValue for serialization purposes, a key can also be represented by a single byte.
   */
  DbQualifierKey(java.lang.String key, byte serializationValue) {
    this.key = key;
    this.serializationValue = serializationValue;
  }


  /**
   * The annotation key.
   *
   * @return a String.
   */
  public java.lang.String   getStringKey() {
    return this.key;
  }

  public static List<java.lang.String> getAllStringKeys() {
    List<java.lang.String> allKeys = Arrays.asList(values()).stream().map(k -> k.getStringKey()).collect(Collectors.toList());
    return allKeys;
  }

  public static List<DbQualifierKey> getAllKeys() {
    List<DbQualifierKey> allKeys = Arrays.asList(values());
    return allKeys;
  }

  /**
   * Get the DbQualifierKey corresponding to the annotation key.
   *
   * @param string an annotation key object
   * @return an Optional&lt;DbQualifierKey&gt;, empty if the key is unrecognized
   */
  public static Optional<DbQualifierKey> fromAnnotationKey(Object string) {
    // Accepts any Object. A non-String, null or unknown key gives empty. Lookup is case-sensitive,
    // so "go-terms" does not match "GO-terms".
    return Optional.ofNullable(stringAsKey.get(string));
  }


  private static DbQualifierKey fromByte(byte b) {
    // A byte matching no constant makes get() throw NoSuchElementException rather than return
    // null.
    return Arrays.asList(values()).stream().filter((DbQualifierKey k) -> k.serializationValue == b).findFirst().get();
  }

  public final static Replacer<?> REPLACER = new AbstractReplacer<DbQualifierKeyValue>(DbQualifierKey.class, DbQualifierKeyValue.class) {
        @Override
        public Replaceable getReplacementFor(DbQualifierKeyValue replacer) {
          return DbQualifierKey.fromByte(replacer.serializationValue);
        }
      };

  @Override
  public Object writeReplace() throws ObjectStreamException {
    DbQualifierKeyValue replacer = new DbQualifierKeyValue();
    // Only the byte is stored, not the string key, so renaming a key keeps old data readable.
    replacer.serializationValue = serializationValue;
    return replacer;
  }

  /**
   * Not supported.
   */
  @Override
  public void restoreState(Object arg0) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  /**
   * Static initializer.
   */
  static {
    // Runs after every constant exists, so all keys are mapped. If two constants shared a string
    // key, the later one would win.
    for (DbQualifierKey k : Arrays.asList(values())) {
      stringAsKey.put(k.key, k);
    }
  }
}
