/*
 * Exports variant tracks through GffFormat.write, with GvfFileFilter as the file filter. canExport
 * accepts the selection as soon as any one type is a VariantTrack. doExport maps each object, in
 * array order, to an iterator of ChromosomeVariantSource via VariantSources.variantSources,
 * flattens those iterators into one, and writes that to the stream. The name, class key, plugin
 * group and error text come from helper string tables, and the group value is also exposed
 * publicly.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.baseimplementation.GffFormat;
import com.zalvevio.baseimplementation.ChromosomeVariantSource;
import com.zalvevio.baseimplementation.importplugins.GvfFileFilter;
import com.zalvevio.baseimplementation.VariantSources;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class GvfExportPlugin extends ExportPlugin {

  public static final String PLUGIN_GROUP = _PluginGroup.PLUGIN_GROUP;

  public double getVersion() {
    return 1.1;
  }

  @Override
  public String getClassKey() {
    return _GvfExportPlugin_getName_strings.STRINGS[1];
  }

  public String getName() {
    return _GvfExportPlugin_getName_strings.STRINGS[0];
  }

  @Override
  public boolean canExport(final Class<?>[] classes) {
    // Anything Null.isEmpty reports as empty is refused before the loop.
    if (Null.isEmpty(classes)) {
      return false;
    }
    for (Class<?> aClass : classes) {
      if (VariantTrack.class.isAssignableFrom(aClass)) {
        return true;
      }
    }
    return false;
  }

  protected ClcFileFilter createFileFilter() {
    return new GvfFileFilter();
  }

  @Override
  public boolean doExport(ClcObject[] objects, BufferedOutputStream os, Map<String, Object> map, Activity activity)
    throws IOException, PersistenceException {
    if (Null.isEmpty(objects)) {
      return false;
    }
    // The array iterator is mapped object by object into iterators of variant sources, and those
    // are flattened into one iterator, so the sources are written track after track.
    GffFormat.write(Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(IteratorTools.getArrayIterator(objects),
      new Mapper<ClcObject, Iterator<? extends ChromosomeVariantSource>>() {
        @Override
        public Iterator<? extends ChromosomeVariantSource> getMappingOf(ClcObject object) {
          // The message is the stored prefix followed by the canonical class name of the object
          // that was not a track.
          if (!(object instanceof VariantTrack)) throw new IllegalStateException(_GvfExportPlugin_getName_strings.UNEXPECTED_OBJECT_MESSAGE + object.getClass().getCanonicalName());
          return VariantSources.variantSources((VariantTrack) object);
        }
      })), os);
    return true;
  }
}

class _PluginGroup {

  static final String PLUGIN_GROUP = _GvfExportPlugin_getName_strings.decode("");
}

class _GvfExportPlugin_getName_strings {

  /**
   * Index 0 holds the name and index 1 the class key.
   */
  static final String[] STRINGS = new String[]{decode(""), decode("")};

  /**
   * Unlike the other entries, this one uses its own key instead of the default one.
   */
  static final String UNEXPECTED_OBJECT_MESSAGE = decode("", new int[]{84, 60, 29, 53, 3});

  static String decode(final String string) {
    return decode(string, new int[]{83, 76, 33, 39, 112});
  }

  // XOR-decodes an obfuscated string literal with the given key
  static String decode(final String string, final int[] key) {
    final char[] chars = string.toCharArray();
    for (int i = 0, n = chars.length; i < n; i++) {
      // The key index cycles with i % 5, so character 5 uses key[0] again.
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }

    return (new String(chars)).intern();
  }
}
