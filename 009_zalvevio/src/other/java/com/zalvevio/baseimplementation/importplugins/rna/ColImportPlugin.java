/*
 * Provides the import entry for one RNA structure text format. createFileFilter supplies a
 * ColFileFilter to select files. getSequences wraps the stream in a reader that uses the platform
 * default charset and passes it, with the consumer and activity, to ColParser, which does all
 * parsing and delivery. The static initializer fills PLUGIN_GROUP and the strings table once at
 * class load, before any instance method can run, and getName and getClassKey only read from that
 * table.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public final class ColImportPlugin
    extends SequenceImportPlugin
{
    public static final String PLUGIN_GROUP;
    
    private static final String[] strings;
    
    // The plugin's strings are stored XOR-encoded and decoded when the class is loaded
    static {
        PLUGIN_GROUP = decode("");
        final String[] strings2 = new String[2];
        strings2[0] = decode("");
        strings2[1] = decode("");
        strings = strings2;
    }
    
    /**
     * Each char is XORed with a key picked by its position modulo 5, so positions 0 and 5 both use
     * 65 and position 7 uses 67. The result is interned, so equal strings share one instance.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * A new filter object is built on every call.
     */
    public ClcFileFilter createFileFilter() {
        return new ColFileFilter();
    }
    
    public void getSequences(final BufferedInputStream inputStream, final String s, final SequenceConsumer sequenceConsumer, final Activity activity) throws IOException, ParseException, PersistenceException {
        ColParser.parse(new InputStreamReader(inputStream), sequenceConsumer, activity);
    }
    
    @Override
    public String getClassKey() {
        // The key is at index 1 and the name at index 0, the reverse of the layout in
        // CtImportPlugin.
        return ColImportPlugin.strings[1];
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getName() {
        return ColImportPlugin.strings[0];
    }
}
