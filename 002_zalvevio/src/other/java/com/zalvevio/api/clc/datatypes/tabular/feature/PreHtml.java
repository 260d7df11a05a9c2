/*
 * Builds two renderings of a feature's annotations once, at construction: an HTML form returned by
 * getHtml and a plain form returned by toString. init walks the key-value annotations in iterator
 * order, wraps each value at width 30 while counting the key's width, and appends key and value to
 * both buffers. Separators between entries differ between the two forms, and the HTML form is also
 * opened and closed by entries of stringTable, which the static initializer fills before any
 * instance can exist.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

public class PreHtml {

    protected String string;


    protected String html;

    public final String getHtml() {
        return html;
    }

    @Override
    public final String toString() {
        return string;
    }

    /**
     * init is protected and overridable; called here, a subclass override runs before that
     * subclass's own field initializers.
     */
    public PreHtml(Feature feature) {
        init(feature);
    }

    /**
     * Uses in init: entry 3 opens the HTML, 0 separates HTML entries, 2 separates plain entries
     * and 1 closes the HTML.
     */
    private final static String[] stringTable;

    protected void init(Feature feature) {
        StringBuffer htmlBuf = new StringBuffer();
        StringBuffer stringBuf = new StringBuffer();
        htmlBuf.append(stringTable[3]);
        for (Iterator iter = feature.getAnnotationIterator(); iter.hasNext(); ) {
            ClcKeyValue kv = (ClcKeyValue) iter.next();
            String key = kv.getKey().toString();
            int keyWidth = key.length();
            // The cast selects String.valueOf(Object), which turns a null value into the text
            // "null" instead of calling the char[] overload.
            String value = String.valueOf((Object) kv.getValue());
            // The value is wrapped by insertLineBreaks with keyWidth + 2 '#' characters in front,
            // which substring(keyWidth + 2) strips afterwards, so the key's width takes part in
            // the width-30 wrapping; a 4-character key gives 6 of them.
            value = getPadding(keyWidth + 2) + value;
            value = StringTools.insertLineBreaks(value, 30);
            value = value.substring(keyWidth + 2);
            // A value that ends up empty makes the entry the key alone.
            if (value != null && value.length() > 0) {
                htmlBuf.append("" + kv.getKey() + "" + value);
                stringBuf.append("" + kv.getKey() + "" + value);
            } else if (value == null || value.length() == 0) {
                htmlBuf.append("" + kv.getKey());
                stringBuf.append("" + kv.getKey());
            }

            // Separators go only between entries, never after the last one.
            if (iter.hasNext()) {
                htmlBuf.append(stringTable[0]);
                stringBuf.append(stringTable[2]);
            }
        }
        // With no annotations the HTML is just the opening and closing entries and the plain form
        // has no characters.
        htmlBuf.append(stringTable[1]);

        html = htmlBuf.toString();
        string = stringBuf.toString();
    }

    /**
     * Returns maxKeyLength '#' characters, none when it is 0 or less.
     */
    protected String getPadding(int maxKeyLength) {
        StringBuffer sb = new StringBuffer(maxKeyLength);
        for (int i = 0; i < maxKeyLength; i++) {
            sb.append('#');
        }

        return sb.toString();
    }


    static {
        // decode the XOR-encoded string table
        String[] table = new String[4];
        char[] data = "".toCharArray();
        for (int k = 0, n = data.length; k < n; k++) {
            int c = 0;
            // The XOR key for character k is picked by k % 5, so it repeats every five characters.
            switch (k % 5) {
                case 0:
                    c = 24;
                    break;
                case 1:
                    c = 9;
                    break;
                case 2:
                    c = 106;
                    break;
                case 3:
                    c = 107;
                    break;
                case 4:
                    c = 66;
                    break;
            }
            data[k] = (char) (data[k] ^ c);
        }
        // intern() returns the pooled canonical instance of the built string.
        table[0] = new String(data).intern();
        data = "".toCharArray();
        for (int k = 0, n = data.length; k < n; k++) {
            int c = 0;
            switch (k % 5) {
                case 0:
                    c = 24;
                    break;
                case 1:
                    c = 9;
                    break;
                case 2:
                    c = 106;
                    break;
                case 3:
                    c = 107;
                    break;
                case 4:
                    c = 66;
                    break;
            }
            data[k] = (char) (data[k] ^ c);
        }
        table[1] = new String(data).intern();
        data = "".toCharArray();
        for (int k = 0, n = data.length; k < n; k++) {
            int c = 0;
            switch (k % 5) {
                case 0:
                    c = 24;
                    break;
                case 1:
                    c = 9;
                    break;
                case 2:
                    c = 106;
                    break;
                case 3:
                    c = 107;
                    break;
                case 4:
                    c = 66;
                    break;
            }
            data[k] = (char) (data[k] ^ c);
        }
        table[2] = new String(data).intern();
        data = "".toCharArray();
        for (int k = 0, n = data.length; k < n; k++) {
            int c = 0;
            switch (k % 5) {
                case 0:
                    c = 24;
                    break;
                case 1:
                    c = 9;
                    break;
                case 2:
                    c = 106;
                    break;
                case 3:
                    c = 107;
                    break;
                case 4:
                    c = 66;
                    break;
            }
            data[k] = (char) (data[k] ^ c);
        }
        table[3] = new String(data).intern();
        // The table reaches the final field only after all four entries are built.
        stringTable = table;
    }

}
