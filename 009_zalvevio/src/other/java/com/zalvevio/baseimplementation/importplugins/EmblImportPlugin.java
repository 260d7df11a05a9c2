/*
 * Sequence import plugin that supplies its file filter, name and class key, and hands the stream
 * to DebugFlags.readSequences together with the consumer. The stream is wrapped in a line-counting
 * reader first. Its two labels are set by decode when the class loads.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

public class EmblImportPlugin extends SequenceImportPlugin {
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""),
                decode("")
        };
    }

    // String constants are stored XOR-masked with a repeating five-value mask.
    private static String decode(String encoded) {
        // Same position-mod-5 XOR scheme as the table plugin but with its own mask values, so each
        // class can only decode its own constants.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public ClcFileFilter createFileFilter() {
        // Unlike the table plugin, this builds a new filter object on each call.
        return new EmblFileFilter();
    }

    public void getSequences(final BufferedInputStream stream, final String name, final SequenceConsumer consumer, final Activity activity) throws IOException, ParseException, PersistenceException {
        // The reader uses the platform default charset, and LineNumberReader keeps count of the
        // lines read so far.
        DebugFlags.readSequences(new LineNumberReader(new InputStreamReader(stream)), consumer);
    }

    @Override
    public String getClassKey() {
        // strings[0] is returned as the class key and strings[1] as the display name.
        return EmblImportPlugin.strings[0];
    }

    @Override
    public String getName() {
        return EmblImportPlugin.strings[1];
    }

    public double getVersion() {
        return 1.0;
    }
}
