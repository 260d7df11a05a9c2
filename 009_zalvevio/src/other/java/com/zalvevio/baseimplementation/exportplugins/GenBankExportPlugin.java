/*
 * Exports protein or nucleotide sequences, and lists of them, as one sequence text file. canExport
 * accepts a selection only when every type belongs to the same family as the first one. doExport
 * expands the selected objects through a DeepObjectList, casts each item it yields to Sequence and
 * passes it to SwissProtParser.writeSequence, then closes the stream. The name and class key are
 * read from a helper string table that is built when that class is loaded.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.baseimplementation.importplugins.SwissProtParser;
import com.zalvevio.baseimplementation.importplugins.GenBankFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class GenBankExportPlugin extends ExportPlugin {
  @Override
  public boolean canExport(final Class<?>[] types) {
    // Rejecting null or empty input here is what makes the types[0] lookups below safe.
    if (types == null || types.length < 1) return false;
    final boolean protein = ProteinSequence.class.isAssignableFrom(types[0]) ||
      ProteinSequenceList.class.isAssignableFrom(types[0]);
    final boolean nucl = NucleotideSequence.class.isAssignableFrom(types[0]) ||
      NucleotideSequenceList.class.isAssignableFrom(types[0]);
    if (!nucl && !protein) return false;
    for (int i = 1; i < types.length; i++) {
      final Class<?> type = types[i];

      // Mixing proteins and nucleotides is refused, but mixing single sequences with lists of the
      // same family is allowed.
      if (protein) {
        if ( ! ProteinSequence.class.isAssignableFrom(type) &&
          !ProteinSequenceList.class.isAssignableFrom(type))
          return false;
      } else {
        if ( ! NucleotideSequence.class.isAssignableFrom(type) &&
          !NucleotideSequenceList.class.isAssignableFrom(type))
          return false;
      }
    }
    return true;
  }

  public ClcFileFilter createFileFilter() {
    return new GenBankFileFilter();
  }

  @Override
  public boolean doExport(final ClcObject[] objects,
    final BufferedOutputStream os,
    final Map<String, Object> properties,
    final Activity activity)
    throws IOException, PersistenceException {
    if (objects == null) {
      return false;
    }
    final DeepObjectList all = new DeepObjectList(false);
    for (ClcObject object: objects) {
      all.addObject(object);
    }
    final Iterator<?> iterator = all.iterator();
    while (iterator.hasNext()) {
      // Every item the deep list yields must be a Sequence, otherwise this cast throws
      // ClassCastException.
      final Sequence seq = (Sequence) iterator.next();
      SwissProtParser.writeSequence(seq, new BufferedOutputStream(os));
    }
    // This closes the caller's stream, so nothing can be written to it after the export.
    os.close();
    return true;
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return _SwissProtExportPlugin_getName_strings.STRINGS[0];
  }

  @Override
  public String getClassKey() {
    return _SwissProtExportPlugin_getName_strings.STRINGS[1];
  }
}

class _SwissProtExportPlugin_getName_strings {
  /**
   * Index 0 holds the name and index 1 the class key, as used by getName and getClassKey.
   */
  static final String[] STRINGS = (new String[]{
    decode(""),
    decode("")});

  // XOR-decodes an obfuscated string literal
  static String decode(final String string) {
    final char[] chars = string.toCharArray();
    for (int i = 0, n = chars.length; i < n; i++) {
      // The key repeats every five characters, so index 7 uses key entry 2 (value 29).
      chars[i] = (char) (chars[i] ^ new int[]{58, 93, 41, 10, 120}[i % 5]);
    }

    return (new String(chars)).intern();
  }
}
