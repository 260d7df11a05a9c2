/*
 * Writes one phylogenetic tree as Newick text. canExport and doExport both require exactly one
 * object that is a PhyloTree. The tree is turned into a string by PhyloTools.getNewickString and
 * written through a Writer, which is closed afterwards. The name and class key come from a helper
 * string table.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.NewickFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class NewickExportPlugin extends ExportPlugin {

  @Override
  public boolean canExport(final Class<?>[] types) {
    if (types == null) return false;
    // Only a one-element selection passes: two trees, or a tree together with anything else,
    // return false.
    return (types.length == 1 &&
      PhyloTree.class.isAssignableFrom(types[0]));
  }

  public ClcFileFilter createFileFilter() {
    return new NewickFileFilter();
  }

  @Override
  public boolean doExport(final ClcObject[] objects,
    final BufferedOutputStream os,
    final Map<String, Object> properties,
    final Activity activity)
    throws IOException, PersistenceException {
    // The same checks are repeated here, so a null, wrongly sized or non-tree array returns false
    // before anything is written.
    if (objects == null) return false;
    if (objects.length != 1) return false;
    if (!(objects[0] instanceof PhyloTree)) return false;
    // The OutputStreamWriter uses the platform default charset, because none is given.
    final Writer w = new OutputStreamWriter(os);
    final PhyloTree tree = (PhyloTree) objects[0];
    w.write(PhyloTools.getNewickString(tree));
    // Closing the writer flushes the text and also closes the caller's stream.
    w.close();
    return true;
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    // Here the name is at index 1 and the class key at index 0, the reverse of the other two
    // plugins' tables.
    return _NewickExportPlugin_getName_strings.STRINGS[1];
  }

  @Override
  public String getClassKey() {
    return _NewickExportPlugin_getName_strings.STRINGS[0];
  }
}

class _NewickExportPlugin_getName_strings {
  static final String[] STRINGS = (new String[]{
    decode(""),
    decode("")});

  // XOR-decodes an obfuscated string literal
  static String decode(final String string) {
    final char[] chars = string.toCharArray();
    for (int i = 0, n = chars.length; i < n; i++) {
      // The key repeats every five characters, so index 6 uses key entry 1 (value 71).
      chars[i] = (char) (chars[i] ^ new int[]{118, 71, 99, 70, 35}[i % 5]);
    }

    return (new String(chars)).intern();
  }
}
