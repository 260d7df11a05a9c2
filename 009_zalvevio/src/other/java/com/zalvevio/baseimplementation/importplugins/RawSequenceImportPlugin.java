package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Imports raw(unformated) sequence data.
 */

public class RawSequenceImportPlugin extends SequenceImportPlugin {

    // -- start generated code --
    // Decodes the string table.
    static {
        			String[] target = new String[4];
        			String[] src = {
        				/* 0 */ "UD,Z]qGC.I0\u0005^JJ\u001D;b",
        				/* 1 */ "\u1CA8\u2EE4\uB920\uBD13\u954A\u8967\u9DEF\u9AE1",
        				/* 2 */ "io~\u007Fesi;~\u007Fotco-ba=\"eid\u007Ffh,",
        				/* 3 */ "Tqz7'>8\u0012x4\u001F&qr8=>3\u0016'.?\u00186r",
        			};
        			for (int ix = 0; ix < src.length; ix++) {
        				String s = src[ix];
        				char[] b = s.toCharArray();
        				for (int i = 0, n = b.length; i < n; i++) {
        					b[i] = (char) (b[i] ^ (
        						i % 5 == 0 ? 82 : i % 5 == 1 ? 10 :
        						i % 5 == 2 ? 20 : i % 5 == 3 ? 38 :
        						108));
        				}
        				target[ix] = new String(b).intern();
        			}
        			lookupStrings = target;
        		}
        	final private static String[] lookupStrings;
    // -- end generated code --


    /**
     * Reads a raw sequence file. Creates a sequence using the filename as sequenceName.
     * Stops without a sequence if the data contains characters that do not belong in a raw sequence.
     * @param bis
     * @param sequenceName
     * @param sequenceConsumer
     * @param activity
     * @throws IOException
     * @throws ParseException
     * @throws PersistenceException
     */
    public void getSequences(BufferedInputStream bis, String sequenceName, SequenceConsumer sequenceConsumer, Activity activity) throws IOException, ParseException, PersistenceException {
        BufferedReader sequenceFileReader = new BufferedReader(new InputStreamReader(bis));
        char data[] = new char[1024];
        SequenceBuilder sequence = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        sequence.setAlphabet(null);
        for (int read = sequenceFileReader.read(data); read != -1; read = sequenceFileReader.read(data)) {
            for (int i = 0; i < read; i++) {
                char c = data[i];
                if (c > ' ' && c < '*' || c > '*' && c < '-' || c > '-' && c < '0' || c > '9' && c < 'A' || c > 'Z' && c < 'a' || c > 'z') {
                    return;
                }
            }
            String string = new String(data);
            if (read < 1024) {
                string = string.substring(0, read);
            }
            sequence.addSequenceData(string);
        }

        Sequence finishedSequence = sequence.finish();
        finishedSequence.startNoUndoBlock();

        if (sequenceName.startsWith(CLC_PREFIX)) {
            finishedSequence.setName(lookupStrings[3]);
        } else {
            String s = sequenceName;
            int j = s.indexOf('.');
            if (j > 0)
                s = s.substring(0, j);

            finishedSequence.setName(s);
        }

        finishedSequence.addHistory(new HistoryEntry(lookupStrings[2]));
        finishedSequence.endNoUndoBlock();
        sequenceConsumer.consume(finishedSequence);
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{}, lookupStrings[3]) {
            public boolean accept(File file) {
                return true;
            }
        };
    }

    public String getName() {
        return lookupStrings[1];
    }


    public double getVersion() {
        return (double) 9.0 / 10;
    }


    public String getClassKey() {
        return lookupStrings[0];
    }
}
