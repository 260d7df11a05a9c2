/*
 * Routes an RNA structure file to one of four format importers by looking for marker substrings
 * anywhere in the file name. CtImportPlugin, ColImportPlugin and RnamlImportPlugin are tried in
 * that order. With RnamlParser.flag clear, RnaImportPlugin is reached only when
 * ApplicationContext.DEBUGMODE is on. A fresh delegate is built for each call and receives the
 * same stream, name, consumer and activity. A name that matches no marker returns without giving
 * the consumer anything.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RnaStructureImportPlugin
    extends SequenceImportPlugin
{
    public static final String PLUGIN_GROUP;
    private static final String[] strings;
    
    // The plugin's strings are stored XOR-encoded and decoded when the class is loaded
    static {
        PLUGIN_GROUP = decode("");
        final String[] strings2 = new String[7];
        strings2[0] = decode("");
        strings2[1] = decode("");
        strings2[2] = decode("");
        strings2[3] = decode("");
        strings2[4] = decode("");
        strings2[5] = decode("");
        strings2[6] = decode("");
        strings = strings2;
    }
    
    /**
     * Keys cycle by position modulo 5, with positions 1 and 2 both using 47, and the result is
     * interned.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public ClcFileFilter createFileFilter() {
        return new RnaStructureFileFilter();
    }
    
    // Hands the file to the import plugin matching its name
    public void getSequences(final BufferedInputStream bufferedInputStream, final String name, final SequenceConsumer sequenceConsumer, final Activity activity) throws IOException, ParseException, PersistenceException, InterruptedException {
        final boolean flag = RnamlParser.flag;
        // The first marker found wins, so a name that holds both the strings[6] and strings[5]
        // markers goes to CtImportPlugin. indexOf matches anywhere in the name, not only at its
        // end.
        int n = name.indexOf(RnaStructureImportPlugin.strings[6]);
        if (!flag) {
            if (n >= 0) {
                final CtImportPlugin plugin = new CtImportPlugin();
                plugin.getSequences(bufferedInputStream, name, sequenceConsumer, activity);
                return;
            }
            n = name.indexOf(RnaStructureImportPlugin.strings[5]);
            if (n >= 0) {
                final ColImportPlugin plugin = new ColImportPlugin();
                plugin.getSequences(bufferedInputStream, name, sequenceConsumer, activity);
                return;
            }
            // RNAML import is chosen when either of two markers occurs; strings[3] is checked
            // before strings[4].
            n = name.indexOf(RnaStructureImportPlugin.strings[3]);
            if (n < 0) {
                n = name.indexOf(RnaStructureImportPlugin.strings[4]);
            }
            if (n >= 0) {
                final RnamlImportPlugin plugin = new RnamlImportPlugin();
                plugin.getSequences(bufferedInputStream, name, sequenceConsumer, activity);
                return;
            }
            // Outside debug mode the plain-text RnaImportPlugin path is not taken, and the call
            // ends here.
            if (!ApplicationContext.DEBUGMODE) {
                return;
            }
            n = name.indexOf(RnaStructureImportPlugin.strings[2]);
        }
        // With RnamlParser.flag set, the chain above is skipped, and the strings[6] search alone
        // decides whether RnaImportPlugin runs.
        if (n >= 0) {
            new RnaImportPlugin().getSequences(bufferedInputStream, name, sequenceConsumer, activity);
        }
    }
    
    @Override
    public String getName() {
        return RnaStructureImportPlugin.strings[1];
    }
    
    public double getVersion() {
        return 1.0;
    }
    
    @Override
    public String getClassKey() {
        return RnaStructureImportPlugin.strings[0];
    }
}
