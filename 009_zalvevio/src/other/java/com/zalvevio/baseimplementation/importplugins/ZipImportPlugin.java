/*
 * Supplies import-plugin metadata: a name, a class key, version 1.0, and a file filter built from
 * a string table decoded once when the class loads. Its doImport does not read the stream and
 * returns null instead of an array of objects.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class ZipImportPlugin extends ImportPlugin {

    /**
     * Indexed by getName, getClassKey and createFileFilter, so the order of the five entries
     * decides what each returns.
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
            // The key is picked by position modulo 5, so for example character 8 gives 8 % 5 = 3
            // and is XORed with 118.
            switch (position % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    public ClcFileFilter createFileFilter() {

        // Three array entries plus one separate string; entry 1 is also the value getClassKey
        // returns.
        return new ClcFileFilter(
                new String[] { strings[1], strings[2], strings[4] },
                strings[3]);

    }

    @Override
    public ClcObject[] doImport(BufferedInputStream in, String fileName,
            Activity activity) throws IOException, ParseException, PersistenceException {

        // Callers get null rather than an empty array, and the stream is left as it was handed in.
        return null;

    }

    @Override
    public String getName() {

        return strings[0];

    }

    @Override
    public String getClassKey() {

        return strings[1];

    }

    public double getVersion() {

        return 1.0;

    }

}
