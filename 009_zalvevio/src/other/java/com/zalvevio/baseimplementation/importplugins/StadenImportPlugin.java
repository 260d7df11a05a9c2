/*
 * Imports one sequence from a byte stream. doImport hands the stream and name to
 * StadenSequenceReader.read, closes the stream, and returns the result as a one-element array. A
 * sequence of length zero is rejected with a ParseException at offset 0. The plugin's name, class
 * key and error message come from a string table that the static initializer decodes once when the
 * class loads. Each call to createFileFilter returns a new StadenFileFilter.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class StadenImportPlugin extends ImportPlugin {

    // -- start generated code --
    // Decodes the string table.
    static {
        			String[] target = new String[3];
        			String[] src = {
        				/* 0 */ "v.Q)a}G\\l.F9\"W",
        				/* 1 */ "h\uC825\uAD8F\uD355\uD7A2\u0CB2\u0FE5\uE17C\uF2AA",
        				/* 2 */ "X`curdwinr`ehbq\u0082=L{svkcce\u007FdV\u007FvVca~p",
        			};
        			for (int ix = 0; ix < src.length; ix++) {
        				String s = src[ix];
        				char[] b = s.toCharArray();
        				// Each character is XORed with a key that repeats every five positions, so
        				// index 7 takes the key for i % 5 == 2, which is 1.
        				for (int i = 0, n = b.length; i < n; i++) {
        					b[i] = (char) (b[i] ^ (
        						i % 5 == 0 ? 119 : i % 5 == 1 ? 94 :
        						i % 5 == 2 ? 1 : i % 5 == 3 ? 68 :
        						48));
        				}
        				// Interning makes each decoded string share the single canonical instance
        				// of equal text.
        				target[ix] = new String(b).intern();
        			}
        			lookupStrings = target;
        		}
        	final private static String[] lookupStrings;
    // -- end generated code --

    public ClcFileFilter createFileFilter() {
        return new StadenFileFilter();
    }


    public ClcObject[] doImport(BufferedInputStream bis, String sequenceName, Activity activity) throws IOException, ParseException, PersistenceException {
        Sequence sequence = StadenSequenceReader.read(bis, sequenceName);
        // The stream is closed after reading and before the length check, so it is closed whether
        // the sequence is then accepted or rejected.
        bis.close();

        // An empty sequence counts as a failed parse rather than a valid empty import.
        if (sequence.getLength() == 0)
            throw new ParseException(lookupStrings[2], 0);
        ClcObject returnArr[] = new ClcObject[1];
        returnArr[0] = sequence;
        return returnArr;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return lookupStrings[1];
    }


    public String getClassKey() {
        return lookupStrings[0];
    }


}
