package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class StriderImportPlugin extends SequenceImportPlugin {

	// -- start generated code --
    // Decodes the string table.
    static {
        			String[] target = new String[4];
        			String[] src = {
        				/* 0 */ ";q5s]`q}zp%WEA",
        				/* 1 */ "messcndsltwpcd.j\u0087}Kz`stv%pvtp,\\%",
        				/* 2 */ "\"\u0018(\"\u0004\u00181/02/9>\u000823!%\u0018*",
        				/* 3 */ "e^`rqr2uzgucf{`q\u007F",
        			};
        			for (int ix = 0; ix < src.length; ix++) {
        				String s = src[ix];
        				char[] b = s.toCharArray();
        				for (int i = 0, n = b.length; i < n; i++) {
        					b[i] = (char) (b[i] ^ (
        						i % 5 == 0 ? 61 : i % 5 == 1 ? 5 :
        						i % 5 == 2 ? 78 : i % 5 == 3 ? 51 :
        						124));
        				}
        				target[ix] = new String(b).intern();
        			}
        			lookupStrings = target;
        		}
        	final private static String[] lookupStrings;
    // -- end generated code --

    public StriderImportPlugin() {
    }

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{lookupStrings[1], lookupStrings[0]}, lookupStrings[2]);
    }

    public void getSequences(BufferedInputStream bis, String sequenceName, SequenceConsumer sequenceConsumer, Activity activity) throws IOException, ParseException, PersistenceException {
        SequenceFileFormat.readSequence(bis, sequenceName, sequenceConsumer);
    }

    public String getClassKey() {
        return lookupStrings[1];
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return lookupStrings[3];
    }
}
