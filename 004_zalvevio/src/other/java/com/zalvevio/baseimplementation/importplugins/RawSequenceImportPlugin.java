/*
 * Turns any file into a single sequence by taking its characters as residues. The file filter
 * accepts every file, so this importer can be applied to input no other importer recognises.
 * getSequences reads the text in 1024-character chunks and rejects punctuation outside a small
 * allowed set. It appends each chunk to one SequenceBuilder. The finished sequence is named after
 * the file, given a history entry, and passed once to the consumer.
 */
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
 * ImportPlugin for raw sequence data.
 */
public class RawSequenceImportPlugin extends SequenceImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#getSequences(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.io.SequenceConsumer, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public void getSequences(BufferedInputStream stream, String name,
        SequenceConsumer consumer, Activity activity)
        throws IOException, ParseException, PersistenceException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        // The chunk size affects only how many builder calls are made, not the result.
        int bufferLength = 1024;
        char[] buffer = new char[bufferLength];
        // A single builder collects every chunk, so the whole file becomes one sequence however
        // long it is.
        SequenceBuilder builder =
            FactoryManager.getInstance().getSequenceFactory().createBuilder();
        builder.setAlphabet(null);
        int readLength = reader.read(buffer);

        while (readLength != -1) {
            // Allowed codes are 0 to 32, 42 ('*'), 45 ('-'), 48 to 57 (digits), 65 to 90 (upper
            // case) and 97 to 122 (lower case). For example '.' (46), '>' (62) and '_' (95) all
            // throw. An empty file passes the loop without any check and yields an empty sequence.
            for (int i = 0; i < readLength; i++) {
                // Only whitespace/control characters, '*', '-', digits and letters are accepted
                if (buffer[i] > 32 && buffer[i] < 42) {
                    // The offset given is i, which is the position within the current chunk. A bad
                    // character at file position 1030 is therefore reported at 6.
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
                }
                if (buffer[i] > 42 && buffer[i] < 45) {
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
                }
                if (buffer[i] > 45 && buffer[i] < 48) {
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
                }
                if (buffer[i] > 57 && buffer[i] < 65) {
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
                }
                if (buffer[i] > 90 && buffer[i] < 97) {
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
                }
                if (buffer[i] > 122)
                    throw new ParseException("Unexpected character: " +
                        buffer[i], i);
            }
            // The whole buffer is converted, including any characters left over from an earlier,
            // longer read.
            String bufferString = new String(buffer);
            // Any short read is trimmed to readLength. For example, a 1500-character file gives
            // chunks of 1024 and 476, and without this trim the second chunk would carry 548
            // characters from the first.
            if (readLength < bufferLength) {
                bufferString = bufferString.substring(0, readLength);
            }
            builder.addSequenceData(bufferString);

            readLength = reader.read(buffer);
        }
        // finish is called once, after the stream returns -1, and produces the only sequence of
        // this import.
        Sequence seq = builder.finish();
        seq.startNoUndoBlock();
        // Names beginning with the inherited CLC_PREFIX get a fixed name instead of the file name.
        if (name.startsWith(CLC_PREFIX)){
            seq.setName("Raw sequence data");
        } else {
            String sequenceName = name;
            // The name is cut at the first dot, and only when the dot is not the first character.
            // "contig.seq.txt" becomes "contig", while ".hidden" stays ".hidden".
            int index=sequenceName.indexOf('.');
            if (index>0)
                sequenceName = sequenceName.substring(0,index);
            seq.setName(sequenceName);
        }

        // The history entry is added inside the same no-undo block as the rename.
        seq.addHistory(new HistoryEntry("Raw sequence data import", getApplicationContext()));

        seq.endNoUndoBlock();
        // The consumer receives the sequence only after the block has been closed.
        consumer.consume(seq);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#createFileFilter()
     */
    protected ClcFileFilter createFileFilter() {
        // The extension list is empty, and accept is overridden to return true, so every file
        // matches.
        return new ClcFileFilter(new String[] {  }, "Raw sequence data") {
                @Override
                public boolean accept(File file) {
                    return true;
                }
            };
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "Raw";
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getVersion()
     */
    public double getVersion() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "raw_sequence";
    }
}
