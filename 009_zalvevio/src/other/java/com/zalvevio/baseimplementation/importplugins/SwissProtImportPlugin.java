/*
 * Reads sequences from a byte stream. getSequences wraps the stream in an InputStreamReader, which
 * uses the platform default charset, and a LineNumberReader. It passes that reader and the
 * consumer to SwissProtParser.parse, which does the parsing and hands sequences to the consumer.
 * The sequenceName and activity arguments are not used. The class key and name are read from a
 * string table decoded in the static initializer.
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

public class SwissProtImportPlugin extends SequenceImportPlugin {

    // -- start generated code --
    // Decodes the string table.
    static {
        			String[] target = new String[2];
        			String[] src = {
        				/* 0 */ "TgrbV`wtdmu/",
        				/* 1 */ "v\u5A57\u5CBA\u0C3A\u1F99\u14BB\u0538\uCB51",
        			};
        			for (int ix = 0; ix < src.length; ix++) {
        				String s = src[ix];
        				char[] b = s.toCharArray();
        				for (int i = 0, n = b.length; i < n; i++) {
        					// Same decoding as the other plugins: XOR with a five-position
        					// repeating key, where position 0 uses 84 and position 4 uses 87.
        					b[i] = (char) (b[i] ^ (
        						i % 5 == 0 ? 84 : i % 5 == 1 ? 1 :
        						i % 5 == 2 ? 4 : i % 5 == 3 ? 59 :
        						87));
        				}
        				target[ix] = new String(b).intern();
        			}
        			lookupStrings = target;
        		}
        	final private static String[] lookupStrings;
    // -- end generated code --

    public ClcFileFilter createFileFilter() {
        return new SwissProtFileFilter();
    }


    public void getSequences(BufferedInputStream bis, String sequenceName, SequenceConsumer sequenceConsumer, Activity activity) throws IOException, ParseException, PersistenceException {
        // This method does not close the stream.
        SwissProtParser.parse(new LineNumberReader(new InputStreamReader(bis)), sequenceConsumer);
    }


    public String getClassKey() {
        return lookupStrings[0];
    }


    public double getVersion() {
        return 1.0;
    }


    public String getName() {
        return lookupStrings[1];
    }
}
