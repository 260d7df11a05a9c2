/*
 * Reads an input stream as text and returns it as a single ClcString, named after the file name up
 * to its first dot, with one history entry attached. A string table is decoded once when the class
 * loads. The plugin's name, class key and file filter, and the history entry's text, are all read
 * from that table.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class TextImportPlugin extends ImportPlugin {

    /**
     * Filled once by the static initializer and indexed by getName, createFileFilter, getClassKey
     * and doImport, so the order of the five entries matters to every caller.
     */
    private static final String[] strings;

    static {
        String[] values = new String[5];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        strings = values;
    }

    // XORs each character of an encoded literal with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int key;
            // The key is picked by position modulo 5, so for example character 6 gives 6 % 5 = 1
            // and is XORed with 45.
            switch (position % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        // Interning returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    @Override
    public String getName() {

        return strings[1];

    }

    public double getVersion() {

        return 1.0;

    }

    public ClcFileFilter createFileFilter() {

        // The filter gets two entries in an array plus one separate string; entry 2 is also the
        // value getClassKey returns.
        return new ClcFileFilter(
                new String[] { strings[4], strings[2] },
                strings[3]);

    }

    @Override
    public ClcObject[] doImport(BufferedInputStream in, String fileName,
            Activity activity) throws IOException,
            ParseException, PersistenceException {

        byte[] buf = null;
        String txt = null;

        // The buffer is sized from available(), and a single read call fills it, so the text holds
        // only the bytes that call delivers.
        buf = new byte[in.available()];
        in.read(buf);
        in.close();

        // Bytes become characters in the platform default charset.
        txt = new String(buf);
        String name = fileName;
        if (RuntimeFlags.flag) {
            name = fileName.substring('.', fileName.indexOf('.'));
        } else if (fileName.indexOf('.') >= 0) {
            // The name is cut before the first dot, so "sample.fa.txt" gives "sample"; a name with
            // no dot is kept whole.
            name = fileName.substring(0, fileName.indexOf('.'));
        }
        HistoryEntry he = new HistoryEntry(strings[0]);
        ClcString cs = new ClcString(txt, name);
        // The history entry is added between the paired start and end no-undo calls.
        cs.startNoUndoBlock();
        cs.addHistory(he);
        cs.endNoUndoBlock();
        return new ClcObject[] { cs };

    }

    @Override
    public String getClassKey() {

        return strings[2];

    }

}
